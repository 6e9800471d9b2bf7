package io.corefactory.core.energy;

import java.util.List;

/**
 * One or more connected pylons form a single grid, with its own generators.
 * This is its physical summary.
 *
 * @param resistanceOhm the grid's equivalent resistance
 */
public record Grid(
    int id,
    int colour,
    List<String> pylonIds,
    List<String> generatorIds,
    double supplyW,
    double capacityW,
    double resistanceOhm) {

    public Grid {
        Checks.nonNegative(id, "grid id");
        // Immutable copies, so later changes to the caller's lists do not reach the grid.
        pylonIds = List.copyOf(pylonIds);
        generatorIds = List.copyOf(generatorIds);
        Checks.finiteNonNegative(supplyW, "grid supply");
        Checks.finiteNonNegative(capacityW, "grid capacity");
        Checks.finiteNonNegative(resistanceOhm, "grid resistance");
    }

    /** Power actually carried: the lesser of generation and transport capacity. */
    public double deliverableW() {
        // A supply of 5,000 W on a 3,000 W capacity delivers 3,000 W.
        return Math.min(supplyW, capacityW);
    }
}

package io.corefactory.core.energy;

import java.util.Objects;

/**
 * An energy accumulator.
 *
 * @param id    stable accumulator id
 * @param pos   placed block (pylon coverage and injection into a covering grid)
 * @param level tier from which the capacity and charge/discharge power follow
 */
public record Accumulator(String id, Pos pos, AccumulatorLevel level) {

    /**
     * Rejects a blank or null id and a null pos or level, so capacity and power always come from a
     * real tier.
     */
    public Accumulator {
        Checks.id(id, "accumulator id");
        Objects.requireNonNull(pos, "accumulator pos");
        Objects.requireNonNull(level, "accumulator level");
    }
}

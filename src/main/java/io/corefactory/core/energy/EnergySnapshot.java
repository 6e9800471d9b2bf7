package io.corefactory.core.energy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A frozen network state for solving exactly one tick.
 *
 * @param pylons      pylons and their placed blocks
 * @param generators  generators and their outputs for the tick
 * @param wires       wires
 * @param accumulators accumulators
 * @param accumulatorStates state of accumulators; after construction exactly one per accumulator, in
 *                    accumulator order. An accumulator with no state is treated as empty; a state for an
 *                    id that is not in {@code accumulators} is an error
 * @param consumers   consumers
 * @param grids       the grid id registry; null means an empty registry
 */
public record EnergySnapshot(
        List<Pylon> pylons,
        List<GeneratorOutput> generators,
        List<Wire> wires,
        List<Accumulator> accumulators,
        List<AccumulatorState> accumulatorStates,
        List<Consumer> consumers,
        GridRegistry grids) {

    /**
     * Every list is null-checked, checked for duplicate ids and sorted by id, so results do not
     * depend on the caller's order.
     */
    public EnergySnapshot {
        pylons = Checks.sortedUnique(pylons, Pylon::id, "pylon");
        generators = Checks.sortedUnique(generators, GeneratorOutput::id, "generator");
        wires = Checks.sortedUnique(wires, Wire::id, "wire");
        accumulators = Checks.sortedUnique(accumulators, Accumulator::id, "accumulator");
        consumers = Checks.sortedUnique(consumers, Consumer::id, "consumer");

        // Duplicate states for one id are rejected before any matching.
        List<AccumulatorState> given =
                Checks.sortedUnique(accumulatorStates, AccumulatorState::id, "accumulator state");
        Set<String> accumulatorIds = new HashSet<>();
        for (Accumulator accumulator : accumulators) {
            accumulatorIds.add(accumulator.id());
        }
        Map<String, AccumulatorState> byId = new HashMap<>();
        for (AccumulatorState state : given) {
            // A state is rejected when its accumulator is not in this snapshot.
            if (!accumulatorIds.contains(state.id())) {
                throw new IllegalArgumentException("state for unknown accumulator: " + state.id());
            }
            byId.put(state.id(), state);
        }
        // One state per accumulator in accumulator order; missing ones start empty.
        var result = new ArrayList<AccumulatorState>(accumulators.size());
        // The solver relies on this alignment by index: state i belongs to accumulator i.
        for (Accumulator accumulator : accumulators) {
            AccumulatorState state = byId.get(accumulator.id());
            result.add(state != null ? state : AccumulatorState.empty(accumulator.id()));
        }
        accumulatorStates = List.copyOf(result);

        // A null registry becomes GridRegistry.EMPTY, so the solver never checks for null.
        grids = Objects.requireNonNullElse(grids, GridRegistry.EMPTY);
    }
}

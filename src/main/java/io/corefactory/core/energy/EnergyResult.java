package io.corefactory.core.energy;

import java.util.List;

/**
 * The result of one tick.
 *
 * @param grids        one result per grid, sorted by grid id
 * @param consumers    one result per consumer, sorted by consumer id
 * @param accumulators one result per accumulator, sorted by accumulator id
 * @param gridIds      the updated grid id registry; the caller stores it back
 */
public record EnergyResult(
        List<GridResult> grids,
        List<ConsumerResult> consumers,
        List<AccumulatorResult> accumulators,
        GridRegistry gridIds) {

    /**
     * The lists are copied so the result does not change with the caller's lists. List.copyOf
     * rejects null elements.
     */
    public EnergyResult {
        grids = List.copyOf(grids);
        consumers = List.copyOf(consumers);
        accumulators = List.copyOf(accumulators);
    }

    /**
     * Accumulator states for the next tick, in the order of {@link #accumulators}.
     */
    public List<AccumulatorState> accumulatorStates() {
        // This follows accumulator id order, the same order the snapshot rebuilds, so the states
        // can be passed straight back.
        return accumulators.stream().map(AccumulatorResult::state).toList();
    }
}

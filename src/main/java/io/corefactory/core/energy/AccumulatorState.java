package io.corefactory.core.energy;

/**
 * Accumulator state carried over between ticks.
 *
 * @param id         accumulator id, matches {@link Accumulator#id()}
 * @param storedWh   stored energy; finite and not negative
 * @param discharging whether the accumulator discharged during the tick that produced this state
 */
public record AccumulatorState(String id, double storedWh, boolean discharging) {

    /**
     * A negative, infinite or NaN charge fails here, so the solver can assume a valid stored
     * value. The discharging flag needs no check.
     */
    public AccumulatorState {
        Checks.id(id, "accumulator id");
        Checks.finiteNonNegative(storedWh, "stored energy");
    }

    /** An empty accumulator, charge 0, not discharging. */
    public static AccumulatorState empty(String id) {
        // Used for accumulators that come with no saved state.
        return new AccumulatorState(id, 0.0, false);
    }
}

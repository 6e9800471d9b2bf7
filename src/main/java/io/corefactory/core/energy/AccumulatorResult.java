package io.corefactory.core.energy;

/**
 * Result of one accumulator for one tick.
 *
 * @param id              accumulator id
 * @param chargedWh       how much the accumulator took for charging from the surplus on the grids it covers
 * @param dischargedWh    how much it discharged into the deficit of its grids
 * @param activated       whether the accumulator started discharging on this tick
 * @param state           the accumulator state to carry over into {@link EnergySnapshot}
 */
public record AccumulatorResult(String id, double chargedWh, double dischargedWh, boolean activated,
                                AccumulatorState state) {}

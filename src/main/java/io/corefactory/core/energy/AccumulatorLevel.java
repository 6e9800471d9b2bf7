package io.corefactory.core.energy;

/**
 * Accumulator tier. Capacity and charge/discharge power for each tier are fixed here.
 */
public enum AccumulatorLevel {
    /**
     * Each tier pairs a capacity in watt-hours with one power limit in watts, and charging and
     * discharging share that limit.
     */
    I(EnergyTable.ACCUMULATOR_I_CAPACITY_WH, EnergyTable.ACCUMULATOR_I_POWER_W),
    II(EnergyTable.ACCUMULATOR_II_CAPACITY_WH, EnergyTable.ACCUMULATOR_II_POWER_W),
    III(EnergyTable.ACCUMULATOR_III_CAPACITY_WH, EnergyTable.ACCUMULATOR_III_POWER_W),
    IV(EnergyTable.ACCUMULATOR_IV_CAPACITY_WH, EnergyTable.ACCUMULATOR_IV_POWER_W),
    V(EnergyTable.ACCUMULATOR_V_CAPACITY_WH, EnergyTable.ACCUMULATOR_V_POWER_W);

    private final double capacityWh;
    private final double powerW;

    AccumulatorLevel(double capacityWh, double powerW) {
        this.capacityWh = capacityWh;
        this.powerW = powerW;
    }

    /** Maximum stored energy, in watt-hours. */
    public double capacityWh() { return capacityWh; }

    /** Maximum charge/discharge power, in watts. */
    public double powerW() { return powerW; }
}

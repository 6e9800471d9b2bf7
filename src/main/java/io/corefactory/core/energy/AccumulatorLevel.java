package io.corefactory.core.energy;

/**
 * Accumulator tier. Capacity and charge/discharge power for each tier are fixed here.
 */
public enum AccumulatorLevel {
    I(5_000.0, 5_000.0),
    II(20_000.0, 20_000.0),
    III(80_000.0, 60_000.0),
    IV(320_000.0, 200_000.0),
    V(1_280_000.0, 800_000.0);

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

package io.corefactory.core.energy;

/** The open air above a wind generator: how many open blocks and at what height. */
public record OpenAir(int airAbove, int y) {

    public OpenAir {
        Checks.nonNegative(airAbove, "air above");
    }

    public boolean open() {
        // Both conditions must hold: 6 open blocks at y = 96 qualifies. y itself is not
        // range-checked.
        return airAbove >= EnergyTable.WIND_MIN_OPEN_BLOCKS && y >= EnergyTable.WIND_MIN_Y;
    }
}

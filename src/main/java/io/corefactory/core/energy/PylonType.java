package io.corefactory.core.energy;

/** Pylon size: the half-side of the square it covers and its current ceiling. */
public enum PylonType {
    SMALL(EnergyTable.SMALL_HALF_SIDE, EnergyTable.SMALL_MAX_CURRENT_A),
    MEDIUM(EnergyTable.MEDIUM_HALF_SIDE, EnergyTable.MEDIUM_MAX_CURRENT_A),
    LARGE(EnergyTable.LARGE_HALF_SIDE, EnergyTable.LARGE_MAX_CURRENT_A),
    HUGE(EnergyTable.HUGE_HALF_SIDE, EnergyTable.HUGE_MAX_CURRENT_A),
    COLOSSAL(EnergyTable.COLOSSAL_HALF_SIDE, EnergyTable.COLOSSAL_MAX_CURRENT_A);

    private final int halfSide;
    private final double maxCurrentA;

    PylonType(int halfSide, double maxCurrentA) {
        this.halfSide = halfSide;
        this.maxCurrentA = maxCurrentA;
    }

    /** Blocks covered on each side of the pylon. */
    public int halfSide() {
        return halfSide;
    }

    public double maxCurrentA() {
        return maxCurrentA;
    }
}

package io.corefactory.core.energy;

/** What the balance chart plots. */
public enum ChartMode {
    /** Demand satisfaction, 0..100 % at a fixed height. */
    SATISFACTION,
    /** Supply in kW, auto-scaled to the peak of the visible window. */
    PRODUCTION,
    /** Stored energy as a percentage of capacity. */
    STORAGE
}

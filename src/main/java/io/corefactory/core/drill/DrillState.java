package io.corefactory.core.drill;

/**
 * One drill's runtime progress: its definition and the fractional cycle progress banked so far.
 *
 * <p>Pure logic, no Bukkit.
 */
public final class DrillState {

    /** The definition that sizes this drill (its level's cycle length). */
    private final DrillDefinition definition;

    /** Fractional cycle progress carried across ticks; reset when a cycle finishes. */
    private double progress;

    public DrillState(DrillDefinition definition) {
        this.definition = definition;
    }

    public DrillDefinition definition() {
        return definition;
    }

    public double progress() {
        return progress;
    }

    /**
     * Advances one tick's worth of cycle work, capped at the cycle length.
     *
     * @param efficiency the drill's efficiency this tick; at zero or below nothing is banked
     */
    public void advance(double efficiency) {
        // Once a cycle is full, banking stops and progress holds at the cycle length until
        // finishCycle.
        if (efficiency <= 0.0 || ready()) {
            return;
        }
        // Efficiency is progress banked per tick: at 0.5, a 600-tick cycle takes 1200 ticks. The
        // cap drops overshoot, so 599.5 + 1.0 stays at 600.
        progress = Math.min(definition.spec().cycleTicks(), progress + efficiency);
    }

    /** Whether a full cycle has accumulated. */
    public boolean ready() {
        return progress >= definition.spec().cycleTicks();
    }

    /** Closes one cycle, resetting the progress to zero. */
    public void finishCycle() {
        progress = 0.0;
    }

    /**
     * Restores saved progress, clamped to between zero and the cycle length.
     */
    public void restore(double savedProgress) {
        // A negative save restores as 0. A save above the cycle length restores as a ready cycle.
        progress = Math.min(definition.spec().cycleTicks(), Math.max(0.0, savedProgress));
    }
}

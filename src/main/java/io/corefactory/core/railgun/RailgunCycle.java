package io.corefactory.core.railgun;

import java.util.Objects;

/**
 * The deterministic slow-fire cycle of one railgun mount: a long, visible charge, the strike, then a lockout.
 * Kept free of game types so it can be driven from exact state snapshots.
 */
public final class RailgunCycle {

    /**
     * Progress is counted in ticks, at 20 per second.
     */
    private static final double TICKS = 20.0;

    /** The current state of a railgun mount. */
    public enum Phase {
        IDLE,
        CHARGING,
        RELOADING
    }

    /**
     * The state the caller should project onto the block and beam this tick.
     *
     * @param phase the new phase
     * @param light the light level to show, 0 when the mount is not charging
     * @param charge the charge completion, 0 to 1
     * @param fired whether the mount released its bolt on this tick
     */
    public record Step(Phase phase, int light, double charge, boolean fired) {
    }

    private Phase phase = Phase.IDLE;
    private double progress;

    /**
     * @return the current gameplay phase
     */
    public Phase phase() {
        return phase;
    }

    /**
     * @return whether this mount is currently gathering a shot
     */
    public boolean charging() {
        return phase == Phase.CHARGING;
    }

    /** Returns the mount to idle and clears its progress. */
    public void reset() {
        phase = Phase.IDLE;
        progress = 0.0;
    }

    /**
     * Advances one server tick.
     *
     * @param settings the railgun settings
     * @param level the configured mount level
     * @param on whether the mount is switched on
     * @param targetHeld whether a target is currently held
     * @param aimed whether the mount is aimed well enough to fire
     * @param satisfaction the share of a tick's charge gained this tick, clamped to 0 to 1 (NaN counts as 0)
     * @return the projection data for this tick
     */
    public Step tick(RailgunSettings settings, RailgunLevel level, boolean on, boolean targetHeld,
            boolean aimed, double satisfaction) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(level, "level");

        RailgunSettings.LevelStats stats = settings.level(level);
        // The clamp means a single tick can add at most one full tick of charge.
        double share = Double.isNaN(satisfaction) ? 0.0 : Math.max(0.0, Math.min(1.0, satisfaction));

        // Reloading ignores power, target and satisfaction, and counts whole ticks. For example,
        // reloadSeconds 3 takes 60 ticks, and the tick that reaches 60 returns IDLE.
        if (phase == Phase.RELOADING) {
            progress += 1.0;
            if (progress < stats.reloadSeconds() * TICKS) {
                return new Step(Phase.RELOADING, 0, 0.0, false);
            }
            // The mount goes idle this tick, so a new charge can begin only on the next call.
            reset();
            return new Step(Phase.IDLE, 0, 0.0, false);
        }

        boolean fired = false;
        if (on && targetHeld) {
            if (phase == Phase.IDLE) {
                phase = Phase.CHARGING;
                progress = 0.0;
            }
        } else if (phase == Phase.CHARGING) {
            reset();
        }

        if (phase == Phase.CHARGING) {
            progress += share;
            // A full charge is held until the mount is aimed, and progress keeps growing past the
            // threshold meanwhile.
            if (progress >= stats.chargeSeconds() * TICKS && aimed) {
                fired = true;
                phase = Phase.RELOADING;
                // Progress is reused as the reload counter, so it restarts from zero.
                progress = 0.0;
            }
        }

        // progress / TICKS is the number of charged seconds, which at full satisfaction equals the
        // wall-clock seconds spent charging.
        int light = phase == Phase.CHARGING
                ? RailgunRules.lightLevel(settings, level, progress / TICKS)
                : 0;
        return new Step(phase, light, chargeShare(stats, phase), fired);
    }

    private double chargeShare(RailgunSettings.LevelStats stats, Phase now) {
        if (now != Phase.CHARGING) {
            return 0.0;
        }
        double charge = stats.chargeSeconds() * TICKS;
        // A zero charge time reports as fully charged instead of dividing by zero.
        return charge <= 0.0 ? 1.0 : Math.min(1.0, progress / charge);
    }
}

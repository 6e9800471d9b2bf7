/*
 * Holds the live state of one accumulator block: the energy it stores, clamped at zero both when
 * built and on each update, whether it is charging or discharging, and a tick until which it
 * flashes. Energy code in this package changes that state through the package-level update and
 * flashUntil; every other caller can only read it.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.energy.AccumulatorLevel;
import io.corefactory.core.energy.DeviceKind;

import org.bukkit.Location;

/** An accumulator: holds {@link #stored()} energy against a fixed {@link AccumulatorLevel}. */
public final class AccumulatorDevice extends EnergyDevice {

    private double stored;
    private boolean charging;
    private boolean discharging;
    /**
     * Starts far below any tick, so flashing is false until flashUntil is first called.
     */
    private long flashUntil = Long.MIN_VALUE / 2;

    public AccumulatorDevice(String id, Location block, int level, double stored, boolean discharging) {
        super(id, DeviceKind.ACCUMULATOR, block, level);
        this.stored = Math.max(0.0, stored);
        this.discharging = discharging;
    }

    public AccumulatorLevel accumulatorLevel() {
        // The level number is looked up on each call, not cached.
        return EnergyLevels.accumulatorLevel(level());
    }

    public double stored() {
        return stored;
    }

    public boolean charging() {
        return charging;
    }

    public boolean discharging() {
        return discharging;
    }

    void update(double stored, boolean charging, boolean discharging) {
        this.stored = Math.max(0.0, stored);
        this.charging = charging;
        this.discharging = discharging;
    }

    void flashUntil(long tick) {
        this.flashUntil = tick;
    }

    public boolean flashing(long tick) {
        // The end is exclusive: after flashUntil(100), tick 99 flashes and tick 100 does not.
        return tick < flashUntil;
    }
}

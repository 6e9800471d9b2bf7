package io.corefactory.core.vertical;

/**
 * The tower speed levels: speed and per-block capacity per level.
 *
 * <p>Level is a property of the individual belt. Speed is blocks per second, capacity is
 * items per block.</p>
 */
public final class VerticalLevels {

    /** The number of tower belt levels. */
    public static final int LEVELS = 3;

    private final double[] speeds;
    private final int[] capacities;

    private VerticalLevels(double[] speeds, int[] capacities) {
        // The arrays are stored without copying. of() is the only caller and passes copies.
        this.speeds = speeds;
        this.capacities = capacities;
    }

    /** Builds the level table, rejecting anything that cannot move items. */
    public static VerticalLevels of(double[] speeds, int[] capacities) {
        if (speeds == null || capacities == null) {
            throw new IllegalArgumentException("vertical belt speeds and capacities are required");
        }
        if (speeds.length != LEVELS) {
            throw new IllegalArgumentException("vertical belt speeds need " + LEVELS + " values: " + speeds.length);
        }
        if (capacities.length != LEVELS) {
            throw new IllegalArgumentException(
                    "vertical belt capacities need " + LEVELS + " values: " + capacities.length);
        }
        for (double speed : speeds) {
            if (!Double.isFinite(speed) || speed <= 0) {
                throw new IllegalArgumentException("vertical belt speed must be finite and above zero: " + speed);
            }
        }
        for (int capacity : capacities) {
            if (capacity < 1) {
                throw new IllegalArgumentException("vertical belt capacity must be at least 1: " + capacity);
            }
        }
        // The copies mean later writes to the caller's arrays cannot change the table.
        return new VerticalLevels(speeds.clone(), capacities.clone());
    }

    public double speed(int level) {
        return speeds[index(level)];
    }

    public int capacity(int level) {
        return capacities[index(level)];
    }

    private static int index(int level) {
        // Unlike lab levels, a tower level out of range throws instead of being clamped.
        if (level < 1 || level > LEVELS) {
            throw new IllegalArgumentException("level must be 1 to " + LEVELS + ": " + level);
        }
        return level - 1;
    }
}

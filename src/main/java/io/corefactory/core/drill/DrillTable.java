package io.corefactory.core.drill;

import java.util.List;

/**
 * The drill level table, shared by both drill kinds.
 */
public final class DrillTable {

    /**
     * This must equal the number of entries in LEVELS.
     */
    public static final int MAX_LEVEL = 5;

    /** The slots of the ore drill's output. */
    public static final int OUTPUT_SLOTS = 9;

    /** The levels 1..5: area and depth grow with the level, the cycle gets shorter. */
    private static final List<DrillSpec> LEVELS = List.of(
            new DrillSpec(1, 10, 48, 600),
            new DrillSpec(2, 14, 96, 480),
            new DrillSpec(3, 20, 144, 360),
            new DrillSpec(4, 28, 200, 240),
            new DrillSpec(5, 40, 280, 120));

    private DrillTable() {
    }

    /**
     * The spec of one level.
     *
     * @param level 1..{@value #MAX_LEVEL}
     */
    public static DrillSpec level(int level) {
        if (level < 1 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("A drill level is 1 to " + MAX_LEVEL + ", not " + level + ".");
        }
        // Level 1 is at index 0.
        return LEVELS.get(level - 1);
    }

    /** All levels in ascending order. */
    public static List<DrillSpec> levels() {
        // List.of is unmodifiable, so handing it out directly lets no caller alter the table.
        return LEVELS;
    }
}

package io.corefactory.core.hologram;

import java.util.List;

/**
 * The machine text hologram's pure layout numbers: scale, line spacing and view range. No entities, no Bukkit
 * state — only the arithmetic.
 */
public final class HologramLayout {

    /** Every line's scale. */
    public static final float SCALE = 200.0f / 400.0f;

    /** The gap between two line centres, in blocks — 1/8 of a block. */
    public static final double LINE_SPACING = 1.0 / 8.0;

    /** A spacing gap, in blocks. */
    public static final double GAP = 0.3;

    /** The view distance, in blocks, that maps to a view range of 1.0. */
    public static final double BLOCKS_PER_VIEW_RANGE = 64;

    /**
     * The view range for a view distance in blocks, clamped to {@link #MIN_VIEW_RANGE}..1.0.
     */
    public static float viewRange(final double viewDistanceBlocks) {
        // For example, 32 blocks gives 0.5, 128 blocks clamps to 1.0, and 0 blocks clamps to 0.05.
        return (float) Math.max(MIN_VIEW_RANGE, Math.min(1.0, viewDistanceBlocks / BLOCKS_PER_VIEW_RANGE));
    }

    private static final float MIN_VIEW_RANGE = 0.05f;

    private HologramLayout() {
    }

    /** Half the height of a stack of lines — zero for a single line. */
    public static double centreOffset(final int lines) {
        // 3 lines give (3 - 1) * 0.125 / 2 = 0.125. Zero or fewer lines are treated as one line,
        // which gives 0.
        return (Math.max(1, lines) - 1) * LINE_SPACING / 2.0;
    }

    /** The lines as one newline-separated string. */
    public static String joined(final List<String> lines) {
        return String.join("\n", lines);
    }
}

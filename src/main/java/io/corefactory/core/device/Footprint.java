package io.corefactory.core.device;

import java.util.Set;

/**
 * The vertical occupancy of the placeable machines. Most stand one block tall; the ids listed in
 * {@link #TALL_IDS} stand two. The height is fixed by the component id alone.
 */
public final class Footprint {

    /** The component ids whose machines stand two blocks tall. */
    public static final Set<String> TALL_IDS = Set.of(
            "wind_generator", "charcoal_generator", "petroleum_generator", "diesel_generator", "nuclear_generator",
            "ore_drill_4", "ore_drill_5", "petroleum_drill_4", "petroleum_drill_5");

    /** A one-block-tall machine occupies a single block. */
    public static final int SHORT = 1;

    /** A two-block-tall machine occupies its block and the one above. */
    public static final int TALL = 2;

    /** The tallest footprint a machine may have. */
    public static final int MAX_HEIGHT = 2;

    private Footprint() {
    }

    /** The height of a machine standing on {@code componentId} — tall only for {@link #TALL_IDS}. */
    public static int heightOf(String componentId) {
        // Set.of sets throw on contains(null), so a null id is checked first and counts as short.
        return componentId != null && TALL_IDS.contains(componentId) ? TALL : SHORT;
    }

    /**
     * Whether a machine of {@code height} covers the block {@code depth} levels above its own block.
     */
    public static boolean covers(int height, int depth) {
        // Depth 0 is the machine's own block. A tall machine covers depths 0 and 1, and a negative
        // depth is never covered.
        return depth >= 0 && depth < height;
    }
}

package io.corefactory.core.energy;

/**
 * Grid colour by id: a closed palette of 16 distinct colours, indexed by
 * {@code id mod 16}, so the same colour returns in a cycle.
 */
public final class GridPalette {
    private GridPalette() {
    }

    /** 16 colours (0xRRGGBB). */
    private static final int[] COLOURS = {
        0xE6194B, 0x3CB44B, 0xFFE119, 0x4363D8,
        0xF58231, 0x911EB4, 0x46F0F0, 0xF032E6,
        0xBCF60C, 0xFABEBE, 0x008080, 0xE6BEFF,
        0x9A6324, 0xFFFAC8, 0x800000, 0xAAFFC3
    };

    public static final int SIZE = 16;

    public static int colour(int gridId) {
        // floorMod keeps negative ids in range: -1 gives index 15, and ids 1 and 17 share a
        // colour. SIZE must equal COLOURS.length.
        return COLOURS[Math.floorMod(gridId, SIZE)];
    }
}

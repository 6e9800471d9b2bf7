package io.corefactory.paper.artillery;

/**
 * The command-center block, in the units its model is authored in, and the
 * geometry its screen is placed from.
 *
 * <p>Every block measurement is the model terms over
 * {@link #UNITS_PER_BLOCK}, converted here and reached from everywhere else
 * by method.</p>
 */
public final class CommandCenterGeometry {

    /** The size of one text pixel, in blocks. */
    public static final double PIXEL_BLOCKS = 0.025;

    /** The width text is fitted to, in pixels. */
    public static final int LINE_WIDTH = 200;

    /** The text's offset from the screen surface, in blocks. */
    static final double TEXT_IN_FRONT_BLOCKS = 0.005;

    /** How much larger the click face is than the screen it sits on, per side. */
    static final double CLICK_MARGIN_BLOCKS = 0.02;

    /** The screen in model units: x0, y0, x1, y1, z. */
    static final double[] SCREEN_MODEL_UNITS = {4.5, 4.5, 11.5, 9.75, 2.0};

    /**
     * Model units per block: the screen's left edge at 4.5 units sits 4.5 / 16 = 0.28125 blocks
     * in.
     */
    static final double UNITS_PER_BLOCK = 16.0;

    private CommandCenterGeometry() {
    }

    /** The screen's extent and depth, in blocks. */
    public record Screen(double x0, double y0, double x1, double y1, double z) {
        public double width() {
            return x1 - x0;
        }

        public double height() {
            return y1 - y0;
        }

        public double centreX() {
            return (x0 + x1) / 2.0;
        }

        public double centreY() {
            return (y0 + y1) / 2.0;
        }
    }

    /** Where the screen sits, in blocks. */
    public static Screen screen() {
        // The array is read in the order x0, y0, x1, y1, z, every entry divided by 16.
        double[] m = SCREEN_MODEL_UNITS;
        return new Screen(
                m[0] / UNITS_PER_BLOCK, m[1] / UNITS_PER_BLOCK,
                m[2] / UNITS_PER_BLOCK, m[3] / UNITS_PER_BLOCK,
                m[4] / UNITS_PER_BLOCK);
    }

    /** The text scale that fits a line of {@link #LINE_WIDTH} pixels across the screen. */
    public static float textScale() {
        // The screen is (11.5 - 4.5) / 16 = 0.4375 blocks wide and a 200-pixel line is 200 × 0.025
        // = 5 blocks, so the scale is 0.0875.
        return (float) (screen().width() / (LINE_WIDTH * PIXEL_BLOCKS));
    }

    /** The text's centre line: the screen's. */
    public static double textY() {
        return screen().centreY();
    }

    /** The text's depth, offset from the screen surface. */
    public static double textZ() {
        // In front means toward smaller z: 2 / 16 = 0.125 less 0.005 gives 0.12.
        return screen().z() - TEXT_IN_FRONT_BLOCKS;
    }

    /** The click face's size, slightly larger than the screen. */
    public static double clickWidth() {
        // The margin applies on both sides: width 0.4375 + 0.04 = 0.4775, height (9.75 - 4.5) / 16
        // = 0.328125 + 0.04 = 0.368125.
        return screen().width() + 2 * CLICK_MARGIN_BLOCKS;
    }

    public static double clickHeight() {
        return screen().height() + 2 * CLICK_MARGIN_BLOCKS;
    }

    /** The click face's bottom edge: just below the screen's. */
    public static double clickBottomY() {
        // 0.28125 - 0.02 = 0.26125, so the face overhangs the screen equally below and above.
        return screen().y0() - CLICK_MARGIN_BLOCKS;
    }

    /** The click face's depth: the screen's own. */
    public static double clickZ() {
        return screen().z();
    }
}

package io.corefactory.paper.artillery;

import java.util.Optional;

/**
 * The pointer-driven controls on the targeting display.
 *
 * <p>Each button is a rectangle in map pixels, with the right and bottom
 * edges exclusive.</p>
 */
public enum TargetButton {

    /**
     * Arguments are x0, y0, x1, y1 in map pixels, then the label.
     */
    ZOOM_IN    (112, 4, 124, 16, "+"),
    ZOOM_OUT   (112, 19, 124, 31, "-"),

    NORTH      (26, 84, 38, 96, "N"),
    WEST       (12, 94, 24, 106, "W"),
    EAST       (40, 94, 52, 106, "E"),
    SOUTH      (26, 104, 38, 116, "S"),

    COORDINATES(4, 4, 60, 16, "COORDS"),

    /** Confirm; drawn with a tick instead of a text label. */
    CONFIRM  (96, 116, 124, 127, ""),
    /** Cancel, labelled with a cross. */
    CANCEL   (4, 116, 30, 127, "X");

    private final int x0;
    private final int y0;
    private final int x1;
    private final int y1;
    private final String label;

    TargetButton(int x0, int y0, int x1, int y1, String label) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.label = label;
    }

    public int x0() {
        return x0;
    }

    public int y0() {
        return y0;
    }

    public int x1() {
        return x1;
    }

    public int y1() {
        return y1;
    }

    /** The text drawn on it; empty when a glyph is drawn instead. */
    public String label() {
        return label;
    }

    /** Whole-number centre, for drawing; hit-testing uses the rectangle. */
    public int centreX() {
        // Rounds down, e.g. ZOOM_IN gives (112 + 124) / 2 = 118.
        return (x0 + x1) / 2;
    }

    public int centreY() {
        return (y0 + y1) / 2;
    }

    /**
     * The button under a pixel, or empty when none is there.
     *
     * <p>Should buttons ever overlap, the earlier one in declaration order
     * wins.</p>
     */
    public static Optional<TargetButton> at(int px, int py) {
        for (TargetButton button : values()) {
            // Right and bottom edges are exclusive, matching the loops in TargetFrame.drawButtons.
            if (px >= button.x0 && px < button.x1
                    && py >= button.y0 && py < button.y1) {
                return Optional.of(button);
            }
        }
        return Optional.empty();
    }
}

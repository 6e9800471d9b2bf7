package io.corefactory.paper.screen;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.water.Face;

/**
 * Pure front-face geometry shared by every device screen.
 *
 * <p>Minecraft entity transformations are applied as scale, then left rotation,
 * then {@code translation + rotation * scaledVector}. Translation is therefore
 * a rotated world offset. The helpers below derive the geometry from the
 * front normal.
 */
public final class ScreenGeometry {
    public static final double WIDTH = 0.6;
    public static final double HEIGHT = 0.75;
    public static final double THICKNESS = 0.02;
    public static final double FRAME_BORDER = 0.04;
    /**
     * 0.6 + 2 * 0.04 = 0.68 wide; the frame height is 0.75 + 0.08 = 0.83.
     */
    public static final double FRAME_WIDTH = WIDTH + 2.0 * FRAME_BORDER;
    public static final double FRAME_HEIGHT = HEIGHT + 2.0 * FRAME_BORDER;
    public static final double FRAME_THICKNESS = THICKNESS;
    /** Distance of the bezel's centre from the block centre along the front normal. */
    public static final double BEZEL_OFFSET = 0.505;
    /**
     * Offsets run back to front: bezel 0.505, panel 0.525, text 0.540. With thickness 0.02, the
     * bezel spans 0.495 to 0.515 and the panel spans 0.515 to 0.535, so each layer stays in front
     * of the one behind it.
     */
    public static final double PANEL_OFFSET = 0.525;
    /** The text sits in front of the panel. */
    public static final double TEXT_OFFSET = 0.540;
    public static final double TEXT_SCALE = 0.25;
    public static final int LINE_WIDTH = 96;

    private static final Vec PANEL_SIZE = new Vec(WIDTH, HEIGHT, THICKNESS);
    private static final Vec FRAME_SIZE =
            new Vec(FRAME_WIDTH, FRAME_HEIGHT, FRAME_THICKNESS);

    private ScreenGeometry() {}

    /** A point or vector in world coordinates. */
    public record Vec(double x, double y, double z) {}

    /** Exact world points and client transformations for all screen entities. */
    public record Layout(
            Vec panel,
            Vec text,
            Vec bezel,
            double yaw,
            Vec translation,
            Vec bezelTranslation) {}

    /** Computes a screen on a horizontal front face of {@code controller}. */
    public static Layout of(Pos controller, Face face, int height) {
        // Only a yaw about Y is derived, so up and down faces cannot be oriented.
        if (!face.horizontal()) {
            throw new IllegalArgumentException(
                    "a screen is on a horizontal face, got " + face);
        }
        // The face's step from the origin serves as the unit normal, for example (1,0,0) gives yaw
        // atan2(1,0) = π/2.
        Pos step = face.step(new Pos(0, 0, 0));
        double x = step.x();
        double z = step.z();
        // Rotating by atan2(front.x, front.z) points the display's local +Z at
        // the requested horizontal normal.
        double yaw = Math.atan2(x, z);
        Vec panel = frontPoint(controller, height, x, z, PANEL_OFFSET);
        Vec text = frontPoint(controller, height, x, z, TEXT_OFFSET);
        Vec bezel = frontPoint(controller, height, x, z, BEZEL_OFFSET);
        return new Layout(
                panel,
                text,
                bezel,
                yaw,
                translationOf(PANEL_SIZE, yaw),
                translationOf(FRAME_SIZE, yaw));
    }

    /** A point {@code offset} in front of the block centre, at half the height. */
    private static Vec frontPoint(
            Pos c, int height, double x, double z, double offset) {
        // Dividing by 2.0 keeps odd heights exact: height 3 puts the centre at y + 1.5.
        return new Vec(
                c.x() + 0.5 + offset * x,
                c.y() + height / 2.0,
                c.z() + 0.5 + offset * z);
    }

    private static Vec translationOf(Vec size, double yaw) {
        // A block display grows from its corner. Subtracting the rotated half-size moves its
        // centre onto the entity location. At yaw 0 the panel gets (-0.3, -0.375, -0.01).
        Vec centreFromCorner = new Vec(size.x() / 2.0, size.y() / 2.0, size.z() / 2.0);
        Vec rotated = rotateY(yaw, centreFromCorner);
        return new Vec(-rotated.x(), -rotated.y(), -rotated.z());
    }

    /** Rotates a vector around +Y. */
    public static Vec rotateY(double yaw, Vec v) {
        // Must match Quaternionf.rotationY used on the entities. At yaw π/2 this maps (0,0,1) to
        // (1,0,0).
        double c = Math.cos(yaw);
        double s = Math.sin(yaw);
        return new Vec(
                v.x() * c + v.z() * s,
                v.y(),
                -v.x() * s + v.z() * c);
    }
}

/*
 * Builds the display transformations for a railgun figure from its bearing, barrel elevation,
 * upgrade level and scale, all as static pure maths. The body turns by the display yaw, the barrel
 * turns by the same yaw plus elevation about a level-dependent trunnion, and the screen's text is
 * placed at a fixed model-space point on the turning body and sized to fit that screen.
 */
package io.corefactory.paper.turret;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Exact figure-space motion shared by the railgun displays.
 */
final class RailgunPose {
    /** Figure-space lift of the physical platform centre. */
    static final double LIFT_BLOCKS = 1.0;
    static final double TOP_OFFSET_BLOCKS = LIFT_BLOCKS + 1.0;
    /** Origin height the barrel pivot is measured from. */
    static final double ORIGIN_BLOCKS = LIFT_BLOCKS + 0.5;

    /**
     * Trunnion heights for levels 1 to 3, read by trunnionBlocks.
     */
    private static final double[] TRUNNION_BLOCKS = {0.75, 1.25, 1.625};

    /** A=(4.5,-13.0), B=(11.5,-7.0), z=2.0 in a sixteen-unit block. */
    static final double[] SCREEN_MODEL_UNITS = {4.5, -13.0, 11.5, -7.0, 2.0};
    static final double UNITS_PER_BLOCK = 16.0;
    static final double MODEL_CENTRE_UNITS = 8.0;
    static final double PIXEL_BLOCKS = 1.0 / 40.0;
    static final int LINE_WIDTH = 200;
    /** Front offset keeping the text off the screen's plane. */
    static final double TEXT_IN_FRONT_BLOCKS = 0.005;

    private RailgunPose() {}

    /** The display yaw for a bearing. */
    static double displayYaw(double bearingDegrees) {
        // Bearing 0 gives 180 and bearing 90 gives 90.
        return 180.0 - bearingDegrees;
    }

    static Transformation body(double bearingDegrees, float scale) {
        return new Transformation(
                new Vector3f(),
                new Quaternionf().rotationY(
                        (float) Math.toRadians(displayYaw(bearingDegrees))),
                new Vector3f(scale, scale, scale),
                new Quaternionf());
    }

    static Transformation barrel(
            int level,
            double bearingDegrees,
            double cannonElevation,
            float scale) {
        Quaternionf rotation = new Quaternionf()
                .rotationY((float) Math.toRadians(displayYaw(bearingDegrees)))
                .rotateX((float) Math.toRadians(-cannonElevation));
        // The pivot is measured from ORIGIN_BLOCKS: level 1 gives 0.75 - 1.5 = -0.75.
        double pivot = trunnionBlocks(level) - ORIGIN_BLOCKS;
        // The translation is scale times (pivot minus rotated pivot), so after scaling and
        // rotating, the pivot point lands back where it started.
        Vector3f rotatedPivot =
                rotation.transform(new Vector3f(0.0f, (float) pivot, 0.0f));
        // Keep the trunnion fixed while the barrel turns.
        Vector3f translation = new Vector3f(
                scale * -rotatedPivot.x,
                scale * ((float) pivot - rotatedPivot.y),
                scale * -rotatedPivot.z);
        return new Transformation(
                translation,
                rotation,
                new Vector3f(scale, scale, scale),
                new Quaternionf());
    }

    static Transformation screen(double bearingDegrees, float scale) {
        // (-13 + -7) / 2 / 16 - 8 / 16 = -1.125 blocks, the screen's centre height measured from
        // the model centre.
        double localCentreY = (SCREEN_MODEL_UNITS[1] + SCREEN_MODEL_UNITS[3])
                / 2.0 / UNITS_PER_BLOCK
                - MODEL_CENTRE_UNITS / UNITS_PER_BLOCK;
        // 2 / 16 - 0.5 - 0.005 = -0.38 blocks along local Z.
        double localFrontZ = SCREEN_MODEL_UNITS[4] / UNITS_PER_BLOCK
                - MODEL_CENTRE_UNITS / UNITS_PER_BLOCK
                - TEXT_IN_FRONT_BLOCKS;
        Quaternionf bodyRotation = new Quaternionf()
                .rotationY((float) Math.toRadians(displayYaw(bearingDegrees)));
        // The offset turns with the body's yaw, while the text itself is turned by -bearing.
        Vector3f rotatedOffset = bodyRotation.transform(
                new Vector3f(0.0f, (float) localCentreY, (float) localFrontZ));
        Quaternionf counteredYaw = new Quaternionf()
                .rotationY((float) Math.toRadians(-bearingDegrees));
        return new Transformation(
                new Vector3f(
                        scale * rotatedOffset.x,
                        scale * rotatedOffset.y,
                        scale * rotatedOffset.z),
                counteredYaw,
                new Vector3f(
                        scale * (float) textScale(),
                        scale * (float) textScale(),
                        scale * (float) textScale()),
                new Quaternionf());
    }

    static double textScale() {
        // 0.4375 / (200 × 1/40) = 0.0875, so a full-width line matches the screen width.
        return screenWidth() / (LINE_WIDTH * PIXEL_BLOCKS);
    }

    static double screenWidth() {
        // (11.5 - 4.5) / 16 = 0.4375 blocks.
        return (SCREEN_MODEL_UNITS[2] - SCREEN_MODEL_UNITS[0]) / UNITS_PER_BLOCK;
    }

    static double trunnionBlocks(int level) {
        // Levels start at 1; a level outside 1 to 3 throws ArrayIndexOutOfBoundsException.
        return TRUNNION_BLOCKS[level - 1];
    }
}

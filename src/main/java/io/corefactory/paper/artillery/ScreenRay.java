package io.corefactory.paper.artillery;

import java.util.Optional;

/**
 * Projects a player's line of sight onto the screen plane, to find the map
 * pixel they are pointing at.
 *
 * <p>The screen is a flat surface at a fixed Z, so intersecting the eye ray
 * with that plane gives a point; what that is in screen pixels then follows
 * from the screen's known extent.</p>
 */
public final class ScreenRay {

    private ScreenRay() { }

    /**
     * Below this, the ray counts as running parallel to the plane.
     */
    static final double PARALLEL_EPSILON = 1.0E-9;

    /**
     * Where the ray meets the plane, in world coordinates.
     *
     * <p>Empty when the ray never reaches it: pointing away from it
     * (dirZ is negative when looking north), parallel to it, or with the
     * plane behind the eye.</p>
     */
    public static Optional<double[]> hitPlane(double eyeX, double eyeY, double eyeZ,
            double dirX, double dirY, double dirZ, double planeZ) {
        // Only rays heading toward +Z reach the screen. Written as a negation so that a NaN
        // direction is rejected too.
        if (!(dirZ > PARALLEL_EPSILON)) {
            return Optional.empty();
        }
        double distance = (planeZ - eyeZ) / dirZ;
        // Zero or less means the plane is at or behind the eye; NaN is rejected as well.
        if (!(distance > 0)) {
            return Optional.empty();
        }
        return Optional.of(new double[] {
                eyeX + dirX * distance, eyeY + dirY * distance });
    }

    /**
     * The map pixel under the cursor, or empty when it is off the screen.
     *
     * @param blockX    the whole-block X coordinate the screen is anchored at
     * @param blockY    likewise for Y
     * @return the pixel as <code>{x, y}</code>, each 0 to 127, from the
     *         top-left of the screen
     */
    public static Optional<int[]> pixelUnder(double eyeX, double eyeY, double eyeZ,
            double dirX, double dirY, double dirZ, int blockX, int blockY, int blockZ,
            CommandCenterGeometry.Screen screen) {
        Optional<double[]> hit = hitPlane(eyeX, eyeY, eyeZ,
                dirX, dirY, dirZ, blockZ + screen.z());
        if (hit.isEmpty()) {
            return Optional.empty();
        }

        double left = blockX + screen.x0();
        double bottom = blockY + screen.y0();
        double x = hit.get()[0];
        double y = hit.get()[1];
        // Both edges are inclusive; a hit exactly on the far edge is clamped into the last pixel
        // by pixelIndex.
        if (x < left || x > left + screen.width()
                || y < bottom || y > bottom + screen.height()) {
            return Optional.empty();
        }

        // World Y grows upward and image rows grow downward, so the
        // vertical offset is measured from the top of the screen.
        int px = pixelIndex((left + screen.width() - x) / screen.width());
        int py = pixelIndex((bottom + screen.height() - y) / screen.height());
        return Optional.of(new int[] { px, py });
    }

    /** A fraction of the way across into a pixel index, held on the image. */
    static int pixelIndex(double fraction) {
        int index = (int) Math.floor(fraction * TargetView.SIZE);
        // A fraction of exactly 1.0 would give index 128; it is clamped to 127.
        return Math.max(0, Math.min(127, index));
    }
}

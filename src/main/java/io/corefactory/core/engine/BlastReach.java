package io.corefactory.core.engine;

/**
 * Which devices a blast reaches, and whether it breaks them.
 */
public final class BlastReach {

    private BlastReach() {
    }

    /** Whether the point lies within {@code radius} of the blast centre. */
    public static boolean within(double cx, double cy, double cz, double px, double py, double pz, double radius) {
        double dx = px - cx;
        double dy = py - cy;
        double dz = pz - cz;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /** A reached device breaks unless it stands where the blast may not harm it. */
    public static boolean destroyed(boolean reached, boolean protectedHere) {
        return reached && !protectedHere;
    }
}

package io.corefactory.core.artillery;

/**
 * A point in the world, in blocks.
 */
public record Position(double x, double y, double z) {

    public double distance(Position other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The distance over the ground, ignoring height. */
    public double horizontalDistance(Position other) {
        return Math.hypot(x - other.x, z - other.z);
    }
}

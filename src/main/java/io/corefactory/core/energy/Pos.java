package io.corefactory.core.energy;

/** A block position. */
public record Pos(int x, int y, int z) {

    /** The distance over the ground to another block, ignoring height. */
    public double horizontalDistance(Pos other) {
        return Math.hypot(x - other.x, z - other.z);
    }
}

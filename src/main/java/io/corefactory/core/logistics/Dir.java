package io.corefactory.core.logistics;

import io.corefactory.core.energy.Pos;

/** Horizontal belt direction. A unit only ever runs north, east, south, or west. */
public enum Dir {
    /**
     * Offsets are in x and z: north is -z and east is +x, matching the yaw table in fromPlacement.
     */
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int dx;
    private final int dz;

    Dir(int dx, int dz) {
        this.dx = dx;
        this.dz = dz;
    }

    /** The direction pointing the other way (a belt facing east receives from the west). */
    public Dir opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case EAST -> WEST;
            case SOUTH -> NORTH;
            case WEST -> EAST;
        };
    }

    /** A quarter turn counterclockwise, seen from above. */
    public Dir turnLeft() {
        return switch (this) {
            case NORTH -> WEST;
            case EAST -> NORTH;
            case SOUTH -> EAST;
            case WEST -> SOUTH;
        };
    }

    /**
     * A quarter turn clockwise, seen from above; it undoes turnLeft.
     */
    public Dir turnRight() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
        };
    }

    /** The neighboring block cell in this direction. Belts never change level. */
    public Pos step(Pos from) {
        return new Pos(from.x() + dx, from.y(), from.z() + dz);
    }

    /**
     * Derives a belt's flow from the direction the player faced when placing it: the belt flows
     * back toward the player, opposite to the direction they look.
     */
    public static Dir fromPlacement(double yawDegrees) {
        if (!Double.isFinite(yawDegrees)) {
            throw new IllegalArgumentException("yaw must be finite: " + yawDegrees);
        }
        // Minecraft yaw: 0 looks +z (south), 90 looks -x (west), 180 -z (north), 270 +x (east).
        double yaw = yawDegrees % 360.0;
        // Java's % keeps the sign of the dividend, so -90 stays -90 until it is shifted to 270
        // here.
        if (yaw < 0.0) yaw += 360.0;
        // Adding 45 centres each 90-degree sector on its axis. For example, 44 gives sector 0 and
        // 46 gives sector 1. 350 gives floor(395 / 90) = 4, which % 4 folds back to 0, south.
        int sector = (int) Math.floor((yaw + 45.0) / 90.0) % 4;
        Dir look = switch (sector) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
        return look.opposite();
    }
}

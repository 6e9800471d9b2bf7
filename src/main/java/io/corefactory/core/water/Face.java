package io.corefactory.core.water;

import io.corefactory.core.energy.Pos;

/**
 * The six faces of a block, as unit steps: x runs east, y up, z south. The constant names are
 * stored in save files and the declaration order names the pipe models.
 */
public enum Face {
    NORTH(0, 0, -1),
    EAST(1, 0, 0),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0);

    private final int dx;
    private final int dy;
    private final int dz;

    Face(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public Face opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case EAST -> WEST;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case UP -> DOWN;
            case DOWN -> UP;
        };
    }

    /** North, east, south or west. */
    public boolean horizontal() {
        return dy == 0;
    }

    /** The neighbouring cell across this face. */
    public Pos step(Pos from) {
        return new Pos(from.x() + dx, from.y() + dy, from.z() + dz);
    }
}

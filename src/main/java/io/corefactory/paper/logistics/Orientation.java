package io.corefactory.paper.logistics;

import io.corefactory.core.logistics.BeltShape;
import io.corefactory.core.logistics.Dir;

/**
 * Directions as vectors and yaws. A yaw is in degrees about the vertical axis, as
 * {@code Quaternionf.rotationY} takes it: 0 keeps a model's north side north, -90 turns it east.
 */
public final class Orientation {

    private Orientation() {
    }

    /** The horizontal unit vector {dx, dz} of a direction. */
    public static double[] vectorOf(Dir dir) {
        return switch (dir) {
            case NORTH -> new double[] {0, -1};
            case EAST -> new double[] {1, 0};
            case SOUTH -> new double[] {0, 1};
            case WEST -> new double[] {-1, 0};
        };
    }

    /** The yaw that turns a model's north side to {@code side}. */
    public static double northYaw(Dir side) {
        return switch (side) {
            case NORTH -> 0;
            case EAST -> -90;
            case SOUTH -> 180;
            case WEST -> 90;
        };
    }

    /** A straight belt model runs north: it is turned to its flow. */
    public static double beltYaw(Dir flow) {
        return northYaw(flow);
    }

    /**
     * A corner model, left or right by its own model, is fed from its south side like a straight
     * belt: it is turned so that side faces the input.
     */
    public static double cornerYaw(BeltShape shape, Dir input) {
        return northYaw(input.opposite());
    }
}

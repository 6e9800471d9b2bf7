package io.corefactory.core.water;

import io.corefactory.core.energy.Pos;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * How water blocks are shaped and turned: the pipe model for a set of
 * connections, quarter turns of horizontal faces, and faces from a player's
 * yaw.
 */
public final class WaterOrientation {

    /** The shape of pipe model a set of connections draws. */
    public enum PipeShape {
        STRAIGHT, BEND, JUNCTION
    }

    /**
     * One pipe variant.
     *
     * @param shape the model shape
     * @param frame the frame that turns the model onto its connections
     */
    public record PipeModel(PipeShape shape, WaterFrame frame) {}

    private WaterOrientation() {
    }

    /**
     * The pipe's variant and frame for a set of connected faces.
     *
     * <p>Three or more connections draw a junction; two that are not opposite
     * draw a bend; anything else draws a straight pipe along the axis with the
     * most connections, preferring X, then Z, then Y.
     *
     * @param faces the connected faces
     * @return the variant and its frame
     * @throws NullPointerException when {@code faces} is {@code null}
     */
    public static PipeModel pipe(Set<Face> faces) {
        Objects.requireNonNull(faces, "connections");
        if (faces.size() >= 3) {
            return new PipeModel(PipeShape.JUNCTION, WaterFrame.identity());
        }
        // Sorting by enum order gives the bend frame the same face order whatever the set's
        // iteration order.
        if (faces.size() == 2 && !isOpposite(faces)) {
            List<Face> pair = faces.stream().sorted().toList();
            return new PipeModel(PipeShape.BEND, WaterFrame.bend(pair.get(0), pair.get(1)));
        }
        // Only 0, 1 or 2 opposite faces reach here. An empty set counts 0 on every axis and draws
        // a straight pipe along X.
        int x = count(faces, Face.EAST, Face.WEST);
        int y = count(faces, Face.UP, Face.DOWN);
        int z = count(faces, Face.NORTH, Face.SOUTH);
        Face axis = Face.EAST;
        int best = x;
        // Strict comparisons let ties keep the earlier axis: X before Z before Y.
        if (z > best) {
            axis = Face.SOUTH;
            best = z;
        }
        if (y > best) {
            // best is not updated because nothing is compared after Y.
            axis = Face.UP;
        }
        return new PipeModel(PipeShape.STRAIGHT, WaterFrame.straight(axis));
    }

    /**
     * The default output for a splitter's input: east for north-south input,
     * south for east-west input.
     *
     * @param input the input face; must be horizontal
     * @return east when the input faces north or south; south otherwise
     * @throws IllegalArgumentException when {@code input} is vertical
     */
    public static Face defaultOutput(Face input) {
        if (!input.horizontal()) {
            throw new IllegalArgumentException("a default output needs a horizontal input, got " + input);
        }
        // EAST or WEST input gives SOUTH; NORTH or SOUTH input gives EAST.
        return input == Face.EAST || input == Face.WEST ? Face.SOUTH : Face.EAST;
    }

    /**
     * The quarter turn, in degrees, that {@link #turn} needs to take
     * {@code modelFace} to {@code target}.
     *
     * @param modelFace a horizontal face
     * @param target    the horizontal face to reach
     * @return the turn in degrees, one of {@code 0, 90, 180, 270}
     * @throws IllegalArgumentException when either face is vertical
     */
    public static int yawOf(Face modelFace, Face target) {
        if (!modelFace.horizontal() || !target.horizontal()) {
            throw new IllegalArgumentException("a yaw turns horizontal faces only");
        }
        // Tries 0, 90, 180 and 270 in order and returns the first that lands on target.
        for (int yaw = 0; yaw < 360; yaw += 90) {
            if (turn(modelFace, yaw) == target) {
                return yaw;
            }
        }
        throw new IllegalStateException("no quarter turn takes " + modelFace + " to " + target);
    }

    /**
     * The horizontal face along the direction (sin yaw, -cos yaw).
     *
     * @param playerYaw the player's yaw in degrees
     * @return EAST, WEST, SOUTH, or NORTH
     */
    public static Face inputFromLook(double playerYaw) {
        double radians = Math.toRadians(playerYaw);
        // Y is 0 and sin and cos are never both 0, so the result is always horizontal. At yaw 0
        // the direction is (0, 0, -1), which gives NORTH.
        return dominantFace(Math.sin(radians), 0, -Math.cos(radians));
    }

    /**
     * The opposite of {@link #inputFromLook} for the same yaw.
     *
     * @param playerYaw the player's yaw in degrees
     * @return the horizontal face
     */
    public static Face lookFace(double playerYaw) {
        return inputFromLook(playerYaw).opposite();
    }

    /**
     * The cardinal face a direction points at, by its dominant axis. Ties
     * favour Y, then X.
     *
     * @param dx the X component
     * @param dy the Y component
     * @param dz the Z component
     * @return the face along the largest-magnitude axis
     */
    public static Face dominantFace(double dx, double dy, double dz) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        double az = Math.abs(dz);
        // A zero vector gives UP, and so does dy of -0.0, because -0.0 >= 0.
        if (ay >= ax && ay >= az) {
            return dy >= 0 ? Face.UP : Face.DOWN;
        }
        if (ax >= az) {
            return dx >= 0 ? Face.EAST : Face.WEST;
        }
        return dz >= 0 ? Face.SOUTH : Face.NORTH;
    }

    /**
     * Turns a horizontal face by a yaw in quarter turns.
     *
     * <p>A vertical face is unchanged. The yaw is taken modulo 360 and rounded
     * down to a quarter turn.
     *
     * @param face the face to turn
     * @param yaw  the yaw in degrees
     * @return the turned face
     */
    public static Face turn(Face face, int yaw) {
        if (!face.horizontal()) {
            return face;
        }
        // floorMod keeps negative yaws in range: -90 becomes 270, quarter 3. 45 rounds down to
        // quarter 0.
        int quarter = Math.floorMod(yaw, 360) / 90;
        int cos = quarter == 0 ? 1 : quarter == 2 ? -1 : 0;
        int sin = quarter == 1 ? 1 : quarter == 3 ? -1 : 0;
        Pos v = face.step(new Pos(0, 0, 0));
        // Rotates the face's (x, z) offset. At quarter 1, (1, 0) becomes (0, -1) and (0, 1)
        // becomes (1, 0).
        int nx = v.x() * cos + v.z() * sin;
        int nz = -v.x() * sin + v.z() * cos;
        for (Face candidate : Face.values()) {
            Pos d = candidate.step(new Pos(0, 0, 0));
            if (candidate.horizontal() && d.x() == nx && d.z() == nz) {
                return candidate;
            }
        }
        throw new IllegalStateException("no horizontal face points to " + nx + ", " + nz);
    }

    private static int count(Set<Face> faces, Face a, Face b) {
        return (faces.contains(a) ? 1 : 0) + (faces.contains(b) ? 1 : 0);
    }

    private static boolean isOpposite(Set<Face> faces) {
        // Two faces are opposite exactly when each one's opposite is also in the set.
        return faces.size() == 2 && faces.stream().allMatch(face -> faces.contains(face.opposite()));
    }
}

package io.corefactory.core.deposit;

/**
 * The compass word for a direction: <em>N</em>, <em>NE</em>, <em>E</em>, <em>SE</em>, <em>S</em>,
 * <em>SW</em>, <em>W</em>, <em>NW</em>.
 */
public final class Compass {

    /** The word for a deposit you are standing in. */
    public static final String HERE = "here";

    /** The points, clockwise from north. Minecraft's axes: {@code -z} is north, {@code +x} is east. */
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private Compass() {}

    /**
     * The compass word for the direction of a vector from you to a place, whose {@code dx}/{@code dz}
     * are that place minus you. {@value #HERE} when it is your block.
     *
     * <p>On the map {@code +x} is <em>east</em> and {@code -z} is <em>north</em>, so the bearing
     * clockwise from north is {@code atan2(dx, -dz)}.
     */
    public static String point(long dx, long dz) {
        if (dx == 0L && dz == 0L) {
            return HERE;
        }
        double headingDegrees = Math.toDegrees(Math.atan2(dx, -dz));
        // atan2 yields -180 to 180 degrees, so the octant is -4 to 4. Example: 30 degrees gives
        // 0.67, which rounds to 1, so NE.
        long octant = Math.round(headingDegrees / 45.0);
        // floorMod folds negative octants onto the array: -2 becomes 6 (W), and both -4 and 4
        // become S.
        return POINTS[Math.floorMod(octant, POINTS.length)];
    }
}

package io.corefactory.core.railgun;

/**
 * The helix geometry for the railgun beam's strands and spiral.
 *
 * <p>This class is pure math (no Bukkit types): it builds a basis perpendicular to the travel direction and offsets a
 * point on a ring of the given radius around the path, and reports the helix phase at an arc length
 * ({@code 2 pi turns x distance}), so every point at the same arc distance shares a phase.</p>
 */
public final class RailgunHelix {

    /**
     * A full turn in radians.
     */
    static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Below this horizontal length the direction is treated as vertical, and the world x axis stands in for the
     * horizontal axis so the basis never turns into NaN.
     */
    private static final double DEGENERATE = 1.0e-9;

    private RailgunHelix() {
    }

    /**
     * Offsets a ring point at {@code radius} from the line whose unit tangent is (tx, ty, tz), at helix phase
     * {@code angle}, into {@code out} ([x, y, z]).
     *
     * <p>The first radial axis is {@code u = horizontal(tangent) x up}: horizontal and perpendicular to the tangent.
     * The second is {@code v = tangent x u}.</p>
     *
     * @param tx     the unit direction's x
     * @param ty     the unit direction's y
     * @param tz     the unit direction's z
     * @param angle  the helix phase to offset along, radians
     * @param radius how far off the line, blocks
     * @param out    receives the offset from the line point, [x, y, z]
     */
    public static void offset(double tx, double ty, double tz, double angle, double radius, double[] out) {
        // Radial unit u = horizontal(tangent) x up, normalised.
        double ux = -tz;
        double uz = tx;
        // u is (-tz, 0, tx). It is horizontal and perpendicular to the tangent, and its length
        // equals the tangent's horizontal length. For example, tangent (0, 0, 1) gives u = (-1, 0,
        // 0).
        double horizontal = Math.hypot(ux, uz);
        // A straight up or down tangent gives a zero-length u, so the world x axis is used
        // instead.
        if (horizontal < DEGENERATE) {
            ux = 1.0;
            uz = 0.0;
        } else {
            ux /= horizontal;
            uz /= horizontal;
        }
        // The perpendicular twin v = tangent x u.
        double vx = ty * uz;
        // For a unit tangent, u is unit and perpendicular to it, so v is also unit, which keeps
        // the ring at exactly radius.
        double vy = tz * ux - tx * uz;
        double vz = -ty * ux;
        double c = Math.cos(angle) * radius;
        double s = Math.sin(angle) * radius;
        out[0] = c * ux + s * vx;
        // u has no y component, so only v moves the point vertically.
        out[1] = s * vy;
        out[2] = c * uz + s * vz;
    }

    /**
     * The helix phase at {@code arcBlocks} along the path: {@code 2 pi turns x distance}.
     * @param arcBlocks the distance along the path, blocks
     * @param turnsPerBlock the twist
     * @return the phase, radians
     */
    public static double phase(double arcBlocks, double turnsPerBlock) {
        // For example, 0.5 turns per block over 2 blocks gives 2 pi, one full turn.
        return TWO_PI * turnsPerBlock * arcBlocks;
    }
}

package io.corefactory.core.artillery;

import java.util.ArrayList;
import java.util.List;

/**
 * Flies a shell under gravity and quadratic drag, in blocks and ticks, with one fourth-order
 * Runge–Kutta step per tick.
 */
public final class ArtilleryBallistics {

    /**
     * Twenty ticks per second, so GRAVITY_PER_TICK2 = 9.8 × 0.05 × 0.05 = 0.0245 blocks per tick².
     */
    public static final double SECONDS_PER_TICK = 0.05;
    public static final double GRAVITY_M_PER_S2 = 9.8;

    /** Gravity in blocks per tick squared: 9.8 m/s² at one block per metre. */
    public static final double GRAVITY_PER_TICK2 =
            GRAVITY_M_PER_S2 * SECONDS_PER_TICK * SECONDS_PER_TICK;

    /** One hour of flight; bounds the simulation loop. */
    private static final int MAX_TICKS = 20 * 60 * 60;
    /**
     * Halvings for the crossing and apex fractions. Sixty of them shrink the one-tick bracket
     * below 1e-18 of a tick.
     */
    private static final int REFINE_STEPS = 60;
    /**
     * Halvings of the muzzle speed bracket once doubling has found an upper bound.
     */
    private static final int SEARCH_STEPS = 100;
    /**
     * The last speed tried before giving up is 2^100 blocks per tick.
     */
    private static final int MAX_DOUBLINGS = 100;

    private ArtilleryBallistics() {}

    /** One sample of a flown trajectory: distance downrange from launch, and height in blocks. */
    public record ArcSample(double distance, double height) {}

    /**
     * The flown result.
     *
     * @param range      downrange distance at which the flight came down to the target height.
     * @param apex       highest point of the flight.
     * @param flightTicks how long the projectile stayed in the air.
     * @param landed     whether it came down to the target height within the simulated window.
     * @param arc        the shape of the flight for drawing, from the launch point to the reached point.
     */
    public record Trajectory(double range, double apex, double flightTicks, boolean landed, List<ArcSample> arc) {}

    /** The flown state at one moment, in blocks and blocks per tick. */
    private record State(double x, double y, double vx, double vy) {}

    /** Per-tick drag from a per-second drag. */
    public static double dragPerTick(double quadraticDragPerSecond) {
        // For example, a drag of 0.4 per second gives 0.02 per tick.
        return quadraticDragPerSecond * SECONDS_PER_TICK;
    }

    /**
     * Flies a shell until it comes down to the given height above the launch point.
     *
     * @throws IllegalArgumentException when the elevation is not strictly between 0° and 90°, or the
     *         muzzle speed is not finite and above 0.
     */
    public static Trajectory fly(double elevationDegrees, double muzzleSpeedBlocksPerTick,
                                 double launchHeightOffsetBlocks, double gravityPerTick2, double dragPerTick) {
        requireElevation(elevationDegrees);
        // Written as !(x > 0) so that NaN is refused as well.
        if (!(muzzleSpeedBlocksPerTick > 0) || !Double.isFinite(muzzleSpeedBlocksPerTick)) {
            throw new IllegalArgumentException(
                    "muzzle speed must be finite and above 0: " + muzzleSpeedBlocksPerTick);
        }
        // Launch is at the origin, and y is height relative to the launch point, so the target
        // height is an offset from it.
        double theta = Math.toRadians(elevationDegrees);
        State state = new State(0, 0,
                muzzleSpeedBlocksPerTick * Math.cos(theta),
                muzzleSpeedBlocksPerTick * Math.sin(theta));
        List<ArcSample> arc = new ArrayList<>();
        arc.add(new ArcSample(0, 0));
        double apex = 0;
        boolean apexFound = false;

        int tick;
        for (tick = 0; tick < MAX_TICKS; tick++) {
            State next = step(state, 1, gravityPerTick2, dragPerTick);
            // In the step where vertical speed turns, the apex is refined inside the step. Before
            // that, the highest tick-end height stands in.
            if (!apexFound && state.vy() > 0 && next.vy() <= 0) {
                apex = apexHeight(state, gravityPerTick2, dragPerTick);
                apexFound = true;
            } else if (!apexFound) {
                apex = Math.max(apex, next.y());
            }
            // Landing counts only when the shell crosses the height from above. The point inside
            // the tick becomes the range and the last arc sample. flightTicks is fractional, e.g.
            // 41 + 0.37 = 41.37.
            if (state.y() > launchHeightOffsetBlocks && next.y() <= launchHeightOffsetBlocks) {
                double fraction = crossingFraction(state, launchHeightOffsetBlocks, gravityPerTick2, dragPerTick);
                State at = step(state, fraction, gravityPerTick2, dragPerTick);
                arc.add(new ArcSample(at.x(), at.y()));
                return new Trajectory(at.x(), apex, tick + fraction, true, List.copyOf(arc));
            }
            arc.add(new ArcSample(next.x(), next.y()));
            // Checked only while descending, so a target above the launch point does not end the
            // flight while the shell still climbs toward it.
            if (next.vy() < 0 && next.y() < launchHeightOffsetBlocks) {
                break; // Falling below the target height without crossing it from above: it cannot land.
            }
            state = next;
        }
        // When the shell does not land, range is 0 and flightTicks is the tick counter at exit:
        // MAX_TICKS once the window runs out.
        return new Trajectory(0, apex, tick, false, List.copyOf(arc));
    }

    /**
     * The smallest muzzle speed with which a shell at this elevation flies at least the wanted distance.
     *
     * @throws IllegalArgumentException when no speed suffices within {@value #MAX_DOUBLINGS} doublings:
     *         the distance is beyond everything the flight can reach at this elevation.
     */
    public static double speedFor(double elevationDegrees, double distanceBlocks,
                                  double launchHeightOffsetBlocks, double gravityPerTick2, double dragPerTick) {
        // NaN and infinity are refused too.
        if (!(distanceBlocks > 0) || !Double.isFinite(distanceBlocks)) {
            throw new IllegalArgumentException("distance must be finite and above 0: " + distanceBlocks);
        }
        // Doubling from 1 brackets the speed: low stays short of the distance and high reaches it.
        double low = 0;
        double high = 1;
        int doublings = 0;
        // A flight that does not land has range 0, so doubling goes on past it.
        while (fly(elevationDegrees, high, launchHeightOffsetBlocks, gravityPerTick2, dragPerTick).range()
                < distanceBlocks) {
            if (doublings++ >= MAX_DOUBLINGS) {
                throw new IllegalArgumentException("no speed reaches " + distanceBlocks
                        + " blocks at " + elevationDegrees + " degrees");
            }
            low = high;
            high *= 2;
        }
        for (int i = 0; i < SEARCH_STEPS; i++) {
            double mid = (low + high) / 2;
            if (fly(elevationDegrees, mid, launchHeightOffsetBlocks, gravityPerTick2, dragPerTick).range()
                    < distanceBlocks) {
                low = mid;
            } else {
                high = mid;
            }
        }
        // Returns high, not mid, because high always reached the distance on its last test.
        return high;
    }

    /**
     * Where on the ground an impact lies, at this distance from the launch point in this horizontal direction.
     * The direction must not be zero.
     */
    public static GroundPoint landing(Position artillery, double directionDx, double directionDz,
                                      double elevatedDistanceBlocks) {
        // Only the horizontal direction is normalised, and its length does not scale the distance.
        // E.g. (3, 4) over 10 blocks moves 6 along x and 8 along z.
        double length = Math.hypot(directionDx, directionDz);
        if (!(length > 0) || !Double.isFinite(length)) {
            throw new IllegalArgumentException("the direction on the ground must not be zero");
        }
        return new GroundPoint(
                artillery.x() + directionDx / length * elevatedDistanceBlocks,
                artillery.z() + directionDz / length * elevatedDistanceBlocks);
    }

    private static void requireElevation(double elevationDegrees) {
        // Negated comparisons so that NaN is refused.
        if (!(elevationDegrees > 0) || !(elevationDegrees < 90)) {
            throw new IllegalArgumentException(
                    "elevation must be above 0 and below 90 degrees: " + elevationDegrees);
        }
    }

    /**
     * Drag deceleration is drag × speed × velocity, against the motion. Gravity acts on vy only.
     */
    private static State derivative(State s, double gravity, double drag) {
        double speed = Math.hypot(s.vx(), s.vy());
        return new State(s.vx(), s.vy(), -drag * speed * s.vx(), -drag * speed * s.vy() - gravity);
    }

    /**
     * Moves s along d by h ticks. The position parts of d hold velocities.
     */
    private static State advance(State s, State d, double h) {
        return new State(s.x() + h * d.x(), s.y() + h * d.y(), s.vx() + h * d.vx(), s.vy() + h * d.vy());
    }

    /** One fourth-order Runge–Kutta step with step length {@code h} (in ticks). */
    private static State step(State s, double h, double gravity, double drag) {
        State k1 = derivative(s, gravity, drag);
        State k2 = derivative(advance(s, k1, h / 2), gravity, drag);
        State k3 = derivative(advance(s, k2, h / 2), gravity, drag);
        State k4 = derivative(advance(s, k3, h), gravity, drag);
        // Weights 1, 2, 2, 1 over 6.
        double w = h / 6;
        return new State(
                s.x() + w * (k1.x() + 2 * k2.x() + 2 * k3.x() + k4.x()),
                s.y() + w * (k1.y() + 2 * k2.y() + 2 * k3.y() + k4.y()),
                s.vx() + w * (k1.vx() + 2 * k2.vx() + 2 * k3.vx() + k4.vx()),
                s.vy() + w * (k1.vy() + 2 * k2.vy() + 2 * k3.vy() + k4.vy()));
    }

    /**
     * The fraction of a descending step after which the target height is first reached.
     * The target height lies between the positions at the ends of the step, so a bisection brackets it.
     */
    private static double crossingFraction(State s, double heightOffset, double gravity, double drag) {
        // Invariant: at low the shell is still above the height, at high it is at or below it.
        // Returning high yields a point at or below.
        double low = 0;
        double high = 1;
        for (int i = 0; i < REFINE_STEPS; i++) {
            double mid = (low + high) / 2;
            if (step(s, mid, gravity, drag).y() > heightOffset) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return high;
    }

    /**
     * The height at which the vertical speed crosses zero within the step that starts still pointing upward.
     * The vertical speed is zero between the ends of the step, so a bisection brackets it too.
     */
    private static double apexHeight(State s, double gravity, double drag) {
        // At low the shell still rises, at high it no longer does. The height is taken at high.
        double low = 0;
        double high = 1;
        for (int i = 0; i < REFINE_STEPS; i++) {
            double mid = (low + high) / 2;
            if (step(s, mid, gravity, drag).vy() > 0) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return step(s, high, gravity, drag).y();
    }
}

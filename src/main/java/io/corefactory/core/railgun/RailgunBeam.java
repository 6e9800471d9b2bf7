package io.corefactory.core.railgun;

import java.util.ArrayList;
import java.util.List;

/**
 * The server-side model of one railgun bolt, advanced once a server tick and pure (no Bukkit types).
 *
 * <p>After the shot the frontier travels toward the target point at {@link RailgunSettings#helixSpeed} blocks a
 * second, damaging nothing it crosses. It arrives the instant its head comes within
 * {@link RailgunSettings#hitDistanceBlocks} of the target. Once {@link RailgunSettings#spiralDelayTicks} have passed a
 * blue spiral is drawn along the path from where the head was at that moment. {@link #points()} returns the particles:
 * the flame frontier at the head, red strands braided along the whole path, and the blue spiral.</p>
 */
public final class RailgunBeam {

    /**
     * The most path vertices kept; when full, the history is halved (see {@link #decimate}).
     */
    static final int CAPACITY = 256;

    /**
     * The initial arc-length spacing between committed path vertices, blocks.
     */
    static final double VERTEX_SPACING = 0.5;

    /**
     * The blue spiral takes {@code 1 / SPIRAL_SHARE} of the particle budget once it has started; the red strands get
     * the rest.
     */
    static final int SPIRAL_SHARE = 4;

    // Per-shot model constants, copied off the settings so the per-tick path only reads plain fields.
    private final double stepBlocks;
    /** The distance from the head to the target point at which the bolt arrives, blocks. */
    private final double hitDistance;
    private final int strands;
    private final double strandRadius;
    private final double strandTurns;
    private final double spiralRadius;
    private final double spiralTurns;
    private final double sampleSpacing;
    private final double spinTurnsPerSecond;
    private final int budget;
    private final int spiralDelayTicks;

    /**
     * Which part of the bolt a {@link Sample} belongs to - each kind drawn in its own colour.
     */
    public enum Kind {
        /**
         * A point on one of the red strands braided along the path.
         */
        RED_STRAND,
        /**
         * The head of the bolt at the frontier.
         */
        FLAME_FRONTIER,
        /** A point on the blue spiral. */
        BLUE_SPIRAL
    }

    /**
     * One particle the beam wants spawned this tick. {@code (x, y, z)} is where the particle sits; {@code kind} picks
     * its colour.
     *
     * @param kind the part of the bolt the point belongs to
     * @param x    the particle's x
     * @param y    the particle's y
     * @param z    the particle's z
     */
    public record Sample(Kind kind, double x, double y, double z) {
    }

    // The path history, parallel arrays so the path never allocates per tick. Entry 0 is the origin; each later entry
    // is a committed head position together with its arc length along the path.
    private final double[] vertexX = new double[CAPACITY];
    private final double[] vertexY = new double[CAPACITY];
    private final double[] vertexZ = new double[CAPACITY];
    private final double[] vertexArc = new double[CAPACITY];
    private int count;
    /** The arc-length interval between committed points; doubles when the path outgrows the buffer (see {@link #decimate}). */
    private double spacing = VERTEX_SPACING;

    private double headX;
    private double headY;
    private double headZ;
    private double headArc;
    private double dirX;
    private double dirY;
    /**
     * Defaults to +z so that pathAt has a unit tangent even before the head has moved.
     */
    private double dirZ = 1.0;

    private int ticks;
    private boolean arrived;

    /** Whether the blue spiral is being drawn - set once {@link #ticks} reaches {@link #spiralDelayTicks}. */
    private boolean spiralOn;
    /** The arc length at the moment the spiral switched on - the spiral is drawn along the path from here to the head. */
    private double spiralStartArc;

    // Scratch reused every ribbon sample, so building the particle list allocates nothing per point beyond the Sample itself.
    private final double[] pathPoint = new double[6];
    private final double[] offset = new double[3];

    /**
     * Opens a bolt at the given origin. The settings and the power level fix every per-shot constant here.
     *
     * @param settings the railgun settings
     * @param level    the power level this bolt fires at
     * @param x        the origin's x
     * @param y        the origin's y
     * @param z        the origin's z
     */
    public RailgunBeam(RailgunSettings settings, RailgunLevel level, double x, double y, double z) {
        // Speed is given per second and stepped per tick. For example, 40 blocks/s moves 2 blocks
        // a tick.
        stepBlocks = settings.helixSpeed(level) / 20.0;
        hitDistance = settings.hitDistanceBlocks();
        strands = settings.strands();
        strandRadius = settings.strandRadiusBlocks();
        strandTurns = settings.strandTwistTurnsPerBlock();
        spiralRadius = settings.spiralRadiusBlocks();
        spiralTurns = settings.spiralTurnsPerBlock();
        sampleSpacing = settings.sampleSpacingBlocks();
        spinTurnsPerSecond = settings.spinTurnsPerSecond();
        budget = settings.particleBudget();
        spiralDelayTicks = settings.spiralDelayTicks();

        headX = x;
        headY = y;
        headZ = z;
        vertexX[0] = x;
        vertexY[0] = y;
        vertexZ[0] = z;
        vertexArc[0] = 0.0;
        // The origin is vertex 0. Because count starts at 1, commitIfFar and pathAt always have a
        // last vertex to read.
        count = 1;
    }

    /**
     * Advances one server tick: steps the frontier toward the target point by up to {@code stepBlocks}, records a new
     * path vertex once the frontier has carried far enough past the last one, and switches the blue spiral on once the
     * spiral delay has run out. No damage is touched here.
     *
     * @param targetX the target point's x
     * @param targetY the target point's y
     * @param targetZ the target point's z
     * @return {@code true} only on the tick the frontier first comes within the hit distance of the target - the bolt
     *         has arrived and every later call returns {@code false}
     */
    public boolean advance(double targetX, double targetY, double targetZ) {
        // After arrival the model is frozen: no movement, no tick count and no spiral changes.
        if (arrived) {
            return false;
        }

        double dx = targetX - headX;
        double dy = targetY - headY;
        double dz = targetZ - headZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // With the head already on the target nothing moves and the last direction is kept, which
        // avoids a divide by zero.
        if (distance > 0.0) {
            // The step never overshoots, so a head closer than one step lands exactly on the
            // target.
            double move = Math.min(stepBlocks, distance);
            dirX = dx / distance;
            dirY = dy / distance;
            dirZ = dz / distance;
            headX += dirX * move;
            headY += dirY * move;
            headZ += dirZ * move;
            headArc += move;
            commitIfFar();
        }

        // Ticks count even when the head did not move, so the spiral delay and the spin keep
        // running.
        ticks++;
        // The spiral switches on once and records the head's arc at that moment, so it never
        // reaches back to the origin.
        if (!spiralOn && ticks >= spiralDelayTicks) {
            spiralOn = true;
            spiralStartArc = headArc;
        }

        // Arrive the instant the frontier closes the hit distance.
        double rx = targetX - headX;
        double ry = targetY - headY;
        double rz = targetZ - headZ;
        // Arrival is tested after the move, so a bolt can arrive on its first call. A zero hit
        // distance works because the step lands exactly on the target.
        if (Math.sqrt(rx * rx + ry * ry + rz * rz) <= hitDistance) {
            arrived = true;
            return true;
        }
        return false;
    }

    /**
     * Every particle to spawn this tick, within the configured budget. Once the bolt has arrived it returns nothing.
     *
     * @return the particles to draw, empty after arrival
     */
    public List<Sample> points() {
        return points(budget);
    }

    /**
     * Every particle to spawn this tick, within both the configured budget and {@code allowance}. {@code allowance}
     * only ever lowers the count, never raises it past the configured budget.
     *
     * @param allowance the most points to return this tick
     * @return the particles to draw, empty after arrival
     */
    public List<Sample> points(int allowance) {
        List<Sample> out = new ArrayList<>();
        // The allowance can lower the count but never raise it above the configured budget.
        int limit = Math.min(budget, allowance);
        if (arrived || limit <= 0) {
            return out;
        }

        // 1) The frontier - the head of the bolt.
        out.add(new Sample(Kind.FLAME_FRONTIER, headX, headY, headZ));

        // One point is always spent on the frontier.
        int remaining = limit - 1;
        // Reserve the blue share first, then share what is left between the strands.
        int perStrand = (spiralOn ? remaining - remaining / SPIRAL_SHARE : remaining) / strands;
        // At tiny budgets never starve the strands to zero - still draw at least one sample per strand.
        if (perStrand == 0 && remaining >= strands) {
            perStrand = 1;
        }
        // Only spend on blue what the strands did not take - at tiny budgets the spiral yields first.
        int spiralCount = spiralOn ? Math.max(0, Math.min(remaining / SPIRAL_SHARE, remaining - perStrand * strands)) : 0;

        // The spin is driven by the tick count, so the whole braid rotates at spinTurnsPerSecond
        // regardless of how far the head has moved.
        double spin = -RailgunHelix.TWO_PI * spinTurnsPerSecond * ticks / 20.0;

        // 2) The red strands - evenly phase-offset helices along the whole path from the origin to the head.
        if (perStrand > 0) {
            // spacingFor keeps floor(headArc / spacing) + 1 no larger than perStrand, so the k
            // loop emits at most perStrand points per strand.
            double spacing = spacingFor(headArc, perStrand);
            int last = (int) Math.floor(headArc / spacing);
            for (int strand = 0; strand < strands; strand++) {
                // Strands are spread evenly around the path: three strands sit 120 degrees apart.
                double shift = RailgunHelix.TWO_PI * strand / strands + spin;
                for (int k = 0; k <= last; k++) {
                    pointOnStrand(k * spacing, shift, out);
                }
            }
        }

        // 3) The blue spiral - along the path from where it switched on to the head.
        if (spiralCount > 0) {
            double length = headArc - spiralStartArc;
            // Measured from the spiral's start arc rather than the origin, so the spiral covers
            // only the recent path.
            double spacing = spacingFor(length, spiralCount);
            int last = (int) Math.floor(length / spacing);
            for (int k = 0; k <= last; k++) {
                pointOnSpiral(spiralStartArc + k * spacing, spin, out);
            }
        }
        return out;
    }

    /**
     * The arc spacing to lay a {@code length} span across so it yields at most {@code maxSamples} points - the preferred
     * sample spacing, doubled only as often as needed.
     *
     * @param length     the span to cover, blocks
     * @param maxSamples the most points this ribbon may spawn
     * @return the arc spacing, blocks
     */
    private double spacingFor(double length, int maxSamples) {
        double spacing = sampleSpacing;
        // The loop ends once the sample count fits, given a positive sampleSpacing and maxSamples
        // of at least 1. For example, 0.25 spacing over 10 blocks with 10 samples doubles three
        // times to 2.0, giving 6 points.
        while (Math.floor(length / spacing) + 1 > maxSamples) {
            spacing *= 2.0;
        }
        return spacing;
    }

    /**
     * @return whether the bolt has reached its target point
     */
    public boolean arrived() {
        return arrived;
    }

    /** @return the number of ticks the bolt has been advanced */
    public int ticks() {
        return ticks;
    }

    /**
     * @return the frontier x - where the head of the bolt currently is
     */
    public double frontierX() {
        return headX;
    }

    /** @return the frontier y */
    public double frontierY() {
        return headY;
    }

    /** @return the frontier z */
    public double frontierZ() {
        return headZ;
    }

    /** @return the current arc length of the path, in blocks - how far the bolt has flown */
    public double pathLength() {
        return headArc;
    }

    /** @return whether the blue spiral has started */
    public boolean spiralStarted() {
        return spiralOn;
    }

    /** @return the number of kept path vertices (entry 0 is the origin) */
    public int historySize() {
        return count;
    }

    /**
     * Records the frontier as a new path vertex once it has advanced past the last by {@link #spacing}.
     */
    private void commitIfFar() {
        // A vertex is only committed after the head has travelled a full spacing of arc past the
        // last one.
        if (headArc - vertexArc[count - 1] < spacing) {
            return;
        }
        // Decimating before the write keeps index count inside the array.
        if (count == CAPACITY) {
            decimate();
        }
        vertexX[count] = headX;
        vertexY[count] = headY;
        vertexZ[count] = headZ;
        vertexArc[count] = headArc;
        count++;
    }

    /**
     * Compacts the history by half, keeping every other point, and doubles the spacing - so a very long path never
     * overruns the fixed buffer.
     */
    private void decimate() {
        int kept = 0;
        // Even indices are kept, so the origin always survives. At 256 vertices, 128 remain, and
        // vertex 255 is dropped until the head segment covers it.
        for (int i = 0; i < count; i += 2) {
            vertexX[kept] = vertexX[i];
            vertexY[kept] = vertexY[i];
            vertexZ[kept] = vertexZ[i];
            vertexArc[kept] = vertexArc[i];
            kept++;
        }
        count = kept;
        // Doubling matches the new gap between kept vertices, so later commits come at the same
        // coarser pitch.
        spacing *= 2.0;
    }

    /**
     * Emits one red strand point at {@code arc}, its phase shifted by {@code shift}.
     */
    private void pointOnStrand(double arc, double shift, List<Sample> out) {
        // pathAt fills the shared scratch array, and offset reads it straight after. Nothing may
        // call pathAt in between.
        pathAt(arc);
        RailgunHelix.offset(pathPoint[3], pathPoint[4], pathPoint[5],
                RailgunHelix.phase(arc, strandTurns) + shift, strandRadius, offset);
        out.add(new Sample(Kind.RED_STRAND, pathPoint[0] + offset[0], pathPoint[1] + offset[1], pathPoint[2] + offset[2]));
    }

    /**
     * Emits one blue spiral point at arc length {@code arc} at the current {@code spin}.
     */
    private void pointOnSpiral(double arc, double spin, List<Sample> out) {
        pathAt(arc);
        RailgunHelix.offset(pathPoint[3], pathPoint[4], pathPoint[5], RailgunHelix.phase(arc, spiralTurns) + spin,
                spiralRadius, offset);
        out.add(new Sample(Kind.BLUE_SPIRAL, pathPoint[0] + offset[0], pathPoint[1] + offset[1], pathPoint[2] + offset[2]));
    }

    /**
     * Writes the world position and unit travel direction at arc length {@code arc} into {@code pathPoint} ([x,y,z,dx,dy,dz]), interpolating the
     * path vertices - so every ribbon shares the one path.
     */
    private void pathAt(double arc) {
        double sx;
        double sy;
        double sz;
        double ex;
        double ey;
        double ez;
        double s0;
        double s1;
        int last = count - 1;
        // Arcs past the last committed vertex interpolate toward the live head, so every ribbon
        // reaches the frontier.
        if (arc >= vertexArc[last]) {
            sx = vertexX[last];
            sy = vertexY[last];
            sz = vertexZ[last];
            ex = headX;
            ey = headY;
            ez = headZ;
            s0 = vertexArc[last];
            s1 = headArc;
        } else {
            int i = segmentBefore(arc);
            sx = vertexX[i];
            sy = vertexY[i];
            sz = vertexZ[i];
            ex = vertexX[i + 1];
            ey = vertexY[i + 1];
            ez = vertexZ[i + 1];
            s0 = vertexArc[i];
            s1 = vertexArc[i + 1];
        }
        double length = s1 - s0;
        // t is clamped to 0..1, and a zero-length segment pins it to its start.
        double t = length > 0.0 ? Math.max(0.0, Math.min(1.0, (arc - s0) / length)) : 0.0;
        pathPoint[0] = sx + (ex - sx) * t;
        pathPoint[1] = sy + (ey - sy) * t;
        pathPoint[2] = sz + (ez - sz) * t;
        double cx = ex - sx;
        double cy = ey - sy;
        double cz = ez - sz;
        double chord = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // A near-zero chord has no usable direction, so the last travel direction stands in for
        // it.
        if (chord > 1.0e-9) {
            pathPoint[3] = cx / chord;
            pathPoint[4] = cy / chord;
            pathPoint[5] = cz / chord;
        } else {
            pathPoint[3] = dirX;
            pathPoint[4] = dirY;
            pathPoint[5] = dirZ;
        }
    }

    /**
     * Binary-searches the last vertex whose arc length is at or before {@code arc}.
     */
    private int segmentBefore(double arc) {
        int lo = 0;
        // hi stops at count - 2 so that i + 1 is always a real vertex. This branch needs an arc
        // below the last vertex, and arcs here are never negative, so count is at least 2.
        int hi = count - 2;
        while (lo < hi) {
            // Rounding mid up ensures that lo = mid always makes progress when hi is just one
            // above lo.
            int mid = (lo + hi + 1) >>> 1;
            if (vertexArc[mid] <= arc) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }
}

package io.corefactory.core.energy;

import java.util.ArrayList;
import java.util.List;

/**
 * The geometry of a drawn wire and of the pulses that run along it. Points are {x, y, z}.
 */
public final class WirePath {

    /** Pulses on a wire at full flow. */
    private static final int MAX_PULSES = 4;
    /** Pulse speed in blocks per second at no flow, and what full flow adds. */
    private static final double BASE_SPEED = 2.0;
    private static final double FLOW_SPEED = 6.0;

    private WirePath() {
    }

    public static double length(double[] from, double[] to) {
        double dx = to[0] - from[0];
        double dy = to[1] - from[1];
        double dz = to[2] - from[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** None without flow, up to {@link #MAX_PULSES} at full flow. */
    public static int pulseCount(double flow) {
        return flow <= 0 ? 0 : (int) Math.ceil(Math.min(1.0, flow) * MAX_PULSES);
    }

    /** Blocks per second. */
    public static double pulseSpeed(double flow) {
        return BASE_SPEED + FLOW_SPEED * Math.clamp(flow, 0.0, 1.0);
    }

    /** Where pulse {@code index} of {@code count} is along the wire, from 0 (inclusive) to 1. */
    public static double pulseFraction(double seconds, double speed, double length, int index, int count) {
        double travelled = length <= 0 ? 0 : seconds * speed / length;
        double fraction = travelled + (double) index / count;
        return fraction - Math.floor(fraction);
    }

    public static double[] point(double[] from, double[] to, double fraction) {
        return new double[] {
            from[0] + (to[0] - from[0]) * fraction,
            from[1] + (to[1] - from[1]) * fraction,
            from[2] + (to[2] - from[2]) * fraction
        };
    }

    /** The colour 0xRRGGBB moved toward white by {@code amount}, from 0 to 1. */
    public static int brighten(int rgb, double amount) {
        double a = Math.clamp(amount, 0.0, 1.0);
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int c = (rgb >> shift) & 0xFF;
            out |= (int) Math.round(c + (255 - c) * a) << shift;
        }
        return out;
    }

    /** Evenly spaced points from one end to the other, both included, no more than {@code spacing} apart. */
    public static List<double[]> path(double[] from, double[] to, double spacing) {
        int segments = Math.max(1, (int) Math.ceil(length(from, to) / spacing - 1e-9));
        List<double[]> points = new ArrayList<>(segments + 1);
        for (int i = 0; i <= segments; i++) {
            points.add(point(from, to, (double) i / segments));
        }
        return points;
    }

    /** Which wires, nearest first, fit in the particle budget: each is drawn if its cost fits what is left. */
    public static boolean[] fit(int[] costs, int cap) {
        boolean[] drawn = new boolean[costs.length];
        int left = cap;
        for (int i = 0; i < costs.length; i++) {
            if (costs[i] <= left) {
                drawn[i] = true;
                left -= costs[i];
            }
        }
        return drawn;
    }

    /** How strongly power flows, from 0 to 1: the share of the load met, none when nothing is drawn or supplied. */
    public static double flow(double satisfaction, double loadW, double suppliedW) {
        return loadW <= 0 || suppliedW <= 0 ? 0 : Math.clamp(satisfaction, 0.0, 1.0);
    }
}

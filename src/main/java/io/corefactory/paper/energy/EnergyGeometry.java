package io.corefactory.paper.energy;

import io.corefactory.core.energy.OutlineTracer;

import java.util.ArrayList;
import java.util.List;

/** The points at which the energy particles are drawn. */
public final class EnergyGeometry {

    private EnergyGeometry() {
    }

    /** The loops as a line of points spaced gap apart, edge after edge. */
    public static List<double[]> loops(List<List<OutlineTracer.Corner>> loopList, double height,
            double gap) {
        List<double[]> points = new ArrayList<>();
        for (List<OutlineTracer.Corner> loop : loopList) {
            int count = loop.size();
            for (int i = 0; i < count; i++) {
                OutlineTracer.Corner a = loop.get(i);
                // The modulo joins the last corner back to the first, which closes the loop.
                OutlineTracer.Corner b = loop.get((i + 1) % count);
                List<double[]> edge = line(new double[] {a.x(), height, a.z()},
                        new double[] {b.x(), height, b.z()}, gap);
                // The next edge starts at this edge's end corner: skip the last point.
                points.addAll(edge.subList(0, edge.size() - 1));
            }
        }
        return points;
    }

    /** A straight line from a to b, a point every step blocks. */
    public static List<double[]> line(double[] a, double[] b, double step) {
        double x = b[0] - a[0];
        double y = b[1] - a[1];
        double z = b[2] - a[2];
        double length = Math.sqrt(x * x + y * y + z * z);
        // The 1e-9 keeps an exact multiple from being lost to rounding. A 3-block line at step 0.5
        // gives 6 segments and 7 points, with the last one on b. Other lengths stop short of b.
        int segments = (int) Math.floor(length / step + 1e-9);
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= segments; i++) {
            // A zero-length line gives the single point a.
            double t = length == 0 ? 0 : (i * step) / length;
            points.add(new double[] {a[0] + x * t, a[1] + y * t, a[2] + z * t});
        }
        return points;
    }

    /** The points of a horizontal ring around centre. */
    public static List<double[]> ring(double centreX, double centreY, double centreZ, double radius,
            int points) {
        List<double[]> ring = new ArrayList<>(points);
        for (int i = 0; i < points; i++) {
            // The points are evenly spaced, starting on the +x side. There is no repeated point at
            // 2π.
            double angle = 2 * Math.PI * i / points;
            ring.add(new double[] {centreX + radius * Math.cos(angle), centreY,
                    centreZ + radius * Math.sin(angle)});
        }
        return ring;
    }

}

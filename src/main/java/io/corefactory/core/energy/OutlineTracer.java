package io.corefactory.core.energy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Traces the outline of the blocks a set of pylons covers: closed loops of corners on block
 * boundaries (a block x spans x to x + 1), outer edges and holes alike, each corner a turn.
 */
public final class OutlineTracer {

    private OutlineTracer() {
    }

    /** A corner of an outline, on block boundaries. */
    public record Corner(int x, int z) {
    }

    /**
     * The union of the pylons' squares on a compressed grid: cell (i, j) spans {@code xs[i]} to
     * {@code xs[i + 1]} by {@code zs[j]} to {@code zs[j + 1]}.
     */
    public record Cover(int[] xs, int[] zs, boolean[][] inside) {
    }

    public static Cover coverOf(List<Pylon> pylons) {
        TreeSet<Integer> xSet = new TreeSet<>();
        TreeSet<Integer> zSet = new TreeSet<>();
        for (Pylon pylon : pylons) {
            int h = pylon.type().halfSide();
            xSet.addAll(List.of(pylon.pos().x() - h, pylon.pos().x() + h + 1));
            zSet.addAll(List.of(pylon.pos().z() - h, pylon.pos().z() + h + 1));
        }
        int[] xs = xSet.stream().mapToInt(Integer::intValue).toArray();
        int[] zs = zSet.stream().mapToInt(Integer::intValue).toArray();
        boolean[][] inside = new boolean[Math.max(0, xs.length - 1)][Math.max(0, zs.length - 1)];
        for (Pylon pylon : pylons) {
            int h = pylon.type().halfSide();
            int x1 = Arrays.binarySearch(xs, pylon.pos().x() + h + 1);
            int z0 = Arrays.binarySearch(zs, pylon.pos().z() - h);
            int z1 = Arrays.binarySearch(zs, pylon.pos().z() + h + 1);
            for (int i = Arrays.binarySearch(xs, pylon.pos().x() - h); i < x1; i++) {
                Arrays.fill(inside[i], z0, z1, true);
            }
        }
        return new Cover(xs, zs, inside);
    }

    /** The closed loops around the cover; the last corner joins back to the first. */
    public static List<List<Corner>> trace(Cover cover) {
        boolean[][] in = cover.inside();
        // Directed boundary edges between grid vertices, the covered side always on the same hand.
        Map<Long, List<long[]>> out = new TreeMap<>();
        for (int i = 0; i < in.length; i++) {
            for (int j = 0; j < in[i].length; j++) {
                if (!in[i][j]) {
                    continue;
                }
                if (!covered(in, i, j - 1)) edge(out, i, j, i + 1, j);
                if (!covered(in, i + 1, j)) edge(out, i + 1, j, i + 1, j + 1);
                if (!covered(in, i, j + 1)) edge(out, i + 1, j + 1, i, j + 1);
                if (!covered(in, i - 1, j)) edge(out, i, j + 1, i, j);
            }
        }
        List<List<Corner>> loops = new ArrayList<>();
        while (!out.isEmpty()) {
            long start = out.keySet().iterator().next();
            List<long[]> vertices = new ArrayList<>();
            long at = start;
            long[] incoming = null;
            do {
                long[] from = unpack(at);
                long[] to = take(out, at, incoming);
                vertices.add(from);
                incoming = new long[] {to[0] - from[0], to[1] - from[1]};
                at = pack(to[0], to[1]);
            } while (at != start);
            loops.add(corners(vertices, cover));
        }
        return loops;
    }

    private static boolean covered(boolean[][] in, int i, int j) {
        return i >= 0 && i < in.length && j >= 0 && j < in[i].length && in[i][j];
    }

    private static void edge(Map<Long, List<long[]>> out, int i0, int j0, int i1, int j1) {
        out.computeIfAbsent(pack(i0, j0), k -> new ArrayList<>()).add(new long[] {i1, j1});
    }

    /** Takes the edge leaving the vertex; where two leave, the sharper turn, so touching squares make two loops. */
    private static long[] take(Map<Long, List<long[]>> out, long vertex, long[] incoming) {
        List<long[]> edges = out.get(vertex);
        long[] from = unpack(vertex);
        int best = 0;
        for (int k = 1; incoming != null && k < edges.size(); k++) {
            if (turn(incoming, from, edges.get(k)) > turn(incoming, from, edges.get(best))) {
                best = k;
            }
        }
        long[] next = edges.remove(best);
        if (edges.isEmpty()) {
            out.remove(vertex);
        }
        return next;
    }

    private static long turn(long[] incoming, long[] from, long[] to) {
        return incoming[0] * (to[1] - from[1]) - incoming[1] * (to[0] - from[0]);
    }

    /** Keeps only the vertices where the loop changes direction, in block coordinates. */
    private static List<Corner> corners(List<long[]> vertices, Cover cover) {
        List<Corner> corners = new ArrayList<>();
        int n = vertices.size();
        for (int k = 0; k < n; k++) {
            long[] a = vertices.get((k + n - 1) % n);
            long[] b = vertices.get(k);
            long[] c = vertices.get((k + 1) % n);
            if (Long.signum(b[0] - a[0]) != Long.signum(c[0] - b[0]) || Long.signum(b[1] - a[1]) != Long.signum(c[1] - b[1])) {
                corners.add(new Corner(cover.xs()[(int) b[0]], cover.zs()[(int) b[1]]));
            }
        }
        return corners;
    }

    private static long pack(long i, long j) {
        return (i << 32) | j;
    }

    private static long[] unpack(long key) {
        return new long[] {key >> 32, key & 0xFFFFFFFFL};
    }
}

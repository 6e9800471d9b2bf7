package io.corefactory.core.artillery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Which chunks hold an area: the chunks of the square that bounds a disc.
 */
public final class ChunkDisc {

    /**
     * The number of blocks along one side of a chunk.
     */
    static final int CHUNK_BLOCKS = 16;

    private ChunkDisc() {
    }

    /** A chunk, by the coordinate that identifies it in the chunk grid. */
    public record Chunk(int x, int z) {
    }

    /**
     * Every chunk overlapping the square that bounds the disc.
     */
    public static List<Chunk> covering(double cx, double cz, double radius) {
        // Checked first, because casting NaN to int gives 0 and would silently select chunk 0.
        if (!Double.isFinite(cx) || !Double.isFinite(cz)) {
            throw new IllegalArgumentException("the centre must be finite: " + cx + ", " + cz);
        }
        // A radius of 0 yields only the chunk that holds the centre. NaN fails the finiteness
        // check.
        if (radius < 0 || !Double.isFinite(radius)) {
            throw new IllegalArgumentException("radius must be finite and 0 or more: " + radius);
        }
        // The full bounding square is kept, so corner chunks lying wholly outside the disc are
        // included.
        int minX = chunkOf(cx - radius);
        int maxX = chunkOf(cx + radius);
        int minZ = chunkOf(cz - radius);
        int maxZ = chunkOf(cz + radius);

        // For example, centre (8, 8) with radius 20 spans chunks -1 to 1 on each axis: 3 × 3 = 9
        // chunks.
        var chunks = new ArrayList<Chunk>((maxX - minX + 1) * (maxZ - minZ + 1));
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                chunks.add(new Chunk(x, z));
            }
        }
        return List.copyOf(chunks);
    }

    /**
     * The same chunks, nearest the centre first, ties broken by x and then z.
     */
    public static List<Chunk> nearestFirst(double cx, double cz, double radius) {
        var chunks = new ArrayList<>(covering(cx, cz, radius));
        // Ties in distance are broken by x and then z, so the order is deterministic.
        chunks.sort(Comparator
                .comparingDouble((Chunk chunk) -> distanceSquared(chunk, cx, cz))
                .thenComparingInt(Chunk::x)
                .thenComparingInt(Chunk::z));
        return List.copyOf(chunks);
    }

    private static int chunkOf(double block) {
        // Uses floor rather than a cast so that negative blocks land in negative chunks: block -1
        // is in chunk -1, not chunk 0.
        return (int) Math.floor(block / CHUNK_BLOCKS);
    }

    /** Measured to the middle of the chunk. */
    private static double distanceSquared(Chunk chunk, double cx, double cz) {
        // For example, chunk -1 spans blocks -16 to -1, so its midpoint is -8.
        double midX = chunk.x() * CHUNK_BLOCKS + CHUNK_BLOCKS / 2.0;
        double midZ = chunk.z() * CHUNK_BLOCKS + CHUNK_BLOCKS / 2.0;
        double dx = midX - cx;
        double dz = midZ - cz;
        return dx * dx + dz * dz;
    }
}

package io.corefactory.core.water;

import io.corefactory.core.energy.Pos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The source rule: a 6-connected flood over water blocks, capped so it never
 * counts more than it needs. The caller supplies the water probe.
 */
public final class WaterSource {

    private WaterSource() {
    }

    /** Whether the block at a position is water. */
    @FunctionalInterface
    public interface BlockProbe {
        boolean isWater(int x, int y, int z);
    }

    /**
     * Counts water blocks 6-connected from a start position, stopping the
     * moment {@code cap} is reached. A start that is not water counts zero.
     *
     * @param startX the start X
     * @param startY the start Y
     * @param startZ the start Z
     * @param isWater the probe
     * @param cap     the largest count worth reporting; at least 1
     * @return the count, never more than {@code cap}
     * @throws NullPointerException when the probe is missing
     * @throws IllegalArgumentException when {@code cap < 1}
     */
    public static int sourceBlocks(int startX, int startY, int startZ, BlockProbe isWater, int cap) {
        // The cap is what bounds the flood's reach over a large body of water.
        Objects.requireNonNull(isWater, "probe");
        if (cap < 1) {
            throw new IllegalArgumentException("cap must be at least 1, got " + cap);
        }
        if (!isWater.isWater(startX, startY, startZ)) {
            return 0;
        }
        return flood(List.of(new Pos(startX, startY, startZ)), isWater, cap);
    }

    /**
     * Whether the flood from the given position reaches {@code minBlocks}. A
     * position that is not water has no source.
     *
     * @param x         the X
     * @param y         the Y
     * @param z         the Z
     * @param isWater   the probe
     * @param minBlocks the source size needed; also the flood cap
     * @return {@code true} when the source qualifies
     */
    public static boolean hasSource(int x, int y, int z, BlockProbe isWater, int minBlocks) {
        // Using minBlocks as the cap stops the flood as soon as the source qualifies.
        return sourceBlocks(x, y, z, isWater, minBlocks) >= minBlocks;
    }

    /**
     * The source size around a position, probing its own block and every
     * neighbour and flooding from the water found. With no water there, it
     * counts zero.
     *
     * @param x       the X
     * @param y       the Y
     * @param z       the Z
     * @param isWater the probe
     * @param cap     the flood cap; at least 1
     * @return the blocks counted, never more than {@code cap}
     */
    public static int sourceAround(int x, int y, int z, BlockProbe isWater, int cap) {
        Objects.requireNonNull(isWater, "probe");
        if (cap < 1) {
            throw new IllegalArgumentException("cap must be at least 1, got " + cap);
        }
        Pos at = new Pos(x, y, z);
        // Seeds are the block itself and its six neighbours, whichever are water. The flood counts
        // each seed once.
        List<Pos> seeds = new ArrayList<>();
        if (isWater.isWater(x, y, z)) {
            seeds.add(at);
        }
        for (Face face : Face.values()) {
            Pos next = face.step(at);
            if (isWater.isWater(next.x(), next.y(), next.z())) {
                seeds.add(next);
            }
        }
        return seeds.isEmpty() ? 0 : flood(seeds, isWater, cap);
    }

    private static int flood(List<Pos> starts, BlockProbe isWater, int cap) {
        Set<Pos> seen = new HashSet<>();
        Deque<Pos> queue = new ArrayDeque<>();
        int count = 0;
        for (Pos start : starts) {
            if (seen.add(start)) {
                queue.add(start);
                // Seeds count toward the cap, so enough seeds return before any flooding.
                if (++count >= cap) {
                    return count;
                }
            }
        }
        while (!queue.isEmpty()) {
            Pos current = queue.poll();
            for (Face face : Face.values()) {
                Pos next = face.step(current);
                // A position is marked seen before it is probed, so non-water positions are probed
                // at most once per flood. The cap is checked before enqueueing, so the capping
                // block is never expanded.
                if (seen.add(next) && isWater.isWater(next.x(), next.y(), next.z())) {
                    if (++count >= cap) {
                        return count;
                    }
                    queue.add(next);
                }
            }
        }
        return count;
    }
}

package io.corefactory.api;

import java.util.Arrays;

import org.bukkit.block.data.BlockData;

/**
 * A growable batch of block writes, kept as parallel arrays and read back by index. Writes are
 * appended in order; the set is reused as a buffer through {@link #clear()}. Not thread-safe.
 */
public final class BlockChangeSet {

    private int[] xs;
    private int[] ys;
    private int[] zs;
    private BlockData[] data;
    private int size;

    public BlockChangeSet() {
        this(64);
    }

    public BlockChangeSet(int initialCapacity) {
        int capacity = Math.max(1, initialCapacity);
        xs = new int[capacity];
        ys = new int[capacity];
        zs = new int[capacity];
        data = new BlockData[capacity];
    }

    /** Appends one change. */
    public void set(int x, int y, int z, BlockData blockData) {
        if (size == xs.length) {
            int capacity = xs.length * 2;
            xs = Arrays.copyOf(xs, capacity);
            ys = Arrays.copyOf(ys, capacity);
            zs = Arrays.copyOf(zs, capacity);
            data = Arrays.copyOf(data, capacity);
        }
        xs[size] = x;
        ys[size] = y;
        zs[size] = z;
        data[size++] = blockData;
    }

    public int size() {
        return size;
    }

    public int x(int i) {
        return xs[i];
    }

    public int y(int i) {
        return ys[i];
    }

    public int z(int i) {
        return zs[i];
    }

    public BlockData data(int i) {
        return data[i];
    }

    /** Empties the set, keeping its capacity. */
    public void clear() {
        Arrays.fill(data, 0, size, null);
        size = 0;
    }
}

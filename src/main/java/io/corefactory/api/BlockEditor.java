package io.corefactory.api;

import org.bukkit.World;

/**
 * Applies a {@link BlockChangeSet} to a world in batches. Implementations apply up to {@code max}
 * changes starting at {@code from} and return how many were applied.
 */
public interface BlockEditor {

    /**
     * Apply up to {@code max} changes from {@code from}; returns the number applied.
     */
    int apply(World world, BlockChangeSet changes, int from, int max);

    /**
     * Preferred maximum blocks to apply per call.
     */
    default int preferredBatch() {
        return Integer.MAX_VALUE;
    }
}

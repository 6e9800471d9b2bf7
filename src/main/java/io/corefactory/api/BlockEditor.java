package io.corefactory.api;

import org.bukkit.World;

/**
 * Applies a {@link BlockChangeSet} to a world in batches. Implementations apply the changes from
 * index {@code from} up to the exclusive end index {@code to} and return how many were applied.
 */
public interface BlockEditor {

    /**
     * Apply the changes from {@code from} up to the exclusive end index {@code to}; returns the
     * number applied.
     */
    int apply(World world, BlockChangeSet changes, int from, int to);

    /**
     * Preferred maximum blocks to apply per call.
     */
    default int preferredBatch() {
        // With no override there is no cap, so a caller that batches by this value may apply the
        // whole range in one call.
        return Integer.MAX_VALUE;
    }
}

package io.corefactory.api;

/**
 * Streams block changes into a {@link BlockChangeSet} on demand, so a large shape never has to be
 * materialised up front.
 */
@FunctionalInterface
public interface BlockGenerator {

    /**
     * Adds the next block changes to {@code out}.
     *
     * @param out the buffer to fill
     * @param limit the most changes to add in this call
     * @return {@code true} while more changes follow, {@code false} once the shape is complete
     */
    boolean next(BlockChangeSet out, int limit);
}

package io.corefactory.core.engine;

import org.bukkit.block.Block;

/**
 * Lets external claim systems protect their blocks from CoreFactory's carve: asked per
 * block whether it must be kept.
 *
 * <p>{@link #beginTick()} is called at each tick boundary, so an implementation can
 * drop whatever it cached for the previous tick.
 */
public interface ClaimGuard {

    /** Drops answers cached for the previous tick, and any other per-tick state. */
    void beginTick();

    /** Whether the block must survive CoreFactory's blasts. */
    boolean protects(Block block);
}

/*
 * Block explosion event; the exploded block state passed in is dropped, unlike Paper, which
 * returns it from getExplodedBlockState.
 */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Stand-in for Paper's {@code BlockExplodeEvent}: a block (a bed, a respawn anchor) explodes. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private final float yield;

    public BlockExplodeEvent(Block block, BlockState explodedBlockState, List<Block> blocks, float yield) {
        super(block);
        this.blocks = blocks;
        this.yield = yield;
    }

    /** The blocks it destroys; handlers may remove some. */
    public List<Block> blockList() {
        return blocks;
    }

    public float getYield() {
        return yield;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

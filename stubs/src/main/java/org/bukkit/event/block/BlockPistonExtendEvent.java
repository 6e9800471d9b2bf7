/*
 * Piston push event without getLength, which Paper offers as the moved-block count.
 */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

/** Stand-in for Paper's {@code BlockPistonExtendEvent}: a piston pushes blocks out. */
public class BlockPistonExtendEvent extends BlockPistonEvent {
    private final List<Block> blocks;

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block, direction);
        this.blocks = blocks;
    }

    /** The blocks it moves. */
    public List<Block> getBlocks() {
        return blocks;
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

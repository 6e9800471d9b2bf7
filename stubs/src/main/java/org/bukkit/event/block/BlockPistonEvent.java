/*
 * Unlike Paper's, this stub has no isSticky check.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** Stand-in for Paper's {@code BlockPistonEvent}: a piston moves. */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final BlockFace direction;

    public BlockPistonEvent(Block piston, BlockFace direction) {
        super(piston);
        this.direction = direction;
    }

    public BlockFace getDirection() {
        return direction;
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
}

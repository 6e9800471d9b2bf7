/*
 * The changed block data is dropped; Paper exposes it through getChangedType.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Stand-in for Paper's {@code BlockPhysicsEvent}: a block is updated by a change nearby. */
public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
    public BlockPhysicsEvent(Block block, BlockData changed) {
        super(block);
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

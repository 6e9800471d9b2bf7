/*
 * Dispense event with no setItem or setVelocity, so handlers here, unlike in Paper, can only
 * cancel it.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** Stand-in for Paper's {@code BlockDispenseEvent}: a dispenser or dropper lets an item out. */
public class BlockDispenseEvent extends BlockEvent implements Cancellable {
    private final ItemStack item;
    private final Vector velocity;

    public BlockDispenseEvent(Block block, ItemStack dispensed, Vector velocity) {
        super(block);
        this.item = dispensed;
        this.velocity = velocity;
    }

    public ItemStack getItem() {
        return item.clone();
    }

    public Vector getVelocity() {
        return velocity.clone();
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

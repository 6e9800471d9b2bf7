/*
 * Item move event dropping the didSourceInitiate flag, which Paper turns into getInitiator.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code InventoryMoveItemEvent}: a hopper (or the like) moves an item between inventories. */
public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;
    private final Inventory destination;
    private ItemStack item;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination, boolean didSourceInitiate) {
        this.source = source;
        this.item = item;
        this.destination = destination;
    }

    public Inventory getSource() {
        return source;
    }

    /** A copy of the item moving. */
    public ItemStack getItem() {
        return item.clone();
    }

    public void setItem(ItemStack item) {
        this.item = item.clone();
    }

    public Inventory getDestination() {
        return destination;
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

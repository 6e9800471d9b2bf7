package org.bukkit.inventory;

/** Stand-in for Paper's {@code InventoryHolder}: whatever owns an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}

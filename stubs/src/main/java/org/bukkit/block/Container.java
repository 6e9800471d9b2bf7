package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;

/** Stand-in for Bukkit's {@code Container}: a block state holding an inventory. */
public interface Container extends InventoryHolder {
    Location getLocation();

    Material getType();
}

package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.InventoryHolder;

/** Stand-in for Bukkit's {@code DoubleChest}: the holder of two chests' joined inventory. */
public class DoubleChest implements InventoryHolder {
    private final DoubleChestInventory inventory;

    public DoubleChest(DoubleChestInventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public DoubleChestInventory getInventory() { return inventory; }

    public InventoryHolder getLeftSide() { return inventory.getLeftSide().getHolder(); }

    public InventoryHolder getRightSide() { return inventory.getRightSide().getHolder(); }

    /** Halfway between the two chests. */
    public Location getLocation() {
        Location left = ((BlockState) getLeftSide()).getLocation();
        Location right = ((BlockState) getRightSide()).getLocation();
        return left.add(right).multiply(0.5);
    }
}

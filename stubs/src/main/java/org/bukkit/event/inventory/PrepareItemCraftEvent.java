/*
 * Crafting preview event; the isRepair flag is dropped, though Paper returns it from isRepair.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

/** Stand-in for Paper's {@code PrepareItemCraftEvent}: the crafting grid changed and a result is about to show. */
public class PrepareItemCraftEvent extends InventoryEvent {
    private final CraftingInventory matrix;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        super(view);
        this.matrix = what;
    }

    public Recipe getRecipe() {
        return matrix.getRecipe();
    }

    @Override
    public CraftingInventory getInventory() {
        return matrix;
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

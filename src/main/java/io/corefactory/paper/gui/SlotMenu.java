package io.corefactory.paper.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * A menu whose clicks are handed to {@link #slotClick} and whose drags are
 * refused.
 */
public interface SlotMenu extends MenuHolder {

    /** Handles a click on this screen. */
    void slotClick(InventoryClickEvent event, Player player);

    /**
     * Drags are refused across the board.
     */
    default void slotDrag(InventoryDragEvent event, Player player) {
        // Drags are cancelled on every slot, including slots whose clicks a menu accepts, so items
        // cannot be spread into the screen.
        event.setCancelled(true);
    }

    @Override
    default void click(InventoryClickEvent event, Player player) {
        // Routes the MenuHolder click to slotClick. Implementers override slotClick, not this.
        slotClick(event, player);
    }
}

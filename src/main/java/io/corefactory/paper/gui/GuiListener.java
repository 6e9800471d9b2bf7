package io.corefactory.paper.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * Hands clicks and drags in a view whose top inventory is one of this plugin's menus to that menu.
 *
 * <p>A {@link SlotMenu} gets every click of the view, on its own slots and on the player's, and
 * decides itself what may move. Any other {@link MenuHolder} only shows: each click and drag is
 * cancelled, and a click on its own slots or outside the window reaches {@link MenuHolder#click}.
 * Views of other inventories are left alone.
 */
public final class GuiListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof MenuHolder menu) || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (menu instanceof SlotMenu) {
            menu.click(event, player);
            return;
        }
        event.setCancelled(true);
        if (event.getRawSlot() < top.getSize()) {
            menu.click(event, player);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder menu)
                || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (menu instanceof SlotMenu slots) {
            slots.slotDrag(event, player);
        } else {
            event.setCancelled(true);
        }
    }
}

package io.corefactory.paper.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Clicks and drags reach the menu that owns the inventory; other inventories are left alone. */
class GuiListenerTest {

    /** A menu that only shows, and notes the slots clicked. */
    static final class Shown implements MenuHolder {
        /**
         * The menu is the inventory's holder; that holder is what ties a click on this inventory
         * back to this menu.
         */
        final Inventory inventory = new Inventory(this, 9, Component.text("Shown"));
        final List<Integer> clicks = new ArrayList<>();

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        @Override
        public void click(InventoryClickEvent event, Player player) {
            clicks.add(event.getRawSlot());
        }
    }

    /** A menu that decides its own moves; it lets every click through. */
    static final class Slots implements SlotMenu {
        final Inventory inventory = new Inventory(this, 9, Component.text("Slots"));
        final List<Integer> clicks = new ArrayList<>();

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        @Override
        public void slotClick(InventoryClickEvent event, Player player) {
            clicks.add(event.getRawSlot());
        }
    }

    private final Player player = new Player("Alex", UUID.randomUUID());
    private final GuiListener listener = new GuiListener();

    private InventoryView view(Inventory top) {
        return new InventoryView(top, player.getInventory(), player);
    }

    /** Clicks a raw slot of the view, through the listener. */
    private InventoryClickEvent click(Inventory top, int rawSlot) {
        // With a 9-slot top inventory, raw slots 0 to 8 are the menu's and 9 upward fall in the
        // player's own inventory.
        InventoryClickEvent click = new InventoryClickEvent(view(top), rawSlot, ClickType.LEFT,
                InventoryAction.PICKUP_ALL);
        listener.onClick(click);
        return click;
    }

    /** Drags a stone over the top inventory's third slot, through the listener. */
    private InventoryDragEvent drag(Inventory top) {
        // Raw slot 2 lies in the top inventory for both menus, so the drag always touches a menu
        // slot.
        InventoryDragEvent drag = new InventoryDragEvent(view(top), null, new ItemStack(Material.STONE), false,
                Map.of(2, new ItemStack(Material.STONE)));
        listener.onDrag(drag);
        return drag;
    }

    @Test
    void aClickOnAMenuGoesToThatMenuAndMovesNothing() {
        Shown menu = new Shown();
        // Slot 4 is inside the 9-slot top, so it reaches the menu and is cancelled so nothing is
        // picked up.
        InventoryClickEvent onMenu = click(menu.inventory, 4);
        assertEquals(List.of(4), menu.clicks);
        assertTrue(onMenu.isCancelled());

        // A click on the player's own inventory below the menu is not a menu button.
        InventoryClickEvent below = click(menu.inventory, 12);
        assertEquals(List.of(4), menu.clicks);
        // The click below still is cancelled, so nothing moves anywhere while a plain menu is
        // open.
        assertTrue(below.isCancelled());

        assertTrue(drag(menu.inventory).isCancelled());
    }

    @Test
    void aSlotMenuDecidesEveryClickOfItsViewAndRefusesDrags() {
        Slots menu = new Slots();
        // Slot 20 is in the player's inventory, yet a slot menu still hears it and the listener
        // leaves it uncancelled for the menu to decide.
        InventoryClickEvent below = click(menu.inventory, 20);
        assertEquals(List.of(20), menu.clicks);
        assertFalse(below.isCancelled());

        // Drags are refused even for a slot menu, which only decides single clicks.
        assertTrue(drag(menu.inventory).isCancelled());
    }

    @Test
    void aClickOutsideAnyMenuIsLeftAlone() {
        // A null holder makes this an inventory no menu owns, so neither click nor drag is
        // touched.
        Inventory chest = new Inventory(null, 27, Component.text("Chest"));
        InventoryClickEvent event = click(chest, 5);
        assertFalse(event.isCancelled());

        assertFalse(drag(chest).isCancelled());
    }
}

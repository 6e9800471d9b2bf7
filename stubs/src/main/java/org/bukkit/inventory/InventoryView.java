package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

/** Stand-in for Paper's {@code InventoryView}: a top inventory over the player's own, with the cursor. */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Component title() {
        return top.title == null ? Component.empty() : top.title;
    }

    /** The cursor is the player's, as on the server. */
    public ItemStack getCursor() {
        return player != null ? player.getItemOnCursor() : cursor;
    }

    public void setCursor(ItemStack item) {
        this.cursor = item == null || item.isEmpty() ? null : item;
        if (player != null) player.setItemOnCursor(cursor);
    }

    public int countSlots() {
        return top.getSize() + (bottom instanceof PlayerInventory ? 36 : bottom.getSize());
    }

    /** The inventory a raw slot lies in, null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** A raw slot as the index of its own inventory: a player's storage rows come first (9-35), then the hotbar (0-8). */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        if (bottom instanceof PlayerInventory) {
            return slot < 27 ? slot + 9 : slot - 27;
        }
        return slot;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }
}

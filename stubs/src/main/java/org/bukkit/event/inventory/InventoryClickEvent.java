package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code InventoryClickEvent}: a click in an open view; raw slots count the top inventory first, then the player's. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;
    private ItemStack current;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this(view, rawSlot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot;
        this.slot = view.convertSlot(rawSlot);
        this.click = click;
        this.action = action;
        this.hotbarKey = hotbarKey;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot index within the clicked inventory. */
    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The hotbar key (0-8) of a NUMBER_KEY click, else -1. */
    public int getHotbarButton() {
        return hotbarKey;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    /** The item in the clicked slot. */
    public ItemStack getCurrentItem() {
        return rawSlot < 0 ? current : getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        if (rawSlot < 0) {
            current = item;
        } else {
            getView().setItem(rawSlot, item);
        }
    }

    public ItemStack getCursor() {
        return getView().getCursor();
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

/*
 * Player-like entity with a lazily made inventory and crafting view; closing puts the cursor back
 * into the inventory but, unlike the server, loses what does not fit and leaves the crafting grid
 * filled.
 */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for Paper's {@code HumanEntity}: inventory, cursor, open view and game mode. */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private PlayerInventory inventory;
    private Inventory crafting;
    private InventoryView view;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity() {
        this("Human", UUID.randomUUID());
    }

    protected HumanEntity(String name, UUID id) {
        super(id);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        if (inventory == null) inventory = new PlayerInventory(this);
        return inventory;
    }

    /** The open view; the player's own crafting view when nothing else is open. */
    public InventoryView getOpenInventory() {
        if (view == null) {
            if (crafting == null) crafting = new Inventory(this, 5, null);
            view = new InventoryView(crafting, getInventory(), this);
        }
        return view;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top, getInventory(), this);
        return view;
    }

    /** Fires InventoryCloseEvent for an open menu, returns the cursor item, and goes back to the own view. */
    public void closeInventory() {
        InventoryView open = view;
        if (open != null && open.getTopInventory() != crafting) {
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(open));
        }
        if (cursor != null && !cursor.getType().isAir()) {
            getInventory().addItem(cursor);
        }
        cursor = null;
        view = null;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item;
    }

    public GameMode getGameMode() {
        return gameMode;
    }
}

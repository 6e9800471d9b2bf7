package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;

/** Stand-in for Paper's {@code Inventory}: numbered slots of item stacks with a holder. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getMaxStackSize() {
        return 99;
    }

    /** The item in a slot, null when it is empty. */
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.isEmpty() ? null : item;
    }

    /** Stores a copy, as the server does; {@link #getItem} hands out the stored stack itself. */
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** The slots {@link #addItem} fills; a player's armour and off hand are not among them. */
    protected int storageSize() {
        return getSize();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[getSize()];
        for (int i = 0; i < out.length; i++) {
            out[i] = getItem(i);
        }
        return out;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int left = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int i = 0; i < storageSize() && left > 0; i++) {
                    ItemStack there = getItem(i);
                    if (pass == 0 && there != null && there.isSimilar(item) && there.getAmount() < max) {
                        int moved = Math.min(left, max - there.getAmount());
                        there.setAmount(there.getAmount() + moved);
                        left -= moved;
                    } else if (pass == 1 && there == null) {
                        ItemStack placed = item.clone();
                        placed.setAmount(Math.min(left, max));
                        setItem(i, placed);
                        left -= placed.getAmount();
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }

    /** Takes similar items from the first slots on; returns what could not be found, by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int left = item.getAmount();
            for (int i = 0; i < getSize() && left > 0; i++) {
                ItemStack there = getItem(i);
                if (there != null && there.isSimilar(item)) {
                    int taken = Math.min(left, there.getAmount());
                    left -= taken;
                    if (taken == there.getAmount()) {
                        setItem(i, null);
                    } else {
                        there.setAmount(there.getAmount() - taken);
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }

    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    public boolean contains(ItemStack item) {
        return first(item) >= 0;
    }

    public int first(Material material) {
        for (int i = 0; i < getSize(); i++) {
            ItemStack there = getItem(i);
            if (there != null && there.getType() == material) {
                return i;
            }
        }
        return -1;
    }

    /** The first slot holding an equal stack (amount included), or -1. */
    public int first(ItemStack item) {
        for (int i = 0; i < getSize(); i++) {
            if (item.equals(getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        for (int i = 0; i < getSize(); i++) {
            if (getItem(i) != null) {
                return false;
            }
        }
        return true;
    }

    public void clear(int index) {
        setItem(index, null);
    }

    public void clear() {
        for (int i = 0; i < getSize(); i++) {
            setItem(i, null);
        }
    }

    /** The online players whose open view shows this inventory. */
    public List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            InventoryView view = player.getOpenInventory();
            if (view != null && (view.getTopInventory() == this || view.getBottomInventory() == this)) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    /** Where a block's inventory lies; null for other holders. */
    public Location getLocation() {
        InventoryHolder owner = getHolder();
        if (owner instanceof BlockState state) {
            return state.getLocation();
        }
        return owner instanceof DoubleChest chest ? chest.getLocation() : null;
    }

}

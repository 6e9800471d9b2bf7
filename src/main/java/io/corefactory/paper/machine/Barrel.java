package io.corefactory.paper.machine;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The machine's host, read as a plain container: any block that holds items
 * can host a machine.
 */
final class Barrel {

    private final Location site;
    /**
     * The slot count the machine expects; a smaller container is accepted, but reported once.
     */
    private final int required;
    private Inventory live;
    private boolean reported;

    Barrel(Location site, int required) {
        this.site = site;
        this.required = required;
    }

    Location site() {
        return site;
    }

    /**
     * The live inventory, or empty when the chunk is not loaded or the block
     * is not a container.
     */
    Optional<Inventory> inventory() {
        World world = site.getWorld();
        // A block coordinate shifted right by 4 is its chunk coordinate: x = 17 gives 1, x = -1
        // gives -1.
        if (world == null || !world.isChunkLoaded(site.getBlockX() >> 4, site.getBlockZ() >> 4)) {
            // The cache is cleared on unload, so a reload reads the block afresh.
            live = null;
            return Optional.empty();
        }
        // A block that is not a container leaves live null, and it is checked again on every call.
        if (live == null) {
            BlockState state = site.getBlock().getState();
            if (state instanceof Container container) {
                live = container.getInventory();
                reportIfTooSmall();
            }
        }
        return Optional.ofNullable(live);
    }

    /**
     * Drops the cached inventory. Needed after something outside the machine
     * has changed the block's state, since {@link #inventory()} never goes
     * looking again once it holds a reference.
     */
    void forget() {
        live = null;
    }

    /** Drops an item next to the block. */
    void drop(ItemStack item) {
        World world = site.getWorld();
        if (world != null && item != null && !item.getType().isAir()) {
            // Offset by half a block, so the item drops from the block's centre.
            world.dropItemNaturally(site.clone().add(0.5, 0.5, 0.5), item);
        }
    }

    /** Whether the inventory actually has the slot. */
    static boolean has(Inventory inventory, int index) {
        return index >= 0 && index < inventory.getSize();
    }

    static ItemStack itemAt(Inventory inventory, int index) {
        return has(inventory, index) ? inventory.getItem(index) : null;
    }

    static void setItemAt(Inventory inventory, int index, ItemStack item) {
        if (has(inventory, index)) {
            inventory.setItem(index, item);
        }
    }

    private void reportIfTooSmall() {
        if (reported || live.getSize() >= required) {
            return;
        }
        reported = true;
        Bukkit.getLogger().warning(
                "CoreFactory: host too small at " + site.getBlockX() + " " + site.getBlockY()
                        + " " + site.getBlockZ() + ": a container of " + live.getSize()
                        + " slots, but its machine needs " + required + ". The slots it lacks are unused.");
    }
}

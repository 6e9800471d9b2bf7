package io.corefactory.paper.device;

import io.corefactory.core.device.Footprint;
import io.corefactory.core.engine.BlastReach;
import io.corefactory.core.item.ItemFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Where a multi-block device sits and which blocks belong to it. The bottom block is the anchor;
 * the blocks above it are parts of the same device.
 *
 * <p>Generic on the record type so it does not depend on any one device's record.
 */
public final class DevicePart {

    /** Suffix appended to a device's item model for its top block. */
    public static final String TOP_SUFFIX = "_top";

    private DevicePart() {}

    /**
     * The device whose footprint covers the block, when there is one. The block itself is checked
     * as an anchor first, then the block below it.
     */
    public static <T> Optional<T> covering(Location block, Function<Location, Optional<T>> at,
                                           ToIntFunction<T> heightOf) {
        // Only the block itself and the block below are tried as anchors. A block three or more
        // above an anchor is never matched here.
        for (int depth = 0; depth < 2; depth++) {
            Optional<T> device = at.apply(below(block, depth));
            // A device found below counts only if Footprint.covers says its height reaches this
            // depth.
            if (device.isPresent() && Footprint.covers(heightOf.applyAsInt(device.get()), depth)) {
                return device;
            }
        }
        return Optional.empty();
    }

    /** Every block a device occupies, bottom block first. */
    public static List<Location> blocksOf(Location anchor, int height) {
        // Zero height gives an empty list. A negative height throws from the ArrayList
        // constructor.
        List<Location> blocks = new ArrayList<>(height);
        for (int dy = 0; dy < height; dy++) {
            // Whole-block coordinates only: fractions, yaw and pitch of the anchor are dropped.
            blocks.add(new Location(anchor.getWorld(),
                    anchor.getBlockX(), anchor.getBlockY() + dy, anchor.getBlockZ()));
        }
        return blocks;
    }

    /** Whether a point lies within the radius of any block of a device. */
    public static boolean reaches(World world, Location anchor, int height,
                                  double x, double y, double z, double radius) {
        // A device in another world never reaches. A null anchor world also gives false here.
        if (!world.equals(anchor.getWorld())) {
            return false;
        }
        for (Location block : blocksOf(anchor, height)) {
            // Measured from block centres: block (3, 64, -2) is tested at (3.5, 64.5, -1.5).
            if (BlastReach.within(x, y, z,
                    block.getBlockX() + 0.5, block.getBlockY() + 0.5, block.getBlockZ() + 0.5, radius)) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the lower item that shows the device's top-block model. */
    public static ItemStack topItem(ItemStack lower, String componentId) {
        // Cloned so the lower item keeps its own model.
        ItemStack top = lower.clone();
        ItemMeta meta = top.getItemMeta();
        if (meta != null) {
            meta.setItemModel(new org.bukkit.NamespacedKey("corefactory",
                    ItemFactory.displayKey(componentId) + TOP_SUFFIX));
            top.setItemMeta(meta);
        }
        return top;
    }

    private static Location below(Location block, int depth) {
        return new Location(block.getWorld(), block.getBlockX(), block.getBlockY() - depth, block.getBlockZ());
    }
}

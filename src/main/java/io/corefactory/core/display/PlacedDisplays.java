package io.corefactory.core.display;

import io.corefactory.core.item.ItemFactory;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The item displays that draw a custom model over a placed TNT or machine block, scaled a little
 * past the block so the model hides it. Each display is marked with the kind of item it draws, so
 * the sweep of orphaned TNT displays leaves machine displays alone.
 */
public final class PlacedDisplays {

    private static final NamespacedKey MARK = new NamespacedKey(ItemFactory.NAMESPACE, "placed_display");
    private static final ItemFactory ITEMS = new ItemFactory();

    private float scale;

    public PlacedDisplays(float scale) {
        this.scale = scale;
    }

    /** Takes a new scale for the displays spawned from now on. */
    public void reconfigure(float scale) {
        this.scale = scale;
    }

    /** Spawns the display centred on the block whose corner is {@code block}; returns its id. */
    public UUID spawn(Location block, ItemStack item) {
        float s = scale;
        String kind = ITEMS.tntId(item).isPresent() ? ItemFactory.TNT : ItemFactory.MACHINE;
        ItemDisplay display = block.getWorld().spawn(block.clone().add(0.5, 0.5, 0.5), ItemDisplay.class, entity -> {
            entity.setItemStack(item);
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            entity.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                    new Vector3f(s, s, s), new Quaternionf()));
            entity.setPersistent(true);
            entity.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, kind);
        });
        return display.getUniqueId();
    }

    /** Removes the display, if there is one by that id. */
    public void remove(UUID displayId) {
        Entity entity = displayId == null ? null : Bukkit.getEntity(displayId);
        if (entity != null) {
            entity.remove();
        }
    }

    /** Removes the TNT displays in loaded chunks that are not in {@code owned}; returns how many. */
    public int sweepOrphans(Collection<UUID> owned) {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (Entity entity : chunk.getEntities()) {
                    if (entity instanceof ItemDisplay
                            && ItemFactory.TNT.equals(entity.getPersistentDataContainer().get(MARK, PersistentDataType.STRING))
                            && !owned.contains(entity.getUniqueId())) {
                        entity.remove();
                        removed++;
                    }
                }
            }
        }
        return removed;
    }
}

package io.corefactory.paper.logistics;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.logistics.BeltShape;
import io.corefactory.core.logistics.Dir;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.LogisticsLevel;
import io.corefactory.core.logistics.PortItems;
import io.corefactory.paper.hologram.Hologram;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.machine.ItemRefs;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spawns, updates and removes the entities of logistics devices: their displays, their
 * interactions, their holograms and the items shown travelling on belts.
 */
final class LogisticsEntities {

    /** Marks an entity as a logistics device's, tagged with its device id. */
    static final NamespacedKey DEVICE_MARK = new NamespacedKey("corefactory", "logistics_device");

    /** Marks a display as a transient item model, swept up when its chunk is checked. */
    static final NamespacedKey ITEM_MARK = new NamespacedKey("corefactory", "logistics_item");

    /** The scale of an item model shown on a belt. */
    static final float ITEM_SCALE = 0.3F;

    /** How far an item model sits below the block centre. */
    static final double ITEM_HEIGHT = -0.3;

    private final CoreFactoryCore core;
    private final HologramService holograms;
    private final ItemRefs refs;

    LogisticsEntities(CoreFactoryCore core, HologramService holograms, ItemRefs refs) {
        this.core = core;
        this.holograms = holograms;
        this.refs = refs;
    }

    // --- Items to show ---

    /** The item a belt of this tier and shape is shown by. */
    Optional<ItemStack> beltItem(LogisticsLevel level, BeltShape shape) {
        // A tier with no component definition yields empty, and nothing is shown.
        String componentId = LogisticsIds.componentId(LogisticsIds.Kind.BELT, level);
        ComponentDefinition definition = core.componentDefinitions().get(componentId);
        if (definition == null) {
            return Optional.empty();
        }
        // A plain stack of the component's material, whose item model is swapped for the belt
        // shape's so corners look different from straights.
        ItemStack item = new ItemStack(definition.material(), 1);
        ItemMeta meta = item.getItemMeta();
        // Air has no item meta, so a definition using air yields empty.
        if (meta == null) {
            return Optional.empty();
        }
        meta.setItemModel(
                new NamespacedKey("corefactory", BeltPath.modelKeyOf(componentId, shape)));
        item.setItemMeta(meta);
        return Optional.of(item);
    }

    /** The machine item of a device of this kind and tier. */
    Optional<ItemStack> machineItem(LogisticsLevel level, LogisticsIds.Kind kind) {
        String componentId = LogisticsIds.componentId(kind, level);
        ComponentDefinition definition = core.componentDefinitions().get(componentId);
        return definition == null ? Optional.empty() : Optional.of(core.items().machine(definition));
    }

    /** The component item a device of this kind and tier is placed from. */
    Optional<ItemStack> deviceItem(LogisticsIds.Kind kind, LogisticsLevel level) {
        String componentId = LogisticsIds.componentId(kind, level);
        ComponentDefinition definition = core.componentDefinitions().get(componentId);
        return definition == null
                ? Optional.empty()
                : Optional.of(core.items().component(definition, 1));
    }

    /** The item a travelling item is shown as. */
    Optional<ItemStack> stackOf(Item item) {
        // A null from refs becomes empty rather than failing.
        return Optional.ofNullable(refs.create(PortItems.refOf(item), 1));
    }

    // --- Transforms ---

    /**
     * A belt piece's display transform.
     *
     * <p>A straight runs with its output; a corner is oriented by its input too.
     */
    static Transformation beltTransform(Dir flow, BeltShape shape, Dir input) {
        // A corner's yaw comes only from its input and shape, so the flow plays no part for
        // corners.
        double yaw = shape == BeltShape.STRAIGHT
                ? Orientation.beltYaw(flow)
                : Orientation.cornerYaw(shape, input);
        // Only the left rotation turns the model; the translation stays zero and the scale stays
        // one.
        return new Transformation(
                new Vector3f(0f, 0f, 0f), turn(yaw), new Vector3f(1f, 1f, 1f), new Quaternionf());
    }

    /** A duplex display's transform, turned to its flow. */
    static Transformation duplexTransform(Dir flow) {
        return new Transformation(
                new Vector3f(0f, 0f, 0f),
                turn(Orientation.northYaw(flow)),
                new Vector3f(1f, 1f, 1f),
                new Quaternionf());
    }

    /** The item one half of a duplex of this tier is shown by. */
    Optional<ItemStack> duplexItem(LogisticsLevel level, boolean second) {
        String componentId = LogisticsIds.componentId(LogisticsIds.Kind.DUPLEX, level);
        ComponentDefinition definition = core.componentDefinitions().get(componentId);
        if (definition == null) {
            return Optional.empty();
        }
        ItemStack item = new ItemStack(definition.material(), 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }
        meta.setItemModel(
                new NamespacedKey("corefactory", BeltPath.duplexModelKeyOf(componentId, second)));
        item.setItemMeta(meta);
        return Optional.of(item);
    }

    /** A machine's display transform, turned to its north side and scaled. */
    static Transformation machineTransform(Dir northSide, float scale) {
        return new Transformation(
                new Vector3f(0f, 0f, 0f),
                turn(Orientation.northYaw(northSide)),
                new Vector3f(scale, scale, scale),
                new Quaternionf());
    }

    /** An item model's transform at this horizontal offset from the block centre. */
    static Transformation itemTransform(double[] offset) {
        // offset[0] is x and offset[1] is z, and the height is fixed. For example, {0.25, 0} gives
        // (0.25, -0.3, 0) from the spawn point at the block centre.
        return new Transformation(
                new Vector3f((float) offset[0], (float) ITEM_HEIGHT, (float) offset[1]),
                new Quaternionf(),
                new Vector3f(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE),
                new Quaternionf());
    }

    // --- Spawning ---

    /** Spawns a device's persistent display at the block centre and tags it. */
    UUID spawnDevice(
            Location block, ItemStack item, Transformation transform, String deviceId) {
        World world = block.getWorld();
        // The setup runs before the entity joins the world, so it is never seen untagged or
        // untransformed.
        ItemDisplay display = world.spawn(
                block.clone().add(0.5, 0.5, 0.5),
                ItemDisplay.class,
                entity -> {
                    entity.setItemStack(item);
                    entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                    entity.setTransformation(transform);
                    // Persistent so that it is saved with the chunk. sweep removes any saved
                    // copies that no device claims.
                    entity.setPersistent(true);
                    entity.getPersistentDataContainer()
                            .set(DEVICE_MARK, PersistentDataType.STRING, deviceId);
                });
        return display.getUniqueId();
    }

    /** Spawns a device's persistent one-block clickable interaction and tags it. */
    UUID spawnInteraction(Location block, String deviceId) {
        // Placed at the centre of the block's floor, because the interaction box grows upward from
        // its position. A 1 by 1 box covers the whole block.
        Interaction interaction = block.getWorld().spawn(
                block.clone().add(0.5, 0.0, 0.5),
                Interaction.class,
                entity -> {
                    entity.setInteractionWidth(1f);
                    entity.setInteractionHeight(1f);
                    entity.setResponsive(true);
                    entity.setPersistent(true);
                    entity.getPersistentDataContainer()
                            .set(DEVICE_MARK, PersistentDataType.STRING, deviceId);
                });
        return interaction.getUniqueId();
    }

    /** Shows one item on a belt, as a non-persistent display. */
    UUID spawnItem(Location block, ItemStack item, double[] offset) {
        ItemDisplay display = block.getWorld().spawn(
                block.clone().add(0.5, 0.5, 0.5),
                ItemDisplay.class,
                entity -> {
                    entity.setItemStack(item);
                    entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                    entity.setTransformation(itemTransform(offset));
                    // Each move is interpolated over a single tick.
                    entity.setInterpolationDelay(0);
                    entity.setInterpolationDuration(1);
                    // The teleport duration smooths position changes in the same way.
                    entity.setTeleportDuration(1);
                    // Not saved with the chunk. The mark lets sweep find any that are still
                    // standing but that no belt shows.
                    entity.setPersistent(false);
                    entity.getPersistentDataContainer()
                            .set(ITEM_MARK, PersistentDataType.BYTE, (byte) 1);
                });
        return display.getUniqueId();
    }

    /** Moves a travelling item to a new offset; false if its display is gone. */
    boolean moveItem(UUID display, double[] offset) {
        // Null for an unknown or unloaded id. false tells the caller this item is no longer shown.
        Entity entity = Bukkit.getEntity(display);
        if (!(entity instanceof ItemDisplay item)) {
            return false;
        }
        item.setTransformation(itemTransform(offset));
        return true;
    }

    /** Points a display at a new item and transform, tolerating one that has gone missing. */
    void refresh(UUID display, ItemStack item, Transformation transform) {
        // A null id is accepted and ignored, like a missing entity.
        Entity entity = display == null ? null : Bukkit.getEntity(display);
        if (!(entity instanceof ItemDisplay shown)) {
            return;
        }
        shown.setItemStack(item);
        shown.setTransformation(transform);
    }

    /** Creates a hologram above the block, or nothing when holograms are disabled. */
    Optional<Hologram> hologram(Location block, List<String> lines) {
        // With holograms off, nothing is created and the result is empty.
        return holograms.enabled()
                ? holograms.create(HologramService.spotAbove(block, 1), lines)
                : Optional.empty();
    }

    // --- Removal ---

    /** Removes one entity by id, tolerating it being gone already. */
    static void remove(UUID id) {
        if (id == null) {
            return;
        }
        Entity entity = Bukkit.getEntity(id);
        if (entity != null) {
            entity.remove();
        }
    }

    /** Removes everything a device put into the world. */
    void destroy(LogisticsDevice device) {
        // remove ignores null ids, so destroying a device twice, or one that was never spawned,
        // removes nothing more.
        remove(device.display());
        remove(device.secondDisplay());
        remove(device.interaction());
        // Clearing the ids means a second destroy finds nothing to remove.
        device.setDisplay(null);
        device.setSecondDisplay(null);
        device.setInteraction(null);
        release(device);
    }

    /** Removes a device's hologram, if it has one. */
    void release(LogisticsDevice device) {
        if (device.hologram() != null) {
            // Clearing the reference means a second release does nothing.
            holograms.remove(device.hologram());
            device.setHologram(null);
        }
    }

    // --- Chunk reconciliation ---

    /**
     * Removes the marked device entities and item displays in a chunk that are not claimed.
     *
     * @param claimed device entities that are still in use
     * @param shown the travelling item displays still in use
     */
    void sweep(Chunk chunk, Set<UUID> claimed, Set<UUID> shown) {
        // Entities with neither mark are left alone.
        for (Entity entity : chunk.getEntities()) {
            // Device marks are checked first, so an entity with both marks is judged by claimed
            // alone.
            if (entity.getPersistentDataContainer().has(DEVICE_MARK, PersistentDataType.STRING)) {
                // Unclaimed device entities go, such as saved displays of devices that no longer
                // exist.
                if (!claimed.contains(entity.getUniqueId())) {
                    entity.remove();
                }
            } else if (entity.getPersistentDataContainer().has(ITEM_MARK, PersistentDataType.BYTE)
                    && !shown.contains(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    private static Quaternionf turn(double yawDegrees) {
        // rotationY takes radians and replaces any earlier rotation, so 90 degrees becomes about
        // 1.571.
        return new Quaternionf().rotationY((float) Math.toRadians(yawDegrees));
    }
}

package io.corefactory.paper.oil;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.item.ItemFactory;
import io.corefactory.core.oil.OilModels;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.WaterOrientation;
import io.corefactory.paper.water.WaterEntities;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;

/** The entities the tubes show the world: model displays, junction arms and the interactions that take clicks.
 * Every entity is marked with the id of its device. */
final class OilEntities {
    /**
     * Entities are not saved with the world, and this mark is how sweep and deviceOf find them by
     * device id.
     */
    static final NamespacedKey DEVICE_MARK = new NamespacedKey("corefactory", "oil_device");

    private final CoreFactoryCore core;

    OilEntities(CoreFactoryCore core) {
        this.core = core;
    }

    /** The placeable item of a part; empty when its definition is unknown. */
    Optional<ItemStack> itemOf(OilPart part) {
        ComponentDefinition definition = core.componentDefinitions().get(part.componentId());
        if (definition == null) return Optional.empty();
        // This builds the component item, while modelItem builds the machine item.
        return Optional.of(core.items().component(definition, 1));
    }

    /** The model a device is drawn with, chosen by its part and shape. */
    static String modelId(OilDevice device) {
        return switch (device.part()) {
            case PIPE -> OilModels.pipe(device.shown());
            case TEE -> OilModels.tee(device.face(), device.output());
            case CROSS -> OilModels.cross(device.face(), device.output());
        };
    }

    /** The stack a device's display shows — its part's item with that part's current model. */
    Optional<ItemStack> displayItem(OilDevice device) {
        return modelItem(device, ItemFactory.displayKey(modelId(device)));
    }

    /** Spawn a device's display, arms and interaction at its block. */
    void spawn(OilDevice device, Location block) {
        // If the part's definition is unknown, no display is spawned and the display id stays as
        // it was.
        displayItem(device).ifPresent(item -> device.setDisplay(spawnDisplay(block, item, device.id())));
        syncArms(device, block);
        // The interaction is spawned even when no display could be.
        device.setInteraction(spawnInteraction(block, device.id()));
    }

    /** Bring a pipe's arms in line with the faces it shows.
     * Only a junction pipe draws them. */
    void syncArms(OilDevice device, Location block) {
        boolean junction = device.part() == OilPart.PIPE
                && WaterOrientation.pipe(device.shown()).shape() == WaterOrientation.PipeShape.JUNCTION;
        Set<Face> wanted = junction ? device.shown() : Set.of();
        // An unchanged face set spawns nothing; any difference removes every arm and spawns them
        // again.
        if (device.arms().keySet().equals(wanted)) return;
        removeArms(device);
        for (Face face : wanted)
            modelItem(device, ItemFactory.displayKey(OilModels.arm(face)))
                    .ifPresent(item -> device.arms().put(face, spawnDisplay(block, item, device.id())));
    }

    /** Update a device's arms and displayed model to its current shape.
     * A display that no longer exists is not respawned. */
    void refresh(OilDevice device, Location block) {
        syncArms(device, block);
        // A missing display id or a vanished entity leaves nothing to update.
        Entity entity = device.display() == null ? null : Bukkit.getEntity(device.display());
        if (entity instanceof ItemDisplay shown) {
            displayItem(device).ifPresent(shown::setItemStack);
            // The turn is applied again along with the new model.
            shown.setTransformation(turn());
        }
    }

    /** Take a device's entities out; the caller owns the block and the state. */
    void release(OilDevice device) {
        remove(device.display());
        removeArms(device);
        remove(device.interaction());
        // The ids are cleared so a later release does not look up removed entities.
        device.setDisplay(null);
        device.setInteraction(null);
    }

    /** Remove every marked device entity in a chunk. */
    static void sweep(Chunk chunk) {
        for (Entity entity : chunk.getEntities())
            if (entity.getPersistentDataContainer().has(DEVICE_MARK, PersistentDataType.STRING)) entity.remove();
    }

    /** The id of the device a marked entity belongs to. */
    static Optional<String> deviceOf(Entity entity) {
        return Optional.ofNullable(entity.getPersistentDataContainer().get(DEVICE_MARK, PersistentDataType.STRING));
    }

    /** Whether an entity still exists and is valid. */
    static boolean alive(UUID entity) {
        // A null id counts as not alive.
        Entity found = entity == null ? null : Bukkit.getEntity(entity);
        return found != null && found.isValid();
    }

    private static Transformation turn() {
        return WaterEntities.halfTurn();
    }

    private java.util.Optional<ItemStack> modelItem(OilDevice device, String modelKey) {
        ComponentDefinition definition = core.componentDefinitions().get(device.part().componentId());
        if (definition == null) return java.util.Optional.empty();
        ItemStack item = core.items().machine(definition);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The model key is placed under the corefactory namespace.
            meta.setItemModel(new NamespacedKey("corefactory", modelKey));
            item.setItemMeta(meta);
        }
        return java.util.Optional.of(item);
    }

    private static void removeArms(OilDevice device) {
        for (UUID arm : device.arms().values()) remove(arm);
        device.arms().clear();
    }

    private static UUID spawnDisplay(Location block, ItemStack item, String deviceId) {
        // The display is placed at the centre of the block.
        ItemDisplay display = block.getWorld().spawn(block.clone().add(0.5, 0.5, 0.5), ItemDisplay.class, entity -> {
            entity.setItemStack(item);
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            entity.setTransformation(turn());
            // Not saved with the world.
            entity.setPersistent(false);
            // The mark lets sweep and deviceOf find this entity.
            entity.getPersistentDataContainer().set(DEVICE_MARK, PersistentDataType.STRING, deviceId);
        });
        return display.getUniqueId();
    }

    private static UUID spawnInteraction(Location block, String deviceId) {
        // A one-block interaction that receives clicks on the device.
        Interaction interaction = block.getWorld().spawn(block.clone().add(0.5, 0, 0.5), Interaction.class, entity -> {
            entity.setInteractionWidth(1f);
            entity.setInteractionHeight(1f);
            entity.setResponsive(true);
            // Because it is not persistent, it is gone after a chunk unload and has to be spawned
            // again.
            entity.setPersistent(false);
            entity.getPersistentDataContainer().set(DEVICE_MARK, PersistentDataType.STRING, deviceId);
        });
        return interaction.getUniqueId();
    }

    private static void remove(UUID id) {
        if (id == null) return;
        Entity entity = Bukkit.getEntity(id);
        // An id whose entity no longer exists is skipped.
        if (entity != null) entity.remove();
    }
}

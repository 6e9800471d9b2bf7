package io.corefactory.paper.water;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.item.ItemFactory;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.PumpLevels;
import io.corefactory.core.water.WaterModels;
import io.corefactory.core.water.WaterOrientation;
import io.corefactory.core.water.WaterPart;
import io.corefactory.paper.hologram.Hologram;
import io.corefactory.paper.hologram.HologramService;

import java.util.List;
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
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Bukkit side of the water parts: turning a {@link WaterPart} into its item, building its display
 * entities (the part model, the pump top, the junction arms) and its click hitbox, and sweeping the
 * tagged entities out of a chunk. The spawned entities are not persistent.
 *
 * <p>Every entity carries a {@code corefactory:water_device} tag naming its device, so strays can be
 * found by id. The pump's tier lives in the item's PDC ({@link #LEVEL}).
 */
public final class WaterEntities {

    /** Tags every water entity with its device id. */
    static final NamespacedKey DEVICE_MARK = new NamespacedKey("corefactory", "water_device");

    /** A pump item's tier. */
    static final NamespacedKey LEVEL = new NamespacedKey("corefactory", "water_level");

    /** The click hitbox's height for a pump with a raised top. */
    private static final float TALL_INTERACTION = 2F;

    private final CoreFactoryCore core;
    private final HologramService holograms;

    WaterEntities(final CoreFactoryCore core, final HologramService holograms) {
        this.core = core;
        this.holograms = holograms;
    }

    /**
     * The item for {@code part} - and, for a pump above tier one, its {@code level} in the
     * {@link #LEVEL} PDC - or empty when the part's id never registered.
     */
    Optional<ItemStack> itemOf(final WaterPart part, final int level) {
        final ComponentDefinition def = core.componentDefinitions().get(part.componentId());
        if (def == null) {
            return Optional.empty();
        }
        final ItemStack item = core.items().component(def, 1);
        // Tier 1 is left untagged on purpose: levelOf reads a missing tag as 1, so the round trip
        // still holds.
        if (part == WaterPart.PUMP && level > 1) {
            final ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().set(LEVEL, PersistentDataType.INTEGER, level);
                item.setItemMeta(meta);
            }
        }
        return Optional.of(item);
    }

    /** A pump item's tier from its {@link #LEVEL} PDC, clamped to 1..5; {@code 1} otherwise. */
    static int levelOf(final ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return 1;
        }
        final ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return 1;
        }
        final Integer level = meta.getPersistentDataContainer().get(LEVEL, PersistentDataType.INTEGER);
        // A stored value outside the range is clamped rather than rejected, e.g. 0 reads as 1.
        return level == null ? 1 : Math.max(1, Math.min(level, PumpLevels.MAX_LEVEL));
    }

    /** The display's model key. */
    static String modelKey(final WaterDevice device) {
        return ItemFactory.displayKey(modelId(device));
    }

    /** The device's model id. */
    static String modelId(final WaterDevice device) {
        // The switch has no default, so a new WaterPart constant fails to compile until it gets a
        // model here.
        return switch (device.part()) {
            case PIPE -> pipeModelId(device.shown());
            case PUMP -> WaterModels.pump(device.level(), device.face());
            case TEE -> WaterModels.tee(device.face(), device.output());
            case CROSS -> WaterModels.cross(device.face(), device.output());
        };
    }

    /** The pipe model for a connection set (see {@link WaterModels}). */
    static String pipeModelId(final Set<Face> connections) {
        return WaterModels.pipe(connections);
    }

    /** The pump top display's model key. */
    static String topModelKey(final WaterDevice device) {
        return ItemFactory.displayKey(WaterModels.pumpTop(device.level(), device.face()));
    }

    /** The display's transform: the model turned half a turn about {@code Y}. */
    static Transformation transformOf(final WaterDevice device) {
        // The device is not consulted. Every part's display gets the same half turn, and the model
        // id alone carries the orientation.
        return halfTurn();
    }

    /** A half turn about {@code Y} - {@link #transformOf}'s turn. */
    public static Transformation halfTurn() {
        return new Transformation(new Vector3f(0, 0, 0), new Quaternionf().rotationY((float) Math.PI),
                new Vector3f(1, 1, 1), new Quaternionf());
    }

    /** The device's part model as a carrier, or empty when the part's id never registered. */
    Optional<ItemStack> displayItem(final WaterDevice device) {
        return modelItem(device, modelKey(device));
    }

    /** The pump's top as a carrier, or empty when the part's id never registered. */
    Optional<ItemStack> topItem(final WaterDevice device) {
        return modelItem(device, topModelKey(device));
    }

    /**
     * Spawns the device's display, a tall pump's top display, the arms and the click hitbox over
     * {@code block}, recording the handles on the device. A display is skipped when the part's model
     * item is unregistered.
     */
    void spawn(final WaterDevice device, final Location block) {
        displayItem(device).ifPresent(item ->
                device.setDisplay(spawnDisplay(block, item, transformOf(device), device.id())));
        // The top display goes one block up, only for pump tiers taller than one block.
        if (device.part() == WaterPart.PUMP && PumpLevels.height(device.level()) > 1) {
            final Location top = block.clone().add(0, 1, 0);
            topItem(device).ifPresent(item ->
                    device.setTopDisplay(spawnDisplay(top, item, transformOf(device), device.id())));
        }
        syncArms(device, block);
        // The hitbox is spawned last and sized to match, covering the top display when there is
        // one.
        device.setInteraction(spawnInteraction(block, device.id(), interactionHeight(device)));
    }

    /**
     * Brings the junction arms in line with {@code device.shown()}: arms exist only on a pipe junction,
     * one display per shown face. A no-op when the arms already match; otherwise the old arms are
     * removed and the wanted ones spawned.
     */
    void syncArms(final WaterDevice device, final Location block) {
        final boolean junction = device.part() == WaterPart.PIPE
                && WaterOrientation.pipe(device.shown()).shape() == WaterOrientation.PipeShape.JUNCTION;
        final Set<Face> wanted = junction ? device.shown() : Set.<Face>of();
        // Equal face sets skip the despawn and respawn, so a refresh with no topology change
        // spawns nothing.
        if (device.arms().keySet().equals(wanted)) {
            return;
        }
        // Old arms are killed before new ones spawn, so a face never has two arm displays.
        removeArms(device);
        if (wanted.isEmpty()) {
            return;
        }
        for (final Face arm : wanted) {
            // A face whose arm model is unregistered gets no entry, so the arms map can end up
            // smaller than wanted.
            modelItem(device, ItemFactory.displayKey(WaterModels.arm(arm))).ifPresent(item ->
                    device.arms().put(arm, spawnDisplay(block, item, halfTurn(), device.id())));
        }
    }

    /** Repaints the device's displays and brings its arms in line with its shape. */
    void refresh(final WaterDevice device, final Location block) {
        syncArms(device, block);
        // Bukkit.getEntity gives null for a removed or unloaded entity, and the instanceof check
        // then skips the repaint.
        if (device.display() != null && Bukkit.getEntity(device.display()) instanceof ItemDisplay shown) {
            displayItem(device).ifPresent(shown::setItemStack);
            shown.setTransformation(transformOf(device));
        }
        // The pump's top is a second display on the device and is repainted too.
        if (device.topDisplay() != null && Bukkit.getEntity(device.topDisplay()) instanceof ItemDisplay top) {
            topItem(device).ifPresent(top::setItemStack);
            top.setTransformation(transformOf(device));
        }
    }

    /** Kills the device's spawned displays and hitbox and clears the handles. */
    void release(final WaterDevice device) {
        // release leaves the hologram alone; only entity handles are cleared.
        remove(device.display());
        remove(device.topDisplay());
        removeArms(device);
        remove(device.interaction());
        device.setDisplay(null);
        device.setTopDisplay(null);
        device.setInteraction(null);
    }

    /** A hologram above a device's block. */
    Optional<Hologram> hologram(final Location block, final int height, final List<String> lines) {
        return holograms.create(HologramService.spotAbove(block, height), lines);
    }

    /** Kills every tagged display and hitbox in {@code chunk}. */
    static void sweep(final Chunk chunk) {
        for (final Entity entity : chunk.getEntities()) {
            // Any tagged entity is killed, whether or not its device is still known, which clears
            // strays no map refers to.
            if (entity.getPersistentDataContainer().has(DEVICE_MARK, PersistentDataType.STRING)) {
                entity.remove();
            }
        }
    }

    /** The device id an entity's tag names, or empty when it is not ours. */
    static Optional<String> deviceOf(final Entity entity) {
        return Optional.ofNullable(
                entity.getPersistentDataContainer().get(DEVICE_MARK, PersistentDataType.STRING));
    }

    /** Whether a spawned entity id still names a live entity; null never does. */
    static boolean alive(final UUID entity) {
        final Entity found = entity == null ? null : Bukkit.getEntity(entity);
        // isValid also rules out an entity that has been removed but is still looked up.
        return found != null && found.isValid();
    }

    /** The hitbox height: two blocks for a pump with a raised top, one otherwise. */
    static float interactionHeight(final WaterDevice device) {
        return device.part() == WaterPart.PUMP && PumpLevels.height(device.level()) > 1
                ? TALL_INTERACTION : 1F;
    }

    /** An item carrying the given model key, empty when the part is unregistered. */
    private Optional<ItemStack> modelItem(final WaterDevice device, final String modelKey) {
        final ComponentDefinition def = core.componentDefinitions().get(device.part().componentId());
        if (def == null) {
            return Optional.empty();
        }
        final ItemStack item = core.items().machine(def);
        final ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The model key is always placed in the corefactory namespace.
            meta.setItemModel(new NamespacedKey("corefactory", modelKey));
            item.setItemMeta(meta);
        }
        return Optional.of(item);
    }

    /** Kills the device's spawned arm displays and clears the map. */
    private static void removeArms(final WaterDevice device) {
        for (final UUID arm : device.arms().values()) {
            remove(arm);
        }
        device.arms().clear();
    }

    private static UUID spawnDisplay(final Location block, final ItemStack item,
                                     final Transformation transform, final String deviceId) {
        // The spawn callback runs before the entity enters the world, so the tag and
        // non-persistence are set before it can be seen or saved.
        final ItemDisplay display = block.getWorld().spawn(
                block.clone().add(0.5, 0.5, 0.5), ItemDisplay.class, entity -> {
                    entity.setItemStack(item);
                    entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                    entity.setTransformation(transform);
                    // Non-persistent displays are never saved with the chunk; spawn has to
                    // recreate them.
                    entity.setPersistent(false);
                    entity.getPersistentDataContainer().set(DEVICE_MARK, PersistentDataType.STRING, deviceId);
                });
        return display.getUniqueId();
    }

    private static UUID spawnInteraction(final Location block, final String deviceId, final float height) {
        final Interaction interaction = block.getWorld().spawn(
                block.clone().add(0.5, 0, 0.5), Interaction.class, entity -> {
                    entity.setInteractionWidth(1F);
                    entity.setInteractionHeight(height);
                    entity.setResponsive(true);
                    entity.setPersistent(false);
                    entity.getPersistentDataContainer().set(DEVICE_MARK, PersistentDataType.STRING, deviceId);
                });
        return interaction.getUniqueId();
    }

    private static void remove(final UUID id) {
        if (id == null) {
            return;
        }
        // An entity that cannot be found (unloaded or already gone) is skipped; sweep catches the
        // tagged ones later.
        final Entity entity = Bukkit.getEntity(id);
        if (entity != null) {
            entity.remove();
        }
    }
}

package io.corefactory.paper.vertical;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.PortItems;
import io.corefactory.core.vertical.VerticalDir;
import io.corefactory.paper.machine.ItemRefs;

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
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The entity shell of a vertical belt: the tagged display, the invisible
 * {@link Interaction} that receives clicks, and the display of every item
 * riding it.
 *
 * <p>The belt display and interaction are persistent and tagged with the belt id;
 * item displays are non persistent and carry their own marker. On chunk load the
 * sweep removes whatever is tagged but no longer claimed.
 */
final class VerticalEntities {
    /** The id of the belt a display or interaction stands for. */
    static final NamespacedKey BELT_MARK = new NamespacedKey("corefactory", "vertical_belt");
    /** Marks an item display riding the tower, so the sweep can recognise it. */
    static final NamespacedKey ITEM_MARK = new NamespacedKey("corefactory", "vertical_item");

    /** Scale of a riding item's display. */
    static final float ITEM_SCALE = 0.3f;

    private final CoreFactoryCore core;
    private final ItemRefs refs;

    VerticalEntities(CoreFactoryCore core, ItemRefs refs) {
        this.core = core;
        this.refs = refs;
    }

    /** A machine stack of the given level, if its component is defined. */
    Optional<ItemStack> beltItem(int level) {
        // componentId throws for levels outside 1 to 3, so level must already be valid.
        ComponentDefinition definition = core.componentDefinitions().get(VerticalIds.componentId(level));
        return definition == null ? Optional.empty() : Optional.of(core.items().machine(definition));
    }

    /** A single component stack of the given level, if its component is defined. */
    Optional<ItemStack> deviceItem(int level) {
        ComponentDefinition definition = core.componentDefinitions().get(VerticalIds.componentId(level));
        return definition == null ? Optional.empty() : Optional.of(core.items().component(definition, 1));
    }

    /** The carried item as the stack the tower hands back. */
    Optional<ItemStack> stackOf(Item item) {
        // If no stack can be built for the item's ref, the result is empty rather than null.
        return Optional.ofNullable(refs.create(PortItems.refOf(item), 1));
    }

    /** Spawn the belt display, already turned to its direction. */
    UUID spawnBelt(Location at, Optional<ItemStack> stack, VerticalDir direction, String id) {
        // Without a stack no display is spawned, and callers get null instead of an id.
        if (stack.isEmpty()) {
            return null;
        }
        float scale = core.settings().displayScale();
        Quaternionf turn = turn(direction, new Quaternionf());
        // Locations here are block corners, so 0.5 on each axis centres the display in the cell.
        ItemDisplay display = at.getWorld().spawn(at.clone().add(0.5, 0.5, 0.5), ItemDisplay.class, entity -> {
            entity.setItemStack(stack.get());
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            entity.setTransformation(new Transformation(new Vector3f(0, 0, 0), turn,
                    new Vector3f(scale, scale, scale), new Quaternionf()));
            // Persistent so it stays with the chunk across unloads; the belt id tag is what the
            // sweep matches on.
            entity.setPersistent(true);
            entity.getPersistentDataContainer().set(BELT_MARK, PersistentDataType.STRING, id);
        });
        return display.getUniqueId();
    }

    /** Turn the display that already stands there, so no new entity has to appear. */
    void turnBelt(UUID id, VerticalDir direction) {
        // A null id, or an entity that is not loaded, leaves nothing to turn.
        Entity entity = id == null ? null : Bukkit.getEntity(id);
        if (entity instanceof ItemDisplay display) {
            Transformation old = display.getTransformation();
            // Only the left rotation is replaced; translation, scale and right rotation are kept.
            display.setTransformation(new Transformation(old.getTranslation(),
                    turn(direction, new Quaternionf()), old.getScale(), old.getRightRotation()));
        }
    }

    /** An invisible hitbox the size of the cell. */
    UUID spawnInteraction(Location at, String id) {
        // Centred in x and z but not in y, because the hitbox grows upward from its position; at 1
        // by 1 it fills exactly the cell.
        Interaction interaction = at.getWorld().spawn(at.clone().add(0.5, 0, 0.5), Interaction.class, entity -> {
            entity.setInteractionWidth(1.0f);
            entity.setInteractionHeight(1.0f);
            entity.setResponsive(true);
            entity.setPersistent(true);
            entity.getPersistentDataContainer().set(BELT_MARK, PersistentDataType.STRING, id);
        });
        return interaction.getUniqueId();
    }

    /** A displayed item at the cell's centre, shifted vertically by {@code height}. */
    UUID spawnItem(Location at, ItemStack stack, double height) {
        ItemDisplay display = at.getWorld().spawn(at.clone().add(0.5, 0.5, 0.5), ItemDisplay.class, entity -> {
            entity.setItemStack(stack);
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            entity.setTransformation(itemTransform(height));
            // One tick of interpolation, so the riding item glides between positions
            // instead of snapping.
            entity.setInterpolationDelay(0);
            entity.setInterpolationDuration(1);
            entity.setTeleportDuration(1);
            // Not saved with the chunk, so a riding item never comes back from disk; a leftover
            // one is removed by the sweep unless still shown.
            entity.setPersistent(false);
            // The marker value is never read; the sweep only checks that the key is present.
            entity.getPersistentDataContainer().set(ITEM_MARK, PersistentDataType.BYTE, (byte) 1);
        });
        return display.getUniqueId();
    }

    /** Swap the displayed stack. */
    void setItem(UUID id, ItemStack stack) {
        Entity entity = Bukkit.getEntity(id);
        if (entity instanceof ItemDisplay display) {
            display.setItemStack(stack);
        }
    }

    /**
     * Move an item display up or down - only the translation changes, so the
     * client interpolates the glide. Returns {@code false} if it is already gone.
     */
    boolean moveItem(UUID id, double height) {
        Entity entity = Bukkit.getEntity(id);
        if (entity instanceof ItemDisplay display) {
            display.setTransformation(itemTransform(height));
            return true;
        }
        return false;
    }

    /** Teleport the entity back to the centre of its cell. */
    void anchor(UUID id, Location at) {
        Entity entity = Bukkit.getEntity(id);
        if (entity != null) {
            // The entity is moved to the centre of its block, the same offset used when spawning.
            entity.teleport(at.clone().add(0.5, 0.5, 0.5));
        }
    }

    /** Remove the entity with this id, if it is loaded. */
    static void remove(UUID id) {
        // A null id is allowed, for example a belt whose display was never spawned because no
        // stack existed.
        if (id == null) {
            return;
        }
        Entity entity = Bukkit.getEntity(id);
        if (entity != null) {
            entity.remove();
        }
    }

    /**
     * Remove every stray piece of a loaded chunk: tagged displays and interactions
     * no belt claims, and item displays no longer shown.
     */
    void sweep(Chunk chunk, Set<UUID> ownedBelts, Set<UUID> shownItems) {
        for (Entity entity : chunk.getEntities()) {
            // An entity with the belt mark is judged only against ownedBelts, which holds entity
            // ids of displays and interactions, not belt ids.
            if (entity.getPersistentDataContainer().has(BELT_MARK, PersistentDataType.STRING)) {
                if (!ownedBelts.contains(entity.getUniqueId())) {
                    entity.remove();
                }
            } else if (entity.getPersistentDataContainer().has(ITEM_MARK, PersistentDataType.BYTE)
                    && !shownItems.contains(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    private static Transformation itemTransform(double height) {
        // The height is a translation from the cell centre: 0.25 puts the item a quarter block
        // above it, -0.5 at the cell's floor.
        return new Transformation(new Vector3f(0, (float) height, 0),
                new Quaternionf(), new Vector3f(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE), new Quaternionf());
    }

    /** Upward belts keep the model as is; downward ones are turned half a turn about Z. */
    private static Quaternionf turn(VerticalDir direction, Quaternionf into) {
        // rotationZ overwrites the given quaternion instead of multiplying onto it; for UP it is
        // returned untouched, so callers pass a fresh identity.
        return direction == VerticalDir.UP
                ? into
                : into.rotationZ((float) Math.PI);
    }
}

package io.corefactory.paper.artillery;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.artillery.ArtillerySettings;
import io.corefactory.core.artillery.Position;
import io.corefactory.core.item.ComponentDefinition;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The shell in flight: an {@link ItemDisplay} of the shell's own item
 * component, moved along the planned curve one interpolated hop at a
 * time, plus a flame particle and a trail each tick. Cosmetic and
 * disposable: a hidden shell respawns where it is when its chunk is
 * loaded again. Displays carry a pdc mark naming the piece, so stray
 * ones can be swept from chunks.
 */
final class ArtilleryShells {

    /** The engine handles the animation between the two written states. */
    private static final int MOVE_TICKS = 1;
    /**
     * The value is the piece id. The key alone is what sweep looks for.
     */
    private static final NamespacedKey MARK = new NamespacedKey("corefactory", "artillery-shell");

    private final CoreFactoryCore core;
    private final ArtillerySettings.Presentation presentation;
    /**
     * Holds the entity's id, not the entity. It is looked up every time, so a display in an
     * unloaded chunk reads as absent.
     */
    private final Map<ArtilleryShot, UUID> displays = new IdentityHashMap<>();

    ArtilleryShells(CoreFactoryCore core, ArtillerySettings.Presentation presentation) {
        this.core = core;
        this.presentation = presentation;
    }

    /** Advance one tick of a flight whose chunk is loaded. */
    void fly(ArtilleryShot shot, World world, Position from, Position at) {
        Location where = new Location(world, at.x(), at.y(), at.z());
        Entity display = displayOf(shot);
        // Absent means never spawned, hidden, or unloaded. A fresh one appears at the current
        // position.
        if (display == null) {
            display = spawn(shot, where);
            // When spawning fails nothing is stored, so the next tick tries again while the
            // particles still play.
            if (display != null) {
                displays.put(shot, display.getUniqueId());
            }
        } else {
            // With a teleport duration of 1, the client interpolates this hop over one tick.
            display.teleport(where);
        }
        world.spawnParticle(Particle.FLAME, where, 1, 0, 0, 0, 0);
        ArtilleryCues.trail(world, from, at, presentation.trailPuffsPerTick());
        if (ArtilleryTrail.whistleDue(shot.tick(), presentation.whistleIntervalTicks())) {
            ArtilleryCues.whistle(where, presentation.whistleVolume());
        }
    }

    /** Removes the shot's display, if it has one. */
    void hide(ArtilleryShot shot) {
        // The mapping goes even when the entity can no longer be found.
        UUID id = displays.remove(shot);
        if (id != null) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) {
                entity.remove();
            }
        }
    }

    /** Removes every display this run spawned. */
    void releaseAll() {
        for (UUID id : displays.values()) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) {
                entity.remove();
            }
        }
        displays.clear();
    }

    /** Shell displays the current run does not own leave. */
    void sweep(Chunk chunk) {
        // A snapshot, so each entity check is a set lookup.
        Set<UUID> owned = new HashSet<>(displays.values());
        for (Entity entity : chunk.getEntities()) {
            // Only marked displays this run does not hold are removed. Every other entity is left
            // alone.
            if (entity.getPersistentDataContainer().has(MARK, PersistentDataType.STRING)
                    && !owned.contains(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    /** The sweep, over the loaded chunks of every world. */
    void sweepLoaded() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                sweep(chunk);
            }
        }
    }

    private Entity displayOf(ArtilleryShot shot) {
        UUID id = displays.get(shot);
        return id == null ? null : Bukkit.getEntity(id);
    }

    private Entity spawn(ArtilleryShot shot, Location where) {
        ComponentDefinition definition = core.componentDefinitions().get(ArtilleryIds.shellItemOf(shot.shell()));
        if (definition == null) {
            return null;
        }
        ItemStack item = core.items().component(definition, 1);
        // The consumer configures the display before it enters the world, so it never shows
        // unconfigured.
        return where.getWorld().spawn(where, ItemDisplay.class, display -> {
            display.setItemStack(item);
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            display.setBillboard(Display.Billboard.CENTER);
            display.setTransformation(new Transformation(
                    new Vector3f(), new Quaternionf(),
                    new Vector3f(SCALE, SCALE, SCALE),
                    new Quaternionf()
            ));
            display.setTeleportDuration(MOVE_TICKS);
            // Not saved with the chunk. The mark still lets sweep remove any that linger.
            display.setPersistent(false);
            display.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, shot.pieceId());
        });
    }

    /** Scale of the shell display. */
    private static final float SCALE = 1.0f;
}

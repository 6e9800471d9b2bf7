/*
 * Keeps the live command centers indexed three ways (by id, by control-block position key, by
 * interaction entity UUID) and owns their spawned entities and lazily built map walls. load stores
 * saved centers as pending, and materializePending moves those whose world is loaded into the
 * indexes. Entities are spawned separately, by add or ensureEntities, and only when the center's
 * chunk is loaded. Every spawned entity carries MARK with its center id. sweep deletes any marked
 * or wall-marked entity whose UUID no center or wall currently owns. unloaded only forgets entity
 * ids, leaving the stale entities for a later sweep, while snapshot returns pending and loaded
 * centers together for saving.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.text.Text;
import io.corefactory.paper.chunks.ChunkKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Loaded command centers: lookup, entity lifecycle, and chunk sweeping.
 *
 * <p>Entities carry a PersistentDataContainer mark holding their center id.
 */
public final class CommandCenterRegistry {

    /** Persistent-data key marking an entity as ours; carries its center id. */
    private static final NamespacedKey MARK = new NamespacedKey("corefactory", "command_center");

    /**
     * Supplies the component definitions, item factory and display scale used when spawning the
     * model.
     */
    private final CoreFactoryCore core;
    private final Logger log;
    /**
     * Passed to WallLayout.of each time a center's wall is first built in wall().
     */
    private final int wallTiles;

    /** Every center by id. */
    private final Map<String, CommandCenter> byId = new LinkedHashMap<>();
    /** Centers by control-block position. */
    private final Map<String, CommandCenter> byBlock = new HashMap<>();
    /** Centers by placed-interaction entity id. */
    private final Map<UUID, CommandCenter> byInteraction = new HashMap<>();
    /** The map wall of each center. */
    private final Map<String, MapWall> walls = new java.util.HashMap<>();

    /** Centers read from the save but whose world is not loaded yet. */
    private List<CommandCenter> pending = List.of();
    /**
     * Set after the first missing-definition warning, so the warning is logged at most once per
     * registry.
     */
    private boolean reportedMissingItem;

    public CommandCenterRegistry(CoreFactoryCore core, Logger log, int wallTiles) {
        this.core = core;
        this.log = log;
        this.wallTiles = wallTiles;
    }

    /** Stores the loaded centers, materialising those whose world is present. */
    public void load(List<CommandCenter> saved) {
        // List.copyOf takes a copy, so later changes to the caller's list do not reach pending,
        // and it rejects null elements.
        this.pending = List.copyOf(saved);
        materializePending();
    }

    /** Materialises kept centers whose world is now present. */
    public void materializePending() {
        // Centers whose world is still absent are kept for the next call. The others leave
        // pending, even when their id is already registered and they are skipped.
        List<CommandCenter> stay = new ArrayList<>();
        for (CommandCenter center : pending) {
            if (Bukkit.getWorld(center.world()) == null) {
                stay.add(center);
                continue;
            }
            // An already registered id wins, and the pending duplicate is dropped rather than
            // replacing it.
            if (!byId.containsKey(center.id())) {
                addCenter(center);
            }
        }
        this.pending = List.copyOf(stay);
    }

    /** Registers a freshly placed center and materialises its entities when loaded. */
    public CommandCenter add(CommandCenter center) {
        // Indexing comes first. spawnEntities then does nothing unless the world and chunk are
        // loaded, leaving spawning to a later ensureEntities.
        addCenter(center);
        spawnEntities(center);
        return center;
    }

    /** Forgets a center after destruction and removes all of its entities. */
    public void remove(CommandCenter center) {
        // The interaction index entry is cleared inside destroyEntities via releaseEntities. The
        // map wall is removed there too.
        byId.remove(center.id());
        byBlock.remove(key(center.world(), center.pos().x(), center.pos().y(), center.pos().z()));
        destroyEntities(center);
    }

    public List<CommandCenter> all() {
        // Returns a copy in registration order, so callers cannot change byId.
        return List.copyOf(byId.values());
    }

    public Optional<CommandCenter> byId(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<CommandCenter> at(Location location) {
        // Builds the same world-UID and block-coordinate key that addCenter stores, so only the
        // exact control block matches.
        if (location.getWorld() == null) return Optional.empty();
        return Optional.ofNullable(byBlock.get(key(location.getWorld().getUID(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ())));
    }

    public Optional<CommandCenter> byInteraction(UUID entity) {
        return Optional.ofNullable(byInteraction.get(entity));
    }

    /** Whether the center's chunk is currently loaded. */
    public boolean isLoaded(CommandCenter center) {
        World world = Bukkit.getWorld(center.world());
        // Shifting right by 4 floors block coordinates to chunk coordinates, for example x = -17
        // gives chunk -2 and x = 31 gives chunk 1.
        return world != null && world.isChunkLoaded(center.pos().x() >> 4, center.pos().z() >> 4);
    }

    /** The world block at the center's control block, or <code>null</code> when its world is not loaded. */
    public Location blockOf(CommandCenter center) {
        World world = Bukkit.getWorld(center.world());
        return world == null ? null
                : new Location(world, center.pos().x(), center.pos().y(), center.pos().z());
    }

    /** Every chunk that holds a command center (loaded or not). */
    public Set<ChunkKey> chunkKeys() {
        // Covers only registered centers, not pending ones.
        Set<ChunkKey> keys = new HashSet<>();
        for (CommandCenter center : byId.values()) {
            keys.add(ChunkKey.of(center.world(), center.pos().x(), center.pos().z()));
        }
        return keys;
    }

    /** Re-spawns any missing entity for every center whose chunk is loaded. */
    public void ensureEntities() {
        // spawnEntities only replaces entities whose UUID is null or no longer resolves, so
        // repeated calls do not duplicate live entities.
        for (CommandCenter center : byId.values()) {
            if (isLoaded(center)) spawnEntities(center);
        }
    }

    /** Removes marked entities that no center or wall owns from a chunk. */
    public void sweep(Chunk chunk) {
        // The owned set covers every center's model, screen and interaction UUIDs plus all wall
        // frames, and is rebuilt on every call.
        Set<UUID> keep = ownedEntities();
        for (Entity entity : chunk.getEntities()) {
            // Any entity tagged as a center entity or a wall entity is a removal candidate. It
            // survives only if its UUID is still owned, so entities whose ids were released on
            // chunk unload are deleted here.
            boolean stale = entity.getPersistentDataContainer().has(MARK, PersistentDataType.STRING)
                    || isWallEntity(entity);
            if (stale && !keep.contains(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    /** Sweeps every chunk currently loaded in the server's worlds. */
    public void sweepLoaded() {
        // Each chunk calls sweep separately, so the owned set is recomputed once per loaded chunk.
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                sweep(chunk);
            }
        }
    }

    /** Releases the entity ids of centers in an unloading chunk and removes walls touching it. */
    public void unloaded(Chunk chunk) {
        // The entities are persistent and stay saved with the chunk. Releasing their ids makes the
        // next spawnEntities create fresh ones and lets sweep delete the old copies.
        for (CommandCenter center : byId.values()) {
            if (center.world().equals(chunk.getWorld().getUID())
                    && center.pos().x() >> 4 == chunk.getX()
                    && center.pos().z() >> 4 == chunk.getZ()) {
                releaseEntities(center);
            }
        }
        // A wall can span several chunks, so any chunk its layout touches triggers removal.
        for (MapWall wall : walls.values()) {
            if (wall.center().world().equals(chunk.getWorld().getUID())
                    && wall.layout().touchesChunk(chunk.getX(), chunk.getZ())) {
                wall.remove();
            }
        }
    }

    /** Removes every center's entities and map wall. */
    public void releaseAll() {
        // Centers stay registered. destroyEntities also discards each wall object, so a later
        // wall() call builds a new one.
        for (CommandCenter center : byId.values()) {
            destroyEntities(center);
        }
    }

    /** Every center, loaded or pending, for persistence. */
    public List<CommandCenter> snapshot() {
        // Pending centers come first, followed by loaded ones in registration order, in a new
        // mutable list.
        List<CommandCenter> all = new ArrayList<>(pending);
        all.addAll(byId.values());
        return all;
    }

    /** Writes the screen lines into a live center screen, skipping when unchanged. */
    public void show(CommandCenter center, List<String> lines) {
        // center.shown() is updated only after a live TextDisplay accepts the text, so a missing
        // screen is retried on the next call.
        if (lines.equals(center.shown())) return;
        Entity entity = live(center.screen());
        if (entity instanceof TextDisplay screen) {
            // Each line is parsed as markup, and the lines are joined with newlines into one
            // component.
            List<Component> parsed = lines.stream().map(Text::parse).toList();
            screen.text(Component.join(JoinConfiguration.separator(Component.newline()), parsed));
            center.setShown(lines);
        }
    }

    /** The map wall of the center, created on first use. */
    MapWall wall(CommandCenter center) {
        // Builds one wall per center id, laid out from the screen geometry, the control-block
        // position and wallTiles.
        return walls.computeIfAbsent(center.id(), id ->
                new MapWall(center, WallLayout.of(CommandCenterGeometry.screen(),
                        center.pos().x(), center.pos().y(), center.pos().z(), wallTiles)));
    }

    /** Places the map wall's frames for the center, when its chunk is loaded. */
    void placeWall(CommandCenter center) {
        // Unregistered centers and centers with unloaded chunks are ignored.
        if (!byId.containsKey(center.id()) || !isLoaded(center)) return;
        World world = Bukkit.getWorld(center.world());
        if (world != null) wall(center).place(world);
    }

    /** Removes the map wall's frames for the center. */
    void removeWall(CommandCenter center) {
        MapWall wall = walls.get(center.id());
        if (wall != null) wall.remove();
    }

    /** Pushes a rendered frame to the center's wall. */
    void showWall(CommandCenter center, byte[] frame) {
        // Creates the wall on first use, but only for registered centers.
        if (byId.containsKey(center.id())) wall(center).show(frame);
    }

    /** Whether an entity belongs to a command-center map wall. */
    boolean isWallEntity(Entity entity) {
        return entity.getPersistentDataContainer().has(MapWall.MARK, PersistentDataType.STRING);
    }

    /** Whether the given block position is covered by any placed map wall. */
    boolean wallCovers(Location at) {
        if (at.getWorld() == null) return false;
        for (MapWall wall : walls.values()) {
            // Walls whose frames are not placed are ignored, as are walls in other worlds.
            if (wall.isPlaced() && wall.center().world().equals(at.getWorld().getUID())
                    && wall.layout().covers(at.getBlockX(), at.getBlockY(), at.getBlockZ())) {
                return true;
            }
        }
        return false;
    }

    private void addCenter(CommandCenter center) {
        // A repeated id or block position overwrites the earlier entry.
        byId.put(center.id(), center);
        byBlock.put(key(center.world(), center.pos().x(), center.pos().y(), center.pos().z()),
                center);
    }

    // ── entities ──

    private void spawnEntities(CommandCenter center) {
        Location block = blockOf(center);
        // Both a loaded world and a loaded chunk are required before anything is spawned.
        if (block == null || !isLoaded(center)) return;
        World world = block.getWorld();
        // Respawns when no id is stored or the stored id no longer resolves to an entity.
        if (center.display() == null || Bukkit.getEntity(center.display()) == null) {
            Optional<ItemStack> item = modelItem();
            // Without a model item the display id stays as it was, so the attempt repeats on every
            // call.
            if (item.isPresent()) {
                center.setDisplay(spawnModel(world, block, center, item.get()));
            }
        }
        if (center.screen() == null || Bukkit.getEntity(center.screen()) == null) {
            center.setScreen(spawnScreen(world, block, center));
        }
        if (center.interaction() == null || Bukkit.getEntity(center.interaction()) == null) {
            // Drops the stale index entry before a new interaction takes its place, keeping
            // byInteraction in step with each center's current id.
            if (center.interaction() != null) byInteraction.remove(center.interaction());
            UUID interaction = spawnInteraction(world, block, center);
            center.setInteraction(interaction);
            byInteraction.put(interaction, center);
        }
        // Runs on every call, whether or not anything was respawned.
        applyStrikeView(center);
    }

    private Optional<ItemStack> modelItem() {
        ComponentDefinition definition =
                core.componentDefinitions().get("command_center");
        // A missing command_center definition disables only the model; the screen and interaction
        // still spawn.
        if (definition == null) {
            if (!reportedMissingItem) {
                reportedMissingItem = true;
                log.warning("No item is defined for command_center"
                        + ", so no model is shown for the command center.");
            }
            return Optional.empty();
        }
        return Optional.of(core.items().machine(definition));
    }

    private UUID spawnModel(World world, Location block, CommandCenter center, ItemStack item) {
        float scale = core.settings().displayScale();
        // Centered on the block, scaled uniformly by the configured display scale.
        ItemDisplay model = world.spawn(block.clone().add(0.5, 0.5, 0.5), ItemDisplay.class,
                display -> {
                    display.setItemStack(item);
                    display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                    display.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                            new Vector3f(scale, scale, scale), new Quaternionf()));
                    display.setPersistent(true);
                    // Marked with the center id so sweep can recognise the entity.
                    display.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, center.id());
                });
        return model.getUniqueId();
    }

    private UUID spawnScreen(World world, Location block, CommandCenter center) {
        float scale = CommandCenterGeometry.textScale();
        // Rotated by pi radians about Y, turning the text half a turn, and given an opaque black
        // background.
        TextDisplay screen = world.spawn(block.clone().add(0.5, CommandCenterGeometry.textY(),
                CommandCenterGeometry.textZ()), TextDisplay.class, display -> {
            display.setBillboard(Display.Billboard.FIXED);
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            display.setShadowed(false);
            display.setSeeThrough(false);
            display.setDefaultBackground(false);
            display.setBackgroundColor(Color.fromARGB(0xFF, 0, 0, 0));
            display.setLineWidth(CommandCenterGeometry.LINE_WIDTH);
            display.setTransformation(new Transformation(new Vector3f(),
                    new Quaternionf().rotationY((float) Math.PI),
                    new Vector3f(scale, scale, scale), new Quaternionf()));
            display.setPersistent(true);
            display.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, center.id());
        });
        return screen.getUniqueId();
    }

    private UUID spawnInteraction(World world, Location block, CommandCenter center) {
        // Placed using the click-box offsets and sized by the click width and height from
        // CommandCenterGeometry.
        Interaction interaction = world.spawn(block.clone().add(0.5, CommandCenterGeometry.clickBottomY(),
                CommandCenterGeometry.clickZ()), Interaction.class, entity -> {
            entity.setInteractionWidth((float) CommandCenterGeometry.clickWidth());
            entity.setInteractionHeight((float) CommandCenterGeometry.clickHeight());
            entity.setResponsive(true);
            entity.setPersistent(true);
            entity.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, center.id());
        });
        return interaction.getUniqueId();
    }

    void applyStrikeView(CommandCenter center) {
        Entity screen = live(center.screen());
        if (screen != null) {
            // Makes the live screen visible to every player by default.
            screen.setVisibleByDefault(true);
        }
    }

    private void releaseEntities(CommandCenter center) {
        // Only forgets ids and the interaction index entry; the entities themselves are left in
        // the world.
        if (center.interaction() != null) {
            byInteraction.remove(center.interaction());
        }
        center.setDisplay(null);
        center.setScreen(null);
        center.setInteraction(null);
    }

    private void destroyEntities(CommandCenter center) {
        // Live entities are removed while their ids are still stored, before releaseEntities
        // clears them.
        removeEntity(center.display());
        removeEntity(center.screen());
        removeEntity(center.interaction());
        removeWall(center);
        // Dropped after its frames are removed, so the next wall() call builds a new wall.
        walls.remove(center.id());
        releaseEntities(center);
    }

    private static Entity live(UUID id) {
        if (id == null) return null;
        Entity entity = Bukkit.getEntity(id);
        // Ids that do not resolve, and entities that are no longer valid, both count as absent.
        return entity == null || !entity.isValid() ? null : entity;
    }

    private static void removeEntity(UUID id) {
        Entity entity = live(id);
        if (entity != null) entity.remove();
    }

    private Set<UUID> ownedEntities() {
        Set<UUID> owned = new HashSet<>();
        for (CommandCenter center : byId.values()) {
            if (center.display() != null) owned.add(center.display());
            if (center.screen() != null) owned.add(center.screen());
            if (center.interaction() != null) owned.add(center.interaction());
        }
        // Wall frames are owned even for walls not currently placed.
        for (MapWall wall : walls.values()) owned.addAll(wall.frames());
        return owned;
    }

    private static String key(UUID world, int x, int y, int z) {
        // For example, a world UID followed by ":10:64:-3".
        return world + ":" + x + ":" + y + ":" + z;
    }
}

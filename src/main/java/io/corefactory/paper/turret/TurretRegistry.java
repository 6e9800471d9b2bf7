/*
 * Keeps the known turrets in three indexes (by id, by base block key and by interaction entity
 * UUID), plus a pending list of saved turrets whose world is not loaded yet. It also manages the
 * display, screen, interaction and hologram entities that show each turret. load and
 * materializePending turn stored records into indexed devices without spawning anything, add
 * indexes and spawns, and remove and rebuild tear entities down. Chunk handling respawns missing
 * entities, deletes marked entities that no turret claims, and drops references when entities
 * unload with their chunk. snapshot writes pending records out alongside live devices, so turrets
 * in unloaded worlds survive a save.
 */
package io.corefactory.paper.turret;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.turret.Magazine;
import io.corefactory.core.turret.ModelKeys;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.chunks.ChunkKeys;
import io.corefactory.paper.device.DevicePart;
import io.corefactory.paper.hologram.HologramService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Live and persisted Turrets, with their entities. */
public final class TurretRegistry {

    private final CoreFactoryCore core;
    private final HologramService holograms;
    private final Logger log;
    /**
     * Insertion-ordered, so all() and snapshot() list turrets in the order they were registered.
     */
    private final Map<String, TurretDevice> byId = new LinkedHashMap<>();
    /**
     * Keyed by key() of the base block only, as "worldUID:x:y:z"; at() does the column search for
     * taller turrets.
     */
    private final Map<String, TurretDevice> byBlock = new HashMap<>();
    /**
     * Filled when an interaction entity is spawned, and emptied for a device when its entities are
     * released or destroyed.
     */
    private final Map<UUID, TurretDevice> byInteraction = new HashMap<>();
    /**
     * Saved turrets whose world was missing at the last materializePending; they are still written
     * out by snapshot().
     */
    private List<StoredTurret> pending = List.of();
    /**
     * Kinds already warned about, so the missing-item warning is logged once per kind for the life
     * of this registry.
     */
    private final Set<TurretKind> reportedMissingItem = EnumSet.noneOf(TurretKind.class);
    /**
     * A no-op until onPersist installs a save callback, so persist() before that does nothing.
     */
    private Runnable persister = () -> { };

    public TurretRegistry(CoreFactoryCore core, HologramService holograms, Logger log) {
        this.core = core;
        this.holograms = holograms;
        this.log = log;
    }

    /**
     * Replaces any earlier callback; only one save callback is kept.
     */
    void onPersist(Runnable save) {
        this.persister = save;
    }

    public void persist() {
        persister.run();
    }

    public List<TurretDevice> all() {
        // An immutable copy, so callers can keep iterating while turrets are added or removed.
        return List.copyOf(byId.values());
    }

    /** The chunks currently holding a Turret. */
    public Set<ChunkKey> chunkKeys() {
        // Built from each live turret's base block; duplicate chunks collapse in the set, and a
        // block for which ChunkKeys.of gives nothing is skipped.
        Set<ChunkKey> keys = new HashSet<>();
        for (TurretDevice turret : all()) {
            ChunkKeys.of(turret.block()).ifPresent(keys::add);
        }
        return keys;
    }

    public Optional<TurretDevice> byId(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * A location without a world yields empty before any lookup, because key() reads the world's
     * UID.
     */
    public Optional<TurretDevice> at(Location loc) {
        // Any block of a tall turret's column finds the turret.
        if (loc.getWorld() == null) return Optional.empty();
        return DevicePart.covering(loc, spot -> Optional.ofNullable(byBlock.get(key(spot))), TurretDevice::height);
    }

    public Optional<TurretDevice> byInteraction(UUID entity) {
        return Optional.ofNullable(byInteraction.get(entity));
    }

    /**
     * Replaces the whole pending list with the saved records. Devices are only indexed here, so
     * their entities come later from add, rebuild or ensureEntities.
     */
    public void load(List<StoredTurret> saved, TurretStats stats) {
        this.pending = List.copyOf(saved);
        materializePending(stats);
    }

    /** Materialises saved turrets whose world is loaded; the rest stay pending. */
    public void materializePending(TurretStats stats) {
        // Records whose world is missing stay pending; those already registered by id are dropped.
        // Example: pending [A in missing world, B new, C already in byId] leaves pending [A],
        // indexes B and discards C.
        List<StoredTurret> waiting = new ArrayList<>();
        for (StoredTurret saved : pending) {
            if (Bukkit.getWorld(saved.world()) == null) {
                waiting.add(saved);
            } else if (!byId.containsKey(saved.id())) {
                addDevice(deviceOf(saved, stats));
            }
        }
        this.pending = List.copyOf(waiting);
    }

    public TurretDevice add(TurretDevice device) {
        // Indexing comes first; spawnEntities then does nothing if the turret's chunk is not
        // loaded.
        addDevice(device);
        spawnEntities(device);
        return device;
    }

    public void remove(TurretDevice device) {
        // Close any open Menu first so it stops working on a removed Turret.
        if (device.existingMenu() != null) device.existingMenu().closeViewers();
        // Removes only live indexes; pending is untouched and persist() is not called here.
        byId.remove(device.id());
        byBlock.remove(key(device.block()));
        destroyEntities(device);
    }

    /** Rebuilds a turret's display after a level or size change. */
    public void rebuild(TurretDevice device) {
        // Destroying first is needed because spawnEntities only replaces parts whose UUID is null
        // or whose entity is gone, so intact displays of the old level would otherwise be kept.
        destroyEntities(device);
        spawnEntities(device);
    }

    /** The item a Turret drops, carrying its level. */
    public Optional<ItemStack> itemOf(TurretDevice device) {
        ComponentDefinition def = core.componentDefinitions().get(device.kind().itemId());
        if (def == null) return Optional.empty();
        // One component item stamped with the turret's level; empty when the kind's item id has no
        // definition.
        return Optional.of(TurretIds.withLevel(core.items().component(def, 1), device.level()));
    }

    /** The Magazine as loadable items, in stacks of up to 64. */
    public List<ItemStack> roundStacks(Magazine magazine) {
        List<ItemStack> stacks = new ArrayList<>();
        if (magazine.isEmpty() || magazine.type() == null) return stacks;
        ComponentDefinition def = core.componentDefinitions().get(magazine.type().itemId());
        if (def == null) return stacks;
        // Each pass takes min(64, left): a count of 150 gives stacks of 64, 64 and 22. An empty or
        // untyped magazine, or an undefined round item, gives an empty list.
        for (int left = magazine.count(); left > 0; left -= Math.min(64, left)) {
            stacks.add(core.items().component(def, Math.min(64, left)));
        }
        return stacks;
    }

    // ===== Chunks =====

    /** Respawns missing entities of loaded turrets. Intact ones are kept rather than duplicated. */
    public void ensureEntities() {
        for (TurretDevice device : byId.values()) {
            // Each part is checked on its own inside spawnEntities, so a turret missing only its
            // hologram gets only a hologram.
            if (device.isLoaded()) spawnEntities(device);
        }
    }

    /** Removes turret entities in a chunk that no known turret owns. */
    public void sweep(Chunk chunk) {
        // The owned set is built once per call. Any entity carrying the turret MARK whose UUID is
        // not in it is removed, and unmarked entities are left alone.
        Set<UUID> owned = ownedEntities();
        for (Entity entity : chunk.getEntities()) {
            if (entity.getPersistentDataContainer().has(TurretIds.MARK, PersistentDataType.STRING)
                    && !owned.contains(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    /** Sweeps every chunk that is already loaded. */
    public void sweepLoaded() {
        // Devices built by deviceOf carry no entity UUIDs, so sweeping right after load removes
        // every marked entity in the loaded chunks.
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) sweep(chunk);
        }
    }

    /**
     * When the chunk loads again, its stored entities return marked but unowned; sweep removes
     * them and ensureEntities spawns fresh ones.
     */
    public void unloaded(Chunk chunk) {
        // The entities unload with the chunk, so only the references to them are dropped;
        // the turret itself stays registered.
        for (TurretDevice device : byId.values()) {
            if (device.inChunk(chunk)) releaseEntities(device);
        }
    }

    /**
     * Unlike unloaded(), this removes the entities from the world, but every turret stays
     * registered.
     */
    public void releaseAll() {
        for (TurretDevice device : byId.values()) destroyEntities(device);
    }

    // ===== Persistence =====

    public List<StoredTurret> snapshot() {
        // Pending records come first, then each live turret in registration order.
        List<StoredTurret> turrets = new ArrayList<>(pending);
        for (TurretDevice device : byId.values()) turrets.add(device.toStored());
        return turrets;
    }

    // ===== Internals =====

    /** Builds a Turret from a saved one, with its Magazine capped at the current capacity. */
    static TurretDevice deviceOf(StoredTurret saved, TurretStats stats) {
        int capacity = stats.magazineCapacity(saved.kind(), saved.level());
        int rounds = Math.min(saved.rounds(), capacity);
        Magazine magazine = (saved.round() == null || rounds == 0)
                ? Magazine.empty(capacity) : new Magazine(saved.round(), rounds, capacity);
        Location block = new Location(Bukkit.getWorld(saved.world()),
                saved.pos().x(), saved.pos().y(), saved.pos().z());
        TurretDevice device = new TurretDevice(saved.id(), saved.kind(), saved.owner(), block,
                saved.facing(), magazine, saved.level());
        // Policy and on-state are applied after construction, since the constructor does not take
        // them.
        device.setPolicy(saved.policy());
        device.setOn(saved.on());
        return device;
    }

    /**
     * Only indexes the device; no entity is spawned here.
     */
    private void addDevice(TurretDevice device) {
        byId.put(device.id(), device);
        byBlock.put(key(device.block()), device);
    }

    /**
     * Every part is spawned only when its UUID is null or Bukkit finds no entity for it, so
     * repeated calls add nothing to a turret whose entities are intact.
     */
    private void spawnEntities(TurretDevice device) {
        if (!device.isLoaded()) return;
        Location block = device.block();
        World world = block.getWorld();
        int level = device.level();
        boolean railgun = device.kind() == TurretKind.RAILGUN;
        // The railgun's displays sit one block above its base.
        double lift = railgun ? 1.0 : 0.0;
        // Body display. If the kind's item has no definition, the turret keeps working without one
        // and only the first occurrence per kind is logged.
        if (device.display() == null || Bukkit.getEntity(device.display()) == null) {
            Optional<ItemStack> bodyItem = displayOf(device.kind(), ModelKeys.of(device.kind().type(), level, false));
            if (bodyItem.isEmpty()) {
                // Warn once per kind rather than on every spawn attempt; the turret is kept.
                if (reportedMissingItem.add(device.kind())) {
                    log.warning("No item is defined for " + device.kind().itemId()
                            + ", so no display is shown for the turret.");
                }
            } else {
                device.setDisplay(spawnDisplay(world, block.clone().add(0, lift, 0), device.id(), bodyItem.get()));
                // Clear the shown pose so the current one is pushed to the new entity.
                device.setShown(Double.NaN, Double.NaN);
            }
        }
        // The barrel exists only for the railgun, and is silently skipped when no item is defined.
        if (railgun && (device.gun() == null || Bukkit.getEntity(device.gun()) == null)) {
            // The barrel is a second display.
            displayOf(device.kind(), ModelKeys.barrel(device.kind().type(), level)).ifPresent(item -> {
                device.setGun(spawnDisplay(world, block.clone().add(0, lift, 0), device.id(), item));
                device.setShown(Double.NaN, Double.NaN);
            });
        }
        // Railgun screen; it needs no item, so it is spawned whenever it is missing.
        if (railgun && (device.screen() == null || Bukkit.getEntity(device.screen()) == null)) {
            device.setScreen(spawnScreen(world, block.clone().add(0, lift, 0), device.id()));
            // A fresh screen shows no lines yet.
            device.setScreenLines(List.of());
            device.setShown(Double.NaN, Double.NaN);
        }
        if (device.height() > 1 && (device.topDisplay() == null || Bukkit.getEntity(device.topDisplay()) == null)) {
            // The top display sits one block above the base for other tall turrets, and three
            // above for the railgun.
            double topLift = railgun ? 3.0 : 1.0;
            displayOf(device.kind(), ModelKeys.of(device.kind().type(), level, true)).ifPresent(item -> {
                device.setTopDisplay(spawnDisplay(world, block.clone().add(0, topLift, 0), device.id(), item));
                device.setShown(Double.NaN, Double.NaN);
            });
        }
        // The interaction entity is spawned whatever the item definitions, so a turret without
        // displays can still be clicked.
        if (device.interaction() == null || Bukkit.getEntity(device.interaction()) == null) {
            UUID interaction = spawnInteraction(world, block, device.id(), device.height());
            device.setInteraction(interaction);
            byInteraction.put(interaction, device);
        }
        // Created only while no hologram is set and the service is enabled; if create returns
        // empty the field stays null, and the next call tries again.
        if (device.hologram() == null && holograms.enabled()) {
            holograms.create(HologramService.spotAbove(block, device.height()),
                    TurretText.lines(device.kind(), level, device.magazine(), device.status(), device.satisfaction()))
                    .ifPresent(device::setHologram);
        }
    }

    /** The item a display of this kind shows on a given model, or empty if the kind has no item. */
    private Optional<ItemStack> displayOf(TurretKind kind, String model) {
        // Uses the machine item and swaps its item model for corefactory:<model>. If the item has
        // no meta, it is returned with its default model.
        ComponentDefinition def = core.componentDefinitions().get(kind.itemId());
        if (def == null) return Optional.empty();
        ItemStack item = core.items().machine(def);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setItemModel(new NamespacedKey("corefactory", model));
            item.setItemMeta(meta);
        }
        return Optional.of(item);
    }

    private UUID spawnScreen(World world, Location block, String id) {
        // Centred in the block, with its first pose from RailgunPose.screen(0, 1f). Persistence
        // keeps it with the chunk, and the MARK lets sweep recognise it.
        TextDisplay screen = world.spawn(block.clone().add(0.5, 0.5, 0.5), TextDisplay.class, t -> {
            t.setBillboard(Display.Billboard.FIXED);
            t.setAlignment(TextDisplay.TextAlignment.CENTER);
            t.setShadowed(false);
            t.setSeeThrough(false);
            // Opaque black background.
            t.setDefaultBackground(false);
            // Alpha 255 and RGB 0,0,0 give a solid black backdrop in place of the default
            // translucent one.
            t.setBackgroundColor(Color.fromARGB(255, 0, 0, 0));
            t.setLineWidth(RailgunPose.LINE_WIDTH);
            t.setTransformation(RailgunPose.screen(0, 1f));
            t.setPersistent(true);
            t.getPersistentDataContainer().set(TurretIds.MARK, PersistentDataType.STRING, id);
        });
        return screen.getUniqueId();
    }

    private UUID spawnDisplay(World world, Location block, String id, ItemStack item) {
        // The scale is read at each spawn, so a changed setting reaches existing turrets once they
        // are rebuilt.
        float scale = core.settings().displayScale();
        ItemDisplay display = world.spawn(block.clone().add(0.5, 0.5, 0.5), ItemDisplay.class, d -> {
            d.setItemStack(item);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            d.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0), new Quaternionf(),
                    new Vector3f(scale, scale, scale), new Quaternionf()));
            d.setPersistent(true);
            d.getPersistentDataContainer().set(TurretIds.MARK, PersistentDataType.STRING, id);
        });
        return display.getUniqueId();
    }

    private static UUID spawnInteraction(World world, Location block, String id, int height) {
        // Anchored at the block's bottom centre, not raised by 0.5 like the displays, so the 1.5
        // or 2.5 tall hitbox rises from the floor of the base block.
        Interaction interaction = world.spawn(block.clone().add(0.5, 0, 0.5), Interaction.class, i -> {
            i.setInteractionWidth(1f);
            i.setInteractionHeight(height > 1 ? 2.5f : 1.5f);
            i.setResponsive(true);
            i.setPersistent(true);
            i.getPersistentDataContainer().set(TurretIds.MARK, PersistentDataType.STRING, id);
        });
        return interaction.getUniqueId();
    }

    /**
     * Leaves the world entities in place and only clears references; destroyEntities below also
     * removes them.
     */
    private void releaseEntities(TurretDevice device) {
        if (device.interaction() != null) byInteraction.remove(device.interaction());
        forgetParts(device);
        releaseHologram(device);
    }

    private void destroyEntities(TurretDevice device) {
        removeEntity(device.display());
        removeEntity(device.topDisplay());
        removeEntity(device.gun());
        removeEntity(device.screen());
        removeEntity(device.interaction());
        // Reads the interaction UUID before forgetParts clears it; the reverse order would leave a
        // stale byInteraction entry.
        if (device.interaction() != null) byInteraction.remove(device.interaction());
        forgetParts(device);
        releaseHologram(device);
    }

    /**
     * The hologram is not cleared here; releaseHologram handles it together with the hologram
     * service.
     */
    private static void forgetParts(TurretDevice device) {
        device.setDisplay(null);
        device.setTopDisplay(null);
        device.setGun(null);
        device.setScreen(null);
        device.setScreenLines(List.of());
        device.setInteraction(null);
    }

    private void releaseHologram(TurretDevice device) {
        if (device.hologram() != null) {
            holograms.remove(device.hologram());
            device.setHologram(null);
        }
    }

    /**
     * A null UUID, or an entity Bukkit cannot find (for example in an unloaded chunk), is ignored.
     */
    private static void removeEntity(UUID id) {
        if (id == null) return;
        Entity entity = Bukkit.getEntity(id);
        if (entity != null) entity.remove();
    }

    /**
     * Holograms are not included; only the parts spawned by this class with the MARK count.
     */
    private Set<UUID> ownedEntities() {
        Set<UUID> owned = new HashSet<>();
        for (TurretDevice device : byId.values()) {
            if (device.display() != null) owned.add(device.display());
            if (device.topDisplay() != null) owned.add(device.topDisplay());
            if (device.gun() != null) owned.add(device.gun());
            if (device.screen() != null) owned.add(device.screen());
            if (device.interaction() != null) owned.add(device.interaction());
        }
        return owned;
    }

    private static String key(Location loc) {
        // Needs a non-null world. Block coordinates are the floored values, so 10.7, 64.2, -2.5
        // all key as 10:64:-3.
        return loc.getWorld().getUID() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

}

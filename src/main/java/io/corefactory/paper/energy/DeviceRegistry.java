/*
 * Energy devices are tracked here in three indexes: by id in insertion order, by the base block's
 * world and coordinates, and by the UUID of the interaction entity currently spawned for them.
 * Saved devices enter through load, which keeps those whose world is not loaded in a pending
 * StoredEnergy until materializePending can place them; snapshot writes pending and live devices
 * back together. Indexing a device and spawning its display, click box, generator screen and
 * hologram are separate steps: add does both, materialisation only indexes, and ensureEntities
 * fills in missing parts in loaded chunks. Each spawned entity carries MARK with the device id,
 * which lets sweep remove marked entities no device references.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.DeviceKind;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.water.Face;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.chunks.ChunkKeys;
import io.corefactory.paper.device.DevicePart;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.screen.DeviceScreen;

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

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Live and persisted pylons, accumulators and generators, with their entities. */
public final class DeviceRegistry {

    /** Marks every entity an energy device spawns, with the device's id. */
    static final NamespacedKey MARK = new NamespacedKey("corefactory", "energy_device");

    private final CoreFactoryCore core;
    private final HologramService holograms;
    private final Logger log;
    private final GeneratorItems items;
    /**
     * Insertion order here fixes the order of all() and of live devices in snapshot.
     */
    private final Map<String, EnergyDevice> byId = new LinkedHashMap<>();
    /**
     * Keyed by key() of the base block only; the upper block of a two-block device is reached
     * through DevicePart.covering in at.
     */
    private final Map<String, EnergyDevice> byBlock = new HashMap<>();
    /**
     * Holds only devices whose interaction entity is spawned; entries leave when that entity is
     * destroyed or its chunk unloads.
     */
    private final Map<UUID, EnergyDevice> byInteraction = new HashMap<>();
    /**
     * Saved devices whose world was not loaded at the last materialisation; they pass into every
     * snapshot unchanged.
     */
    private StoredEnergy pending = StoredEnergy.empty();
    /**
     * Component ids already warned about, so a missing item definition is logged once per id
     * rather than on every spawn attempt.
     */
    private final Set<String> reportedMissingItem = new HashSet<>();

    public DeviceRegistry(CoreFactoryCore core, HologramService holograms, Logger log) {
        this.core = core;
        this.holograms = holograms;
        this.log = log;
        this.items = new GeneratorItems(core);
    }

    public List<EnergyDevice> all() {
        // A copy, so callers may add or remove devices while iterating the result.
        return List.copyOf(byId.values());
    }

    /** The chunks currently holding an energy device. */
    public Set<ChunkKey> chunkKeys() {
        // Devices for which ChunkKeys yields nothing are skipped.
        Set<ChunkKey> keys = new HashSet<>();
        for (EnergyDevice device : all()) {
            ChunkKeys.of(device.block()).ifPresent(keys::add);
        }
        return keys;
    }

    public Optional<EnergyDevice> byId(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** The device standing on the block, found from either block of a two-block device. */
    public Optional<EnergyDevice> at(Location loc) {
        // key() reads the world's UID, so a location without a world returns empty before any
        // lookup.
        if (loc.getWorld() == null) return Optional.empty();
        return DevicePart.covering(loc, spot -> Optional.ofNullable(byBlock.get(key(spot))), EnergyDevice::height);
    }

    public Optional<EnergyDevice> byInteraction(UUID entity) {
        return Optional.ofNullable(byInteraction.get(entity));
    }

    /** A new generator with no fuel, using this registry's items. */
    public GeneratorDevice newGenerator(String id, GeneratorKind kind, Location block, Face front) {
        return new GeneratorDevice(id, kind, block, 0, 0.0, 0.0, items, front);
    }

    public void load(StoredEnergy saved) {
        // The saved set replaces whatever was pending before; ids already indexed are not added a
        // second time.
        this.pending = saved;
        materializePending();
    }

    /** Materialises saved devices whose world is loaded; the rest stay pending. */
    public void materializePending() {
        // Devices placed here are indexed but not spawned; their entities come later from
        // ensureEntities.
        List<StoredEnergy.StoredPylon> pylons = new ArrayList<>();
        List<StoredEnergy.StoredAccumulator> accumulators = new ArrayList<>();
        List<StoredEnergy.StoredGenerator> generators = new ArrayList<>();
        for (StoredEnergy.StoredPylon saved : pending.pylons()) {
            Location block = blockOf(saved.world(), saved.pos());
            // A null block means the world is not loaded, so the record goes back to pending; a
            // record whose id is already live is dropped without replacing the live device.
            if (block == null) pylons.add(saved);
            else if (!byId.containsKey(saved.id())) addDevice(new EnergyDevice(saved.id(), DeviceKind.PYLON, block, saved.level()));
        }
        for (StoredEnergy.StoredAccumulator saved : pending.accumulators()) {
            Location block = blockOf(saved.world(), saved.pos());
            if (block == null) accumulators.add(saved);
            else if (!byId.containsKey(saved.id())) {
                addDevice(new AccumulatorDevice(saved.id(), block, saved.level(), saved.stored(), saved.discharging()));
            }
        }
        for (StoredEnergy.StoredGenerator saved : pending.generators()) {
            Location block = blockOf(saved.world(), saved.pos());
            if (block == null) generators.add(saved);
            else if (!byId.containsKey(saved.id())) {
                addDevice(new GeneratorDevice(saved.id(), saved.kind(), block, saved.fuel(),
                        saved.remainingSeconds(), saved.totalWh(), items, saved.front()));
            }
        }
        // Only records still unplaced remain pending; the fourth list is passed empty, as snapshot
        // also does.
        this.pending = new StoredEnergy(pylons, accumulators, generators, List.of());
    }

    public <T extends EnergyDevice> T add(T device) {
        // Indexing comes first so the device is known by id and block even when its chunk is
        // unloaded and spawnEntities returns at once.
        addDevice(device);
        spawnEntities(device);
        return device;
    }

    public void remove(EnergyDevice device) {
        // A generator's menu is closed first, and its fuel taken back into the device.
        if (device instanceof GeneratorDevice generator) generator.closeMenu();
        byId.remove(device.id());
        byBlock.remove(key(device.block()));
        // No items are produced here; drops returns them separately.
        destroyEntities(device);
    }

    /** What a removed device gives back: its item and, for a generator, its fuel. */
    public List<ItemStack> drops(EnergyDevice device) {
        List<ItemStack> drops = new ArrayList<>();
        if (device instanceof GeneratorDevice generator) {
            // The generator's own item is added only when GeneratorItems yields one; its fuel
            // follows as stacks built from the stored fuel count.
            items.component(generator.generatorKind()).ifPresent(drops::add);
            drops.addAll(items.fuelStacks(generator.generatorKind(), generator.fuel()));
        } else {
            ComponentDefinition def = core.componentDefinitions().get(device.componentId());
            // A component id with no definition gives an empty list rather than failing.
            if (def != null) drops.add(core.items().component(def, 1));
        }
        return drops;
    }

    // ===== Chunks =====

    /** Respawns missing entities of loaded devices; intact ones are kept. */
    public void ensureEntities() {
        for (EnergyDevice device : all()) {
            // spawnEntities checks each part with missing, so only absent displays, click boxes,
            // screens and holograms are recreated.
            if (device.isLoaded()) spawnEntities(device);
        }
    }

    /** Removes energy entities in a chunk that no known device owns. */
    public void sweep(Chunk chunk) {
        // The owned set is built once per call from every indexed device, not only those in this
        // chunk.
        Set<UUID> owned = ownedEntities();
        for (Entity entity : chunk.getEntities()) {
            // Only entities carrying MARK as a string are candidates; anything else in the chunk
            // is left alone.
            if (entity.getPersistentDataContainer().has(MARK, PersistentDataType.STRING)
                    && !owned.contains(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    public void sweepLoaded() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) sweep(chunk);
        }
    }

    /** The entities unload with the chunk: only the references are dropped, the devices stay. */
    public void unloaded(Chunk chunk) {
        // The persisted entities stay in the chunk, but once their references are cleared they are
        // no longer owned, so any later sweep of that chunk removes them; forgetParts also removes
        // the hologram.
        for (EnergyDevice device : byId.values()) {
            if (device.inChunk(chunk)) {
                // The entry goes before forgetParts nulls the UUID that keys it.
                if (device.interaction() != null) byInteraction.remove(device.interaction());
                forgetParts(device);
            }
        }
    }

    public void releaseAll() {
        // The entities go, but the devices stay indexed and still appear in snapshot.
        for (EnergyDevice device : byId.values()) destroyEntities(device);
    }

    // ===== Persistence =====

    /** Every device, pending ones included; the wires and charts are the service's. */
    public StoredEnergy snapshot(Map<String, Integer> gridIdByPylon) {
        // Pending records come first, copied, then each live device is appended.
        List<StoredEnergy.StoredPylon> pylons = new ArrayList<>(pending.pylons());
        List<StoredEnergy.StoredAccumulator> accumulators = new ArrayList<>(pending.accumulators());
        List<StoredEnergy.StoredGenerator> generators = new ArrayList<>(pending.generators());
        for (EnergyDevice device : byId.values()) {
            if (device instanceof GeneratorDevice generator) {
                generators.add(generator.toStored());
            } else if (device instanceof AccumulatorDevice accumulator) {
                accumulators.add(new StoredEnergy.StoredAccumulator(accumulator.id(), accumulator.world(),
                        accumulator.pos(), accumulator.level(), accumulator.stored(), accumulator.discharging()));
            } else {
                // Any device that is neither generator nor accumulator is stored as a pylon, with
                // its grid id from the map or NO_GRID when the map has no entry for it.
                pylons.add(new StoredEnergy.StoredPylon(device.id(), device.world(), device.pos(), device.level(),
                        gridIdByPylon.getOrDefault(device.id(), StoredEnergy.NO_GRID)));
            }
        }
        return new StoredEnergy(pylons, accumulators, generators, List.of());
    }

    // ===== Internals =====

    private void addDevice(EnergyDevice device) {
        // A second device with the same id or base block replaces the first in that index.
        byId.put(device.id(), device);
        byBlock.put(key(device.block()), device);
    }

    private void spawnEntities(EnergyDevice device) {
        // In an unloaded chunk nothing spawns; the device stays indexed without entities.
        if (!device.isLoaded()) return;
        Location block = device.block();
        World world = block.getWorld();
        String id = device.componentId();
        ComponentDefinition def = core.componentDefinitions().get(id);
        if (def == null) {
            // Set.add is true only the first time, which limits the warning to once per id; the
            // interaction, screen and hologram below still spawn without a definition.
            if (reportedMissingItem.add(id)) {
                log.warning("No item is defined for " + id + ", so no display is shown for the device.");
            }
        } else {
            ItemStack item = core.items().machine(def);
            if (missing(device.display())) device.setDisplay(spawnDisplay(world, block, device.id(), item));
            // The second display sits one block up for devices taller than one block, showing the
            // item from DevicePart.topItem.
            if (device.height() > 1 && missing(device.topDisplay())) {
                device.setTopDisplay(spawnDisplay(world, block.clone().add(0, 1, 0), device.id(),
                        DevicePart.topItem(item, id)));
            }
        }
        // A stored interaction UUID whose entity no longer resolves counts as missing; the new
        // entity's UUID is indexed so clicks and hits find the device.
        if (missing(device.interaction())) {
            UUID interaction = spawnInteraction(world, block, device.id(), device.height());
            device.setInteraction(interaction);
            byInteraction.put(interaction, device);
        }
        // A generator screen is rebuilt whole when it is null or present() reports false:
        // leftovers are removed first, and the new parts are tagged with MARK so sweep treats them
        // as device entities.
        if (device instanceof GeneratorDevice generator
                && (generator.screen() == null || !generator.screen().present())) {
            if (generator.screen() != null) generator.screen().remove();
            DeviceScreen screen = DeviceScreen.create(world, block, generator.front(), device.height());
            for (UUID part : List.of(screen.panel(), screen.text(), screen.bezel())) mark(part, device.id());
            generator.setScreen(screen);
        }
        // A hologram is made only when none is referenced, with text chosen by device type; when
        // create returns empty the field stays null for the next attempt.
        if (device.hologram() == null) {
            Location spot = HologramService.spotAbove(block, device.height());
            if (device instanceof GeneratorDevice generator) {
                holograms.create(spot, generator.hologramLines()).ifPresent(device::setHologram);
            } else if (device instanceof AccumulatorDevice accumulator) {
                holograms.create(spot, EnergyText.accumulator(accumulator.level(), accumulator.stored(),
                        accumulator.accumulatorLevel().capacityWh(), accumulator.charging(),
                        accumulator.discharging(), false)).ifPresent(device::setHologram);
            } else {
                holograms.createPylon(spot, EnergyText.pylonWaiting()).ifPresent(device::setHologram);
            }
        }
    }

    private UUID spawnDisplay(World world, Location block, String id, ItemStack item) {
        float scale = core.settings().displayScale();
        // The spawn callback sets everything before the entity enters the world: centred in the
        // block, scaled evenly by the configured display scale, persistent and marked with the
        // device id.
        ItemDisplay display = world.spawn(block.clone().add(0.5, 0.5, 0.5), ItemDisplay.class, d -> {
            d.setItemStack(item);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            d.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                    new Vector3f(scale, scale, scale), new Quaternionf()));
            d.setPersistent(true);
            d.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, id);
        });
        return display.getUniqueId();
    }

    private static UUID spawnInteraction(World world, Location block, String id, int height) {
        // The box stands on the block's floor at its horizontal centre, one block wide and as tall
        // as the device, so one entity takes clicks for both blocks of a two-block device.
        Interaction interaction = world.spawn(block.clone().add(0.5, 0, 0.5), Interaction.class, i -> {
            i.setInteractionWidth(1f);
            i.setInteractionHeight(height);
            i.setResponsive(true);
            i.setPersistent(true);
            i.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, id);
        });
        return interaction.getUniqueId();
    }

    private static void mark(UUID entity, String id) {
        Entity found = Bukkit.getEntity(entity);
        // An entity that cannot be found is simply not marked.
        if (found != null) found.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, id);
    }

    private void destroyEntities(EnergyDevice device) {
        // Each removeEntity call tolerates a null or already-gone UUID.
        removeEntity(device.display());
        removeEntity(device.topDisplay());
        removeEntity(device.interaction());
        if (device instanceof GeneratorDevice generator && generator.screen() != null) generator.screen().remove();
        // The entry goes before forgetParts nulls the UUID that keys it.
        if (device.interaction() != null) byInteraction.remove(device.interaction());
        forgetParts(device);
    }

    private void forgetParts(EnergyDevice device) {
        // Only references are cleared here; the entities themselves stay in the world, except the
        // hologram, which the service removes.
        device.setDisplay(null);
        device.setTopDisplay(null);
        device.setInteraction(null);
        if (device instanceof GeneratorDevice generator) generator.setScreen(null);
        if (device.hologram() != null) {
            holograms.remove(device.hologram());
            device.setHologram(null);
        }
    }

    private Set<UUID> ownedEntities() {
        // Every referenced UUID counts, whether or not its entity is loaded, including the
        // generator screen's three parts.
        Set<UUID> owned = new HashSet<>();
        for (EnergyDevice device : byId.values()) {
            if (device.display() != null) owned.add(device.display());
            if (device.topDisplay() != null) owned.add(device.topDisplay());
            if (device.interaction() != null) owned.add(device.interaction());
            if (device instanceof GeneratorDevice generator && generator.screen() != null) {
                owned.addAll(List.of(generator.screen().panel(), generator.screen().text(), generator.screen().bezel()));
            }
        }
        return owned;
    }

    private static boolean missing(UUID entity) {
        // True both for a part never spawned and for one whose UUID no longer resolves, since
        // Bukkit.getEntity then returns null.
        return entity == null || Bukkit.getEntity(entity) == null;
    }

    private static void removeEntity(UUID id) {
        if (id == null) return;
        Entity entity = Bukkit.getEntity(id);
        if (entity != null) entity.remove();
    }

    private static Location blockOf(UUID worldId, Pos pos) {
        World world = Bukkit.getWorld(worldId);
        // Null when the world is not loaded, which materializePending takes as a reason to keep
        // the record pending.
        return world == null ? null : new Location(world, pos.x(), pos.y(), pos.z());
    }

    private static String key(Location loc) {
        // Block coordinates are used, so a location at 10.7, 64.2, -3.4 gives the world's UID
        // followed by :10:64:-4.
        return loc.getWorld().getUID() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }
}

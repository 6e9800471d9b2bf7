/*
 * Keeps the server's placed machines in memory, keyed by world and block, and reads and writes
 * them to a YAML file. Both place and load build each machine through create, which picks a
 * process or drill menu layout and attaches drill state. place then spawns the model displays and
 * front screen, while load only restores the saved entity ids, which ensureDisplay later respawns
 * if they are gone. forget is the shared exit path: it clears the decor and hologram and calls the
 * removal listener. settle must run once a loaded machine's chunk is available, to move stored
 * slot stacks into its barrel.
 */
package io.corefactory.paper.machine;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.device.Footprint;
import io.corefactory.core.display.PlacedDisplays;
import io.corefactory.core.drill.DrillCatalog;
import io.corefactory.core.drill.DrillDefinition;
import io.corefactory.core.drill.DrillSelection;
import io.corefactory.core.drill.DrillState;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.item.ItemFactory;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Machine;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.process.ProcessEngine;
import io.corefactory.core.upgrade.LabLevels;
import io.corefactory.core.water.Face;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.chunks.ChunkKeys;
import io.corefactory.paper.device.DevicePart;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.screen.DeviceScreen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The live machines the server knows about and their persistence.
 *
 * <p>The store owns the machines loaded with their worlds and every save in {@code machines.yml}.
 * An entry whose world is not loaded is kept as it was read and written back at the next save.
 */
public final class MachineStore {

    /**
     * Supplies the settings, component definitions and item factory used for display models and
     * for the machine item dropped on removal.
     */
    private final CoreFactoryCore core;
    private final ProcessCatalog catalog;
    private final DrillCatalog drills;
    private final MenuFactory menus;
    private final File file;
    private final Logger log;
    private final PlacedDisplays displays;
    /** The holograms shown above machines. */
    private final HologramService holograms;

    /**
     * Keys come from key(), as "worldUid:x:y:z"; the linked map keeps insertion order, so save
     * numbers machines in the order they were placed or loaded.
     */
    private final Map<String, PlacedMachine> byKey = new LinkedHashMap<>();
    /**
     * Raw entries whose world was absent at load; save writes them back after the live machines
     * without reading them.
     */
    private final List<Map<String, Object>> preserved = new ArrayList<>();

    /**
     * Starts as a no-op so forget can always call it; onRemoved replaces it, so only the last
     * listener registered is kept.
     */
    private Consumer<PlacedMachine> removed = placed -> {};

    public MachineStore(CoreFactoryCore core, ProcessCatalog catalog, DrillCatalog drills, MenuFactory menus,
                        File file, Logger log, HologramService holograms) {
        this.core = core;
        this.catalog = catalog;
        this.drills = drills;
        this.menus = menus;
        this.file = file;
        this.log = log;
        this.holograms = holograms;
        this.displays = new PlacedDisplays(core.settings().displayScale());
    }

    /** Whatever reacts when a machine leaves the world. */
    public void onRemoved(Consumer<PlacedMachine> listener) {
        removed = listener;
    }

    public Collection<PlacedMachine> all() {
        // A copy, so callers may iterate while place, remove or load change the map.
        return List.copyOf(byKey.values());
    }

    /** Every chunk that holds a machine. */
    public Set<ChunkKey> chunkKeys() {
        // A set, so several machines in one chunk give one key; machines for which ChunkKeys.of is
        // empty add nothing.
        Set<ChunkKey> keys = new HashSet<>();
        for (PlacedMachine placed : all()) {
            ChunkKeys.of(placed.block()).ifPresent(keys::add);
        }
        return keys;
    }

    public Optional<PlacedMachine> at(Location location) {
        // Without a world no key can be built, since key() reads the world's UID.
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        // The exact-block lookup and each machine's footprint height are handed to
        // DevicePart.covering, which decides which spots to look up.
        return DevicePart.covering(location,
                spot -> Optional.ofNullable(byKey.get(key(spot))),
                placed -> Footprint.heightOf(placed.machine().id()));
    }

    /**
     * Puts a machine at a position and brings up its decor.
     *
     * @param front the face the machine looks out over
     */
    public PlacedMachine place(Location block, Machine machine, UUID owner, Face front) {
        // Fractional coordinates are dropped so the stored location and the map key sit on the
        // block grid.
        Location spot = blockOf(block);
        // A machine already at this block is forgotten, meaning its decor goes and the listener
        // runs, but its items are not dropped.
        Optional.ofNullable(byKey.get(key(spot))).ifPresent(this::forget);
        // matchMaterial gives null for an unknown name; spawnDisplay then falls back to stone if
        // the machine also has no component definition.
        Material host = Material.matchMaterial(machine.host());
        PlacedMachine placed = create(spot, machine, host);
        placed.setOwner(owner);
        // The front must be set before spawnScreen, which places the screen on that face.
        placed.setFront(front);
        // A brand-new machine carries no barrel of another block, so it needs no settling.
        placed.markSettled();
        placed.setDisplay(spawnDisplay(placed));
        placed.setTopDisplay(spawnTopDisplay(placed));
        placed.setScreen(spawnScreen(placed));
        // The machine is only registered here; nothing is saved until something calls save.
        byKey.put(key(spot), placed);
        return placed;
    }

    /**
     * Takes a machine out of the world.
     *
     * @param dropMachine whether the machine itself comes back as an item, or is simply gone
     */
    public void remove(PlacedMachine placed, boolean dropMachine) {
        // The machine leaves the map, and the listener runs, before any items are dropped.
        forget(placed);
        placed.menu().push();
        placed.menu().closeViewers();
        // The drops are copied before clearBarrel and the stored-stack clear, so after this method
        // the items exist only as the dropped stacks.
        List<ItemStack> contents = new ArrayList<>(placed.menu().drops());
        contents.addAll(placed.legacy().values());
        placed.menu().clearBarrel();
        placed.legacy().clear();

        // The centre of the block, so items spawn inside it rather than at its corner.
        Location drop = placed.block().clone().add(0.5, 0.5, 0.5);
        World world = placed.block().getWorld();
        if (world == null) {
            return;
        }
        if (dropMachine) {
            // Without a component definition no machine item is dropped, even when dropMachine is
            // true.
            ComponentDefinition definition = core.componentDefinitions().get(placed.machine().id());
            if (definition != null) {
                world.dropItemNaturally(drop, core.items().component(definition, 1));
            }
        }
        for (ItemStack item : contents) {
            world.dropItemNaturally(drop, item);
        }
    }

    /** Sets a machine's level, redraws its model and saves. */
    public void upgrade(PlacedMachine placed, int level) {
        placed.setLevel(level);
        // Only the main model is replaced, since its item model depends on the level; the top
        // display and screen stay.
        displays.remove(placed.display());
        placed.setDisplay(spawnDisplay(placed));
        save();
    }

    /** Brings back any display or screen of a machine that is missing. */
    public void ensureDisplay(PlacedMachine placed) {
        // A saved id whose entity is not found, for instance after it was removed, counts as
        // missing.
        if (placed.display() == null || Bukkit.getEntity(placed.display()) == null) {
            placed.setDisplay(spawnDisplay(placed));
        }
        if (placed.topDisplay() == null || Bukkit.getEntity(placed.topDisplay()) == null) {
            placed.setTopDisplay(spawnTopDisplay(placed));
        }
        if (placed.screen() == null || !placed.screen().present()) {
            // A screen that is only partly present is removed first, so its leftover parts do not
            // remain beside the new one.
            DeviceScreen partial = placed.screen();
            if (partial != null) {
                partial.remove();
            }
            placed.setScreen(spawnScreen(placed));
        }
    }

    /**
     * Settles a loaded machine once its barrel can be reached.
     *
     * <p>A machine still standing on its legacy host drops that block's contents and gets a barrel.
     * Stacks stored in {@code machines.yml} then move into free barrel slots; those that do not fit
     * stay stored. The machine stays unsettled while its barrel inventory is not available.
     */
    public void settle(PlacedMachine placed) {
        // Already settled or unloaded machines return at once; a later call settles them.
        if (placed.settled() || !placed.isLoaded()) {
            return;
        }
        Block block = placed.block().getBlock();
        String legacyHost = BarrelMigration.legacyHost(placed.machine().id()).orElse(null);
        // The block's material name is compared with the legacy host name; a machine with no
        // legacy host skips the conversion.
        if (legacyHost != null && block.getType().name().equals(legacyHost)) {
            dropContents(block);
            // The old contents are dropped first, as the barrel replaces the container and its
            // inventory.
            block.setType(Material.BARREL, false);
            // The cached barrel is dropped so the next lookup reads the new block.
            placed.menu().forgetBarrel();
            log.info("machines.yml: the " + placed.machine().id() + " at " + describe(placed.block())
                    + " stood on a " + legacyHost + "; it now stands on a barrel.");
        }

        Optional<Inventory> held = placed.menu().barrel().inventory();
        // Returns without marking settled, so a later call retries; the block conversion above
        // does not repeat, because the block is now a barrel.
        if (held.isEmpty()) {
            return;
        }
        if (!placed.legacy().isEmpty()) {
            Inventory barrel = held.get();
            // A barrel slot counts as free only when it exists in this barrel and holds an empty
            // item.
            IntPredicate free = index -> Barrel.has(barrel, index) && ItemRefs.isEmpty(Barrel.itemAt(barrel, index));
            // Each stored slot index is mapped to a barrel index; for stored {0: A, 5: B}, if 0's
            // barrel slot is empty and 5's is taken, A moves and B stays in kept.
            BarrelMigration.Plan<Integer, ItemStack> plan =
                    BarrelMigration.plan(placed.legacy(), placed.menu()::barrelIndexOf, free);
            for (Map.Entry<Integer, ItemStack> move : plan.moved().entrySet()) {
                Barrel.setItemAt(barrel, move.getKey(), move.getValue());
            }
            log.info("machines.yml: moved " + plan.moved().size() + " stored stack(s) of the "
                    + placed.machine().id() + " at " + describe(placed.block()) + " into its barrel.");
            if (!plan.kept().isEmpty()) {
                log.warning("machines.yml: " + plan.kept().size() + " stored stack(s) of the "
                        + placed.machine().id() + " at " + describe(placed.block())
                        + " were kept in machines.yml, since their barrel slots are taken.");
            }
            // The stored stacks shrink to those that did not fit.
            placed.legacy().clear();
            placed.legacy().putAll(plan.kept());
            // Saving after a move drops the moved stacks from the file; otherwise the next load
            // would restore them again beside the copies now in the barrel.
            if (!plan.moved().isEmpty()) {
                save();
            }
        }
        placed.markSettled();
    }

    /**
     * A chunk unloaded: its machines forget their barrels, close their menus and release their
     * holograms.
     */
    public void unloaded(Chunk chunk) {
        for (PlacedMachine placed : byKey.values()) {
            Location at = placed.block();
            if (at.getWorld() == null || !at.getWorld().equals(chunk.getWorld())
                    || at.getBlockX() >> 4 != chunk.getX() || at.getBlockZ() >> 4 != chunk.getZ()) {
                continue;
            }
            // The machine stays in the map; only the barrel handle, open menus and hologram tied
            // to the unloaded chunk are released.
            placed.menu().forgetBarrel();
            placed.menu().closeViewers();
            releaseHologram(placed);
        }
    }

    /** Removes a machine's hologram, if it has one. */
    void releaseHologram(PlacedMachine placed) {
        if (placed.hologram() != null) {
            holograms.remove(placed.hologram());
            placed.setHologram(null);
        }
    }

    // Persistence

    public void load() {
        // Reloading replaces all state, including preserved entries from an earlier load.
        byKey.clear();
        preserved.clear();
        if (!file.exists()) {
            return;
        }
        ConfigurationSection root = YamlConfiguration.loadConfiguration(file).getConfigurationSection("machines");
        if (root == null) {
            return;
        }
        // The keys are the indices save wrote; their values are not used.
        for (String index : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(index);
            if (entry == null) {
                continue;
            }
            UUID worldId = parseUuid(entry.getString("world"));
            World world = worldId == null ? null : Bukkit.getWorld(worldId);
            // A missing, malformed or unloaded world keeps the entry raw, for save to write back.
            if (world == null) {
                preserved.add(entry.getValues(true));
                continue;
            }
            Optional<Machine> machine = machineOf(entry.getString("id", ""));
            if (machine.isEmpty()) {
                // The entry is neither created nor preserved, so the next save leaves it out of
                // the file.
                log.warning("machines.yml: a machine of unknown id '" + entry.getString("id") + "' is dropped.");
                continue;
            }
            Location at = new Location(world, entry.getInt("x"), entry.getInt("y"), entry.getInt("z"));
            // Built without decor and left unsettled; settle and ensureDisplay finish it once its
            // chunk is usable.
            PlacedMachine placed = create(at, machine.get(), Material.matchMaterial(machine.get().host()));

            ConfigurationSection slots = entry.getConfigurationSection("slots");
            if (slots != null) {
                for (String slot : slots.getKeys(false)) {
                    ItemStack item = slots.getItemStack(slot);
                    // Only numeric keys holding a stack become stored stacks, keyed by that
                    // number.
                    if (item != null && slot.matches("\\d+")) {
                        placed.legacy().put(Integer.parseInt(slot), item);
                    }
                }
            }
            // A missing progress reads as 0.
            placed.state().restore(entry.getString("process"), entry.getInt("progress"));
            if (placed.drill() != null) {
                placed.drill().restore(entry.getDouble("cycle"));
                // A missing ignore list reads as an empty list, matching save, which writes it
                // only when non-empty.
                placed.setSelection(new DrillSelection(entry.getStringList("ignore")));
            }
            placed.setOwner(parseUuid(entry.getString("owner")));
            placed.setFront(parseFace(entry.getString("front")));
            placed.setScreen(DeviceScreen.restore(parseUuid(entry.getString("screen-panel")),
                    parseUuid(entry.getString("screen-text")), parseUuid(entry.getString("screen-bezel"))));
            UUID display = parseUuid(entry.getString("display"));
            if (placed.drill() == null) {
                // Only non-drills have a level; it defaults to 1 and is clamped by LabLevels.
                placed.setLevel(LabLevels.clamp(entry.getInt("level", 1)));
                // The saved display of an upgraded machine is removed so that it is drawn again.
                if (placed.level() != 1) {
                    // An upgraded machine's saved display entity is removed and its id cleared, so
                    // ensureDisplay spawns it again with the model for its level.
                    displays.remove(display);
                    display = null;
                }
            }
            placed.setDisplay(display);
            placed.setTopDisplay(parseUuid(entry.getString("display-top")));
            // Stored under the same key format that at() and forget use.
            byKey.put(key(at), placed);
        }
    }

    /**
     * Rewrites the whole file each time: live machines first, indexed from 0, then preserved
     * entries; optional keys are left out when their value is null.
     */
    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        int index = 0;
        for (PlacedMachine placed : byKey.values()) {
            String base = "machines." + (index++) + ".";
            Location at = placed.block();
            yaml.set(base + "world", at.getWorld().getUID().toString());
            yaml.set(base + "x", at.getBlockX());
            yaml.set(base + "y", at.getBlockY());
            yaml.set(base + "z", at.getBlockZ());
            yaml.set(base + "id", placed.machine().id());
            yaml.set(base + "progress", placed.state().progress());
            yaml.set(base + "level", placed.level());
            if (placed.owner() != null) {
                yaml.set(base + "owner", placed.owner().toString());
            }
            yaml.set(base + "front", placed.front().name());
            if (placed.screen() != null && placed.screen().panel() != null) {
                yaml.set(base + "screen-panel", placed.screen().panel().toString());
            }
            if (placed.screen() != null && placed.screen().text() != null) {
                yaml.set(base + "screen-text", placed.screen().text().toString());
            }
            if (placed.screen() != null && placed.screen().bezel() != null) {
                yaml.set(base + "screen-bezel", placed.screen().bezel().toString());
            }
            if (placed.state().processId() != null) {
                yaml.set(base + "process", placed.state().processId());
            }
            if (placed.drill() != null) {
                yaml.set(base + "cycle", placed.drill().progress());
                if (!placed.selection().serialise().isEmpty()) {
                    yaml.set(base + "ignore", placed.selection().serialise());
                }
            }
            if (placed.display() != null) {
                yaml.set(base + "display", placed.display().toString());
            }
            if (placed.topDisplay() != null) {
                yaml.set(base + "display-top", placed.topDisplay().toString());
            }
            for (Map.Entry<Integer, ItemStack> slot : placed.legacy().entrySet()) {
                // Stacks not yet moved into a barrel are written under slots.N, the form load
                // reads back.
                yaml.set(base + "slots." + slot.getKey(), slot.getValue());
            }
        }
        for (Map<String, Object> raw : preserved) {
            // Preserved entries take the indices after the live machines, so their earlier index
            // keys are not kept.
            yaml.createSection("machines." + (index++), raw);
        }
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // Creates the plugin folder on first save.
                parent.mkdirs();
            }
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is only logged; the caller carries on and the old file, if any,
            // stays.
            log.log(Level.SEVERE, "Could not save machines to " + file.getName(), e);
        }
    }

    private void forget(PlacedMachine placed) {
        byKey.remove(key(placed.block()));
        displays.remove(placed.display());
        displays.remove(placed.topDisplay());
        if (placed.screen() != null) {
            placed.screen().remove();
            placed.setScreen(null);
        }
        releaseHologram(placed);
        // The listener runs last, when the machine is out of the map and its decor is gone.
        removed.accept(placed);
    }

    private Optional<Machine> machineOf(String id) {
        Optional<Machine> machine = catalog.machine(id);
        // The process catalog is asked first, so an id found in both catalogs loads as a process
        // machine.
        return machine.isPresent() ? machine : drills.machine(id);
    }

    private PlacedMachine create(Location at, Machine machine, Material host) {
        Optional<DrillDefinition> drill = drills.drill(machine.id());
        MachineLayout layout = drill.isPresent()
                ? MachineLayouts.drill(machine.name(), drill.get().kind())
                : MachineLayouts.of(machine);
        // A mismatch is only warned about; the slot counts below follow the layout, not the
        // machine definition.
        if (layout.inputSlots().size() != machine.inputSlots()
                || layout.outputSlots().size() != machine.outputSlots()
                || layout.fuelSlots().size() != machine.fuelSlots()) {
            log.warning("The menu of machine '" + machine.id() + "' does not have the slots processes.yml gives it.");
        }

        MachineSlots slots = new MachineSlots(
                layout.inputSlots().size(), layout.outputSlots().size(), layout.fuelSlots().size());
        // A drill takes no fuel.
        Set<ItemRef> fuels = drill.isPresent() ? Set.of() : ProcessEngine.FUEL;
        PlacedMachine placed = new PlacedMachine(at, machine, host,
                menus.create(machine, layout, at, slots, fuels));
        // A non-null drill() marks a drill elsewhere in this class: it skips levels and keeps its
        // plain model.
        drill.ifPresent(definition -> {
            placed.setDrill(new DrillState(definition));
            placed.setMining(new DrillMining());
        });
        return placed;
    }

    /** Spawns the machine's model as a display entity. */
    private UUID spawnDisplay(PlacedMachine placed) {
        ComponentDefinition definition = core.componentDefinitions().get(placed.machine().id());
        // Without a component definition the model is a plain block of the host material, or stone
        // when the host is unknown.
        ItemStack item = definition == null
                ? new ItemStack(placed.host() == null ? Material.STONE : placed.host())
                : levelModel(core.items().machine(definition), placed);
        return displays.spawn(placed.block(), item);
    }

    /**
     * Swaps the plain model for the model of the machine's level.
     *
     * <p>Drills and level-1 machines keep the plain model.
     */
    private static ItemStack levelModel(ItemStack item, PlacedMachine placed) {
        // Level 1 uses the default item model, so only upgraded non-drills get a new key.
        if (placed.drill() != null || placed.level() == 1) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The model key is derived from the machine id and level, in the corefactory
            // namespace.
            String key = ItemFactory.displayKey(LabLevels.modelId(placed.machine().id(), placed.level()));
            meta.setItemModel(new NamespacedKey("corefactory", key));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Floats the tip over a tower's top cell; a one-cell machine has none. */
    private UUID spawnTopDisplay(PlacedMachine placed) {
        // Machines one cell high return null, which save writes as no display-top key.
        if (Footprint.heightOf(placed.machine().id()) <= 1) {
            return null;
        }
        ComponentDefinition definition = core.componentDefinitions().get(placed.machine().id());
        if (definition == null) {
            return null;
        }
        ItemStack item = DevicePart.topItem(core.items().machine(definition), placed.machine().id());
        // One block above the base, over the tower's second cell.
        return displays.spawn(placed.block().clone().add(0, 1, 0), item);
    }

    /** Creates the screen on the machine's front. */
    private DeviceScreen spawnScreen(PlacedMachine placed) {
        // The screen is sized by the footprint height and set on the front face.
        return DeviceScreen.create(
                placed.block().getWorld(), placed.block(), placed.front(),
                Footprint.heightOf(placed.machine().id()));
    }

    /** Drops whatever a container block holds in front of it and empties it. */
    private static void dropContents(Block block) {
        if (!(block.getState() instanceof Container container)) {
            return;
        }
        Location drop = block.getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack item : container.getInventory().getContents()) {
            // Empty and air slots are skipped.
            if (item != null && !item.getType().isAir()) {
                block.getWorld().dropItemNaturally(drop, item);
            }
        }
        // Emptied so the contents exist only as the dropped items once the block is replaced.
        container.getInventory().clear();
    }

    private static String describe(Location location) {
        return location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    private static Location blockOf(Location location) {
        // Coordinates are truncated to block integers, leaving yaw and pitch at zero.
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private static String key(Location location) {
        // For example "uuid:10:64:-3"; a null world throws here, which is why at() checks it
        // first.
        return location.getWorld().getUID() + ":" + location.getBlockX() + ":" + location.getBlockY()
                + ":" + location.getBlockZ();
    }

    private static Face parseFace(String text) {
        // A missing or unknown face name yields null instead of an exception.
        if (text == null) {
            return null;
        }
        try {
            return Face.valueOf(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static UUID parseUuid(String text) {
        // Missing or malformed text yields null, which load treats like an absent value.
        if (text == null) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Turns a machine definition into its menu. */
    public interface MenuFactory {
        MachineMenu create(Machine machine, MachineLayout layout, Location at, MachineSlots slots, Set<ItemRef> fuels);
    }
}

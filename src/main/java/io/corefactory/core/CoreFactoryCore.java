package io.corefactory.core;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.BlockEditor;
import io.corefactory.api.BlockGenerator;
import io.corefactory.api.ClientEffects;
import io.corefactory.api.CoreFactoryApi;
import io.corefactory.api.Mechanic;
import io.corefactory.api.PlacedTnt;
import io.corefactory.api.ProtectionService;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.config.ConfigValues;
import io.corefactory.core.config.CoreSettings;
import io.corefactory.core.config.DefinitionParser;
import io.corefactory.core.config.Messages;
import io.corefactory.core.display.PlacedDisplays;
import io.corefactory.core.engine.Blast;
import io.corefactory.core.engine.BlockJobs;
import io.corefactory.core.engine.ClaimGuard;
import io.corefactory.core.engine.Effects;
import io.corefactory.core.engine.Explosions;
import io.corefactory.core.engine.ProtectionImpl;
import io.corefactory.core.engine.Tasks;
import io.corefactory.core.engine.TntManager;
import io.corefactory.core.engine.Visuals;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.item.ItemFactory;
import io.corefactory.core.mechanics.Mechanics;
import io.corefactory.core.mechanics.Toolkit;
import io.corefactory.core.placement.PlacedTntFile;
import io.corefactory.core.placement.PlacedTntStore;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.radiation.Radiation;
import io.corefactory.core.recipe.RecipeRegistrar;
import io.corefactory.core.recipe.RecipeSpec;
import io.corefactory.core.research.ResearchService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.plugin.Plugin;

/**
 * The shared TNT and explosion engine. It owns the definitions, the placed TNT registry,
 * the crafting recipes and the block-placement orchestrator, and is reached by optional modules
 * through {@link CoreFactoryApi}.
 *
 * <p>The core registers its own built-in <em>mechanics</em> into the {@link Mechanic} registry,
 * built against a {@link Toolkit}. Modules may add or replace mechanics via
 * {@link #registerMechanic(Mechanic)}.
 */
public final class CoreFactoryCore implements CoreFactoryApi {

    private final Plugin plugin;
    private final Logger log;
    private final ClientEffects clientEffects;

    // ----- engine components --------------------------------------------------------------
    private final ItemFactory items = new ItemFactory();
    private final RecipeRegistrar recipes;
    private final PlacedTntStore store = new PlacedTntStore();
    private final ProtectionImpl protection;
    private final Effects effects;
    private final Explosions explosions;
    private final Blast blast;
    private final BlockJobs jobs;
    private final TntManager manager;
    private final PlacedDisplays displays;
    private final Radiation radiation;

    // ----- live registries ----------------------------------------------------------------
    private final Map<String, TntDefinition> definitions = new LinkedHashMap<>();
    private final Map<String, RecipeSpec> tntRecipes = new LinkedHashMap<>();
    private final Map<String, ComponentDefinition> components = new LinkedHashMap<>();
    private final Map<String, OreDefinition> ores = new LinkedHashMap<>();
    private final Map<String, Mechanic> mechanics = new LinkedHashMap<>();

    /** The research ledger, supplied by the host. */
    private ResearchService research;
    /** The process catalog, supplied by the host. */
    private ProcessCatalog processes;
    /** Stable ids of every item that has an ore and/or component meaning, set by the host. */
    private Set<String> itemComponentIds = Set.of();

    private CoreSettings settings;
    private Messages messages;

    private PlacedTntFile placedFile;
    private boolean placedLoaded;
    /** Raw config maps kept so mechanic registration can re-derive definitions without a re-read. */
    private Map<String, Object> cachedTnts;
    private Map<String, Object> cachedItems;
    /** The engine's tick counter, advanced once per {@link #tick()}. */
    private long tick;

    public CoreFactoryCore(Plugin plugin, BlockEditor blockEditor, ClientEffects clientEffects) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.clientEffects = clientEffects;

        // Defaults come from an empty config, so every component built below has settings before
        // the first reload(). Until then messages are built with no section.
        this.settings = CoreSettings.from(Map.of());
        this.messages = new Messages(null);

        this.recipes = new RecipeRegistrar(plugin, items);
        this.protection = new ProtectionImpl(settings);
        this.effects = new Effects(settings);
        this.explosions = new Explosions(effects);
        this.blast = new Blast(plugin, effects, explosions, settings);
        // Block jobs call back with the coordinates of each block they overwrite, so any TNT
        // record there is dropped together with its links.
        this.jobs = new BlockJobs(plugin, blockEditor, settings, this::forgetOverwritten);
        this.manager = new TntManager(this);
        this.displays = new PlacedDisplays(settings.displayScale());
        this.radiation = new Radiation(items);

        // Build the mechanics against a toolkit of live components. The messages supplier is read
        // lazily so mechanics always see the messages of the latest reload.
        Toolkit toolkit = new Toolkit(effects, explosions, blast, () -> messages, radiation);
        for (Mechanic mechanic : new Mechanics(toolkit).all()) {
            mechanics.put(mechanic.id(), mechanic);
        }
    }

    /** Wires the placed-TNT persistence. */
    public void setPlacedFile(PlacedTntFile file) {
        this.placedFile = file;
    }

    /**
     * Installs new settings and parses the given TNT + item config maps into ready definitions.
     * Safe to call more than once (a reload); the recipe set is rebuilt each time.
     */
    public int reload(Map<String, Object> config, Map<String, Object> tntFile, Map<String, Object> itemFile) {
        // Settings are replaced first, and the components below are then reconfigured in place,
        // because they were given the old instance at construction.
        this.settings = CoreSettings.from(config);
        this.messages = new Messages(ConfigValues.optionalSection(config, "messages"));
        protection.reconfigure(settings);
        effects.reconfigure(settings);
        blast.reconfigure(settings);
        jobs.reconfigure(settings);
        displays.reconfigure(settings.displayScale());

        // The raw maps are kept so registerMechanic() can parse again against the new mechanic
        // set.
        this.cachedTnts = tntFile;
        this.cachedItems = itemFile;
        return applyDefinitions();
    }

    /** Re-parses the TNT + component definitions from the raw configs against the current mechanics. */
    private int applyDefinitions() {
        DefinitionParser.Definitions parsed =
                DefinitionParser.parse(cachedTnts, cachedItems, mechanics.keySet(), log);

        // Each registry is cleared before refilling, so entries dropped from the config disappear
        // on reload instead of lingering.
        definitions.clear();
        definitions.putAll(parsed.tnts());
        tntRecipes.clear();
        tntRecipes.putAll(parsed.tntRecipes());
        components.clear();
        components.putAll(parsed.components());

        if (settings.debug()) {
            log.info("Loaded " + definitions.size() + " TNT types and "
                    + components.size() + " components.");
        }

        // Recipes are rebuilt only after all three registries hold the fresh definitions.
        int registered = recipes.registerAll(definitions, tntRecipes, components);
        log.info("Registered " + registered + " crafting recipes.");
        manager.resetCooldowns(); // fresh reloads start with no residual delay
        // The count covers TNT types and components only. Ores and mechanics are not included.
        return definitions.size() + components.size();
    }

    @Override
    public void registerMechanic(Mechanic mechanic) {
        // An id that is already present keeps its original position in iteration order, and only
        // the mechanic is swapped.
        Mechanic previous = mechanics.put(mechanic.id(), mechanic);
        if (previous != null) {
            log.info("Mechanic '" + mechanic.id() + "' replaced an earlier registration.");
        }
        // Re-derive definitions so any TNT using this mechanic resolves to the new implementation.
        // Harmless before the first reload (no cached config yet).
        if (cachedTnts != null) {
            applyDefinitions();
        }
    }

    // ----- placed-TNT lifecycle -----------------------------------------------------------

    /** Loads saved placements, rebuilds anchor zones, and cleans up stale displays. */
    public void loadPlaced() {
        store.load(placedFile == null ? Map.of() : placedFile.read(), log);
        // Set even when no file is wired. Until this point savePlaced() does nothing, so an
        // autosave before loading cannot overwrite the saved file with an empty store.
        placedLoaded = true;

        protection.clearAnchors();
        // Anchors are rebuilt from the current definitions. reload() must therefore run before
        // this, or no anchor definition resolves and no zones are added.
        for (PlacedTnt placed : store.all()) registerSpecial(placed);

        // Any display not referenced by a placed TNT is orphaned.
        int removed = displays.sweepOrphans(ownedDisplays());
        if (removed > 0) log.info("Removed " + removed + " orphaned TNT displays.");
    }

    /** Adds a claim guard to the protection service. */
    public void addClaimGuard(ClaimGuard guard) {
        protection.addGuard(guard);
    }

    /** Persists placed TNTs, once they have been loaded. Also run on the autosave interval. */
    public void savePlaced() {
        if (placedFile != null && placedLoaded) placedFile.write(store.snapshot());
    }

    /** Sets the world-visual implementation. */
    public void setVisuals(Visuals visuals) {
        effects.setVisuals(visuals);
    }

    /** Shuts down the block job queue. */
    public void shutdown() {
        jobs.shutdown();
    }

    /** Per-tick housekeeping: resets per-tick counters, runs placed ticks, sweeps and autosaves. */
    public void tick() {
        // The counter is incremented first, so the first call sees tick 1, and the interval checks
        // below first pass at tick 5, 100 and so on.
        tick++;
        effects.beginTick();
        protection.beginTick();
        // Drive placed-TNT custom ticks on a cheap interval. Definitions/mechanics are
        // resolved live so a reload takes effect without restarting the loop.
        if (tick % 5 == 0) runPlacedTicks();
        // Drop records for loaded placements whose block is no longer TNT.
        if (tick % 100 == 0) sweepStalePlaced();
        radiation.tick(tick);
        // saveIntervalTicks() must be positive. A value of zero makes this modulo throw an
        // ArithmeticException on every tick.
        if (tick % settings.saveIntervalTicks() == 0) savePlaced();
    }

    /**
     * {@code true} if TNT mechanics should be suspended in {@code world}: its name is listed in the
     * {@code disabled-worlds} setting (case-insensitive).
     */
    public boolean isDisabledWorld(World world) {
        // The world name is lowercased with the root locale, so a match needs disabledWorlds() to
        // hold lowercase names.
        return world != null && settings.disabledWorlds().contains(world.getName().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Unregisters placed TNT whose chunk is loaded but whose block is no longer TNT, so stale
     * records and links do not accumulate. Placements in unloaded chunks are left alone.
     */
    private void sweepStalePlaced() {
        // The loop walks a copy because unregister() removes from the store while it runs.
        for (PlacedTnt placed : new ArrayList<>(store.all())) {
            org.bukkit.Location at = placed.location();
            // A shift by 4 turns block coordinates into chunk coordinates (16 blocks per chunk),
            // and it floors negatives, so block x -1 lands in chunk -1. Unloaded chunks are
            // skipped so that getBlock() below is only used on loaded ones.
            if (!at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) continue;
            if (at.getBlock().getType() != org.bukkit.Material.TNT) unregister(placed);
        }
    }

    /** Delivers the cheap periodic tick to every placed TNT whose mechanic wants one. */
    private void runPlacedTicks() {
        // The loop walks a copy because onPlacedTick may place or unregister records during the
        // loop.
        for (PlacedTnt placed : new ArrayList<>(store.all())) {
            TntDefinition definition = definitions.get(placed.tntId());
            if (definition == null) continue;
            Mechanic mechanic = mechanics.get(definition.mechanic());
            // An interval of zero or less means the mechanic takes no placed ticks.
            if (mechanic == null || mechanic.placedTickInterval() <= 0) continue;
            long period = mechanic.placedTickInterval();
            // Fire whenever we pass a multiple of the period (the run cadence is 5 ticks).
            if (tick % period < 5L) mechanic.onPlacedTick(placed, definition, this);
        }
    }

    // ----- placement helpers --------------------------------------------------------------

    /** Registers a freshly placed TNT block: record, network node, and optional display entity. */
    public PlacedTnt place(org.bukkit.Location blockLocation, TntDefinition definition, org.bukkit.entity.Player placer) {
        // Replace any record already at this block (unregister() also drains its links).
        store.get(blockLocation).ifPresent(this::unregister);
        PlacedTnt placed = store.put(blockLocation, definition.id());
        if (placer != null) {
            placed.setOwner(placer.getUniqueId());
            if (settings.directionFromPlayer()) {
                // Horizontal facing of the placer seeds the relative desired direction.
                org.bukkit.util.Vector facing = placer.getLocation().getDirection().setY(0);
                // Flattening can leave a near-zero vector when the placer looks almost straight up
                // or down. In that case no direction is set, rather than normalising a tiny or
                // zero vector.
                if (facing.lengthSquared() > 0.01) placed.setDirection(facing.normalize());
            }
        }
        if (settings.customTextures()) {
            placed.setDisplayId(displays.spawn(placed.location(),
                    items.tnt(definition, 1)));
        }
        registerSpecial(placed);
        return placed;
    }

    /** Removes one record: unlinks it, drops its display, releases any anchor zone it held. */
    public void unregister(PlacedTnt placed) {
        unlinkAll(placed);
        store.remove(placed.location());
        displays.remove(placed.displayId());
        // Runs for every record, using the same block key that registerSpecial adds anchors under.
        protection.removeAnchor(PlacedTntStore.key(placed.location()));
    }

    /**
     * Tears down a placed TNT's engine-managed footprint: unlinks and drops its record/display,
     * and (when {@code clearBlock} is set and the block is still TNT) removes the block.
     */
    public void forget(PlacedTnt placed, boolean clearBlock) {
        unregister(placed);
        if (clearBlock) {
            org.bukkit.block.Block block = placed.location().getBlock();
            // Only a block that is still TNT is cleared. Passing false sets it to air without
            // applying physics updates.
            if (block.getType() == org.bukkit.Material.TNT) block.setType(org.bukkit.Material.AIR, false);
        }
    }

    /**
     * Called when a block job overwrites a position: any TNT recorded there is gone, so drop its
     * record and unlink it.
     */
    private void forgetOverwritten(org.bukkit.World world, int x, int y, int z) {
        org.bukkit.Location at = new org.bukkit.Location(world, x, y, z);
        store.get(at).ifPresent(this::unregister);
    }

    /** Adds a symmetric link between two placed TNTs. */
    public boolean link(PlacedTnt a, PlacedTnt b) {
        // Location.equals compares exact coordinates, yaw and pitch, not just the block. The
        // method returns true even when both links already existed.
        if (a.location().equals(b.location())) return false;
        // sameBlock checks keep each side's link list free of duplicates, so calling this twice
        // adds nothing.
        if (!containsLink(a, b.location())) a.links().add(b.location());
        if (!containsLink(b, a.location())) b.links().add(a.location());
        return true;
    }

    /** Symmetrically removes every link touching {@code placed}. */
    public void unlinkAll(PlacedTnt placed) {
        for (org.bukkit.Location other : new ArrayList<>(placed.links())) {
            // Removes the back-reference on each other end. Ends that no longer have a record are
            // skipped, and this side is cleared regardless.
            store.get(other).ifPresent(end -> end.links().removeIf(l -> sameBlock(l, placed.location())));
        }
        placed.links().clear();
    }

    private static boolean containsLink(PlacedTnt placed, org.bukkit.Location target) {
        return placed.links().stream().anyMatch(link -> sameBlock(link, target));
    }

    static boolean sameBlock(org.bukkit.Location a, org.bukkit.Location b) {
        // Worlds are compared by identity, not by name.
        return a.getWorld() == b.getWorld()
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    /** Aims a placed TNT: normalised, zero becomes unset. */
    public void aim(PlacedTnt placed, org.bukkit.util.Vector direction) {
        // A squared length under 0.0001 (length under 0.01) counts as no aim and clears the
        // direction. This also avoids normalising a zero vector.
        placed.setDirection(direction.lengthSquared() < 0.0001 ? null : direction.normalize());
    }

    private void registerSpecial(PlacedTnt placed) {
        TntDefinition definition = definitions.get(placed.tntId());
        // Only the "anchor" mechanic claims a protection zone, sized by the definition's radius
        // and keyed by block so unregister() can release it.
        if (definition != null && "anchor".equals(definition.mechanic())) {
            protection.addAnchor(PlacedTntStore.key(placed.location()), placed.location(),
                    definition.radius());
        }
    }

    private Collection<UUID> ownedDisplays() {
        List<UUID> owned = new ArrayList<>();
        // Placements without a display entity contribute nothing, so only real display ids protect
        // displays from the orphan sweep.
        for (PlacedTnt placed : store.all()) if (placed.displayId() != null) owned.add(placed.displayId());
        return owned;
    }

    // ----- read accessors (not part of the public API) ------------------------------------

    public CoreSettings settings() { return settings; }
    public Messages messages() { return messages; }
    public ItemFactory items() { return items; }
    public RecipeRegistrar recipes() { return recipes; }
    public Map<String, RecipeSpec> tntRecipes() { return Collections.unmodifiableMap(tntRecipes); }
    public Map<String, ComponentDefinition> componentDefinitions() { return Collections.unmodifiableMap(components); }

    /** Replaces the loaded ore definitions. */
    public void setOres(java.util.List<OreDefinition> definitions) {
        this.ores.clear();
        // On duplicate ids the later definition wins.
        for (OreDefinition o : definitions) this.ores.put(o.id(), o);
    }

    public Collection<OreDefinition> ores() { return Collections.unmodifiableCollection(ores.values()); }

    /** Installs the research ledger. */
    public void setResearch(ResearchService service) {
        this.research = Objects.requireNonNull(service, "service");
    }

    public ResearchService research() {
        if (research == null) throw new IllegalStateException("No research service is set. Call setResearch during enable.");
        return research;
    }

    /** Installs the process catalog. */
    public void setProcesses(ProcessCatalog catalog) {
        this.processes = Objects.requireNonNull(catalog, "catalog");
    }

    public ProcessCatalog processes() {
        if (processes == null) throw new IllegalStateException("No process catalog is set. Call setProcesses during enable.");
        return processes;
    }

    /** Registers the host's set of known, stable component/ore ids. */
    public void setItemComponentIds(Set<String> ids) {
        // Set.copyOf takes an immutable snapshot, so later changes to the caller's set do not show
        // here. It rejects null elements.
        this.itemComponentIds = Set.copyOf(ids);
    }

    /** The known stable item ids. Empty until the host registers them. */
    public Set<String> itemComponentIds() {
        return itemComponentIds;
    }

    /** Resolves the ore id on an item, if any. */
    public java.util.Optional<String> oreIdOf(org.bukkit.inventory.ItemStack item) {
        return items.oreId(item);
    }

    /** Creates an ore item of a loaded definition, or empty if the ore id is unknown. */
    public java.util.Optional<org.bukkit.inventory.ItemStack> createOreItem(String id, int amount) {
        // An unknown ore id gives empty, and so does an empty result from the item factory.
        return java.util.Optional.ofNullable(ores.get(id)).flatMap(ore -> items.ore(ore, amount));
    }

    /** The registered mechanic for a definition's {@code mechanic} id, if any. */
    public java.util.Optional<Mechanic> mechanicOf(TntDefinition definition) {
        return mechanic(definition.mechanic());
    }

    /** The detonation orchestrator. */
    public TntManager manager() {
        return manager;
    }

    /** Subscribes an observer to every detonation the engine performs. */
    public void addDetonationObserver(io.corefactory.core.engine.DetonationObserver observer) {
        manager.addObserver(observer);
    }

    /** The radiation system. */
    public Radiation radiation() {
        return radiation;
    }

    // ----- CoreFactoryApi -----------------------------------------------------------------

    @Override public Plugin plugin() { return plugin; }

    @Override public long currentTick() { return tick; }

    @Override public Collection<TntDefinition> definitions() {
        return Collections.unmodifiableCollection(definitions.values());
    }

    @Override public Optional<TntDefinition> definition(String id) {
        return Optional.ofNullable(definitions.get(id));
    }

    @Override public Collection<Mechanic> mechanics() {
        return Collections.unmodifiableCollection(mechanics.values());
    }

    @Override public Optional<Mechanic> mechanic(String id) {
        return Optional.ofNullable(mechanics.get(id));
    }

    @Override public Optional<PlacedTnt> placedAt(org.bukkit.Location blockLocation) {
        return store.get(blockLocation);
    }

    @Override public Collection<PlacedTnt> placedTnts() {
        return store.all();
    }

    @Override public Optional<String> tntIdOf(org.bukkit.inventory.ItemStack item) {
        return items.tntId(item);
    }

    @Override public Optional<org.bukkit.inventory.ItemStack> createTntItem(String id, int amount) {
        return definition(id).map(d -> items.tnt(d, amount));
    }

    @Override public Optional<org.bukkit.inventory.ItemStack> createComponentItem(String id, int amount) {
        return Optional.ofNullable(components.get(id)).map(c -> items.component(c, amount));
    }

    @Override public ClientEffects clientEffects() { return clientEffects; }

    @Override public ProtectionService protection() { return protection; }

    @Override public void submitBlockChanges(org.bukkit.World world, BlockChangeSet changes, Runnable onComplete) {
        jobs.submit(world, changes, onComplete);
    }

    @Override public void submitBlockGenerator(org.bukkit.World world, BlockGenerator generator, Runnable onComplete) {
        jobs.submit(world, generator, onComplete);
    }

    @Override public void ignite(PlacedTnt placed, org.bukkit.entity.Entity source) {
        manager.ignite(placed, source);
    }

    /** Explicit-cause ignition. See {@link TntManager#ignite(PlacedTnt, org.bukkit.entity.Entity, BlockIgniteEvent.IgniteCause)}. */
    public void ignite(PlacedTnt placed, org.bukkit.entity.Entity source, BlockIgniteEvent.IgniteCause cause) {
        manager.ignite(placed, source, cause);
    }

    @Override public void detonate(String tntId, org.bukkit.Location origin, org.bukkit.entity.Entity source,
                                   org.bukkit.util.Vector direction, int depth) {
        // An unknown TNT id does nothing at all. If a placed record sits at the origin it is
        // passed along, otherwise null is passed.
        definition(tntId).ifPresent(def -> manager.detonate(def, origin, source, direction, depth,
                placedAt(origin).orElse(null)));
    }

    @Override public void scheduleLater(long delayTicks, Runnable task) {
        Tasks.later(plugin, delayTicks, task);
    }
}

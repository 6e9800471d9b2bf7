/*
 * Starts and stops the CoreFactory features on a Paper server. onLoad runs before any world exists
 * and only prepares the achievements datapack metadata. onEnable reads the YAML files and builds
 * the core, then builds each feature service in dependency order. It wires the services to each
 * other through constructor arguments, consumer sources and setters, registers their listeners,
 * the /cf command tree and their periodic tasks on one shared TickScheduler, and finally starts
 * them. onDisable cancels the ticks first, then shuts the services down roughly in reverse, saves
 * machine, achievement and placed-TNT data and clears the global provider.
 */
package io.corefactory.paper;

import com.mojang.brigadier.tree.LiteralCommandNode;

import io.corefactory.api.CoreFactoryProvider;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.deposit.DepositSettings;
import io.corefactory.core.deposit.DepositStore;
import io.corefactory.core.deposit.DrillYield;
import io.corefactory.core.deposit.ScannerSettings;
import io.corefactory.core.drill.DrillCatalog;
import io.corefactory.core.geology.GeologyService;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.oil.OilSettings;
import io.corefactory.core.placement.PlacedTntFile;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.process.ProcessEngine;
import io.corefactory.core.research.ResearchTree;
import io.corefactory.core.upgrade.LabLevels;
import io.corefactory.core.water.WaterPart;
import io.corefactory.core.water.WaterSettings;
import io.corefactory.paper.achievement.AchievementCatalog;
import io.corefactory.paper.achievement.AchievementDatapack;
import io.corefactory.paper.achievement.AchievementStore;
import io.corefactory.paper.achievement.AchievementTracker;
import io.corefactory.paper.artillery.ArtilleryIds;
import io.corefactory.paper.artillery.ArtilleryRuntime;
import io.corefactory.paper.chunks.ChunkKeeper;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.chunks.ChunkTickets;
import io.corefactory.paper.command.CfCommand;
import io.corefactory.paper.command.CoreFactoryCommand;
import io.corefactory.paper.config.DefaultsMerger;
import io.corefactory.paper.config.YamlMaps;
import io.corefactory.paper.effects.SpriteEffects;
import io.corefactory.paper.energy.ChartCommand;
import io.corefactory.paper.energy.ChartService;
import io.corefactory.paper.energy.DeviceListener;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyEffects;
import io.corefactory.paper.energy.EnergyPlacementListener;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.EnergyStore;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.friends.FriendStore;
import io.corefactory.paper.friends.Friends;
import io.corefactory.paper.friends.FriendsCommand;
import io.corefactory.paper.geology.DepositChunkListener;
import io.corefactory.paper.geology.DepositGenerator;
import io.corefactory.paper.geology.GeologyCommand;
import io.corefactory.paper.geology.GeologyListener;
import io.corefactory.paper.geology.GeologyWorker;
import io.corefactory.paper.gui.GuiListener;
import io.corefactory.paper.guide.GuideBook;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.hook.BukkitClientEffects;
import io.corefactory.paper.hook.ContainerProtection;
import io.corefactory.paper.hook.GriefPreventionGuard;
import io.corefactory.paper.hook.WorldEditBlockEditor;
import io.corefactory.paper.hook.WorldGuardGuard;
import io.corefactory.paper.ledger.DepositLedger;
import io.corefactory.paper.listener.DeviceBlast;
import io.corefactory.paper.listener.IgnitionListener;
import io.corefactory.paper.listener.InteractionListener;
import io.corefactory.paper.listener.LockListener;
import io.corefactory.paper.listener.PlaceableItemGuard;
import io.corefactory.paper.listener.PlacementListener;
import io.corefactory.paper.listener.ProtectionListener;
import io.corefactory.paper.listener.RecipeRestoreListener;
import io.corefactory.paper.lock.TntLocks;
import io.corefactory.paper.logistics.CapWarningThrottle;
import io.corefactory.paper.logistics.LogisticsListener;
import io.corefactory.paper.logistics.LogisticsPlacement;
import io.corefactory.paper.logistics.LogisticsService;
import io.corefactory.paper.machine.BarrelConcealment;
import io.corefactory.paper.machine.DrillRates;
import io.corefactory.paper.machine.DrillResources;
import io.corefactory.paper.machine.DrillTicker;
import io.corefactory.paper.machine.HopperListener;
import io.corefactory.paper.machine.ItemRefs;
import io.corefactory.paper.machine.LabUpgradeRates;
import io.corefactory.paper.machine.MachineInteractions;
import io.corefactory.paper.machine.MachineListener;
import io.corefactory.paper.machine.MachineMenu;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.MachineTicker;
import io.corefactory.paper.machine.RefineryTicker;
import io.corefactory.paper.machine.SolarPanelListener;
import io.corefactory.paper.oil.OilListener;
import io.corefactory.paper.oil.OilService;
import io.corefactory.paper.oil.OilStore;
import io.corefactory.paper.pack.BundledPack;
import io.corefactory.paper.radiation.GeigerDisplay;
import io.corefactory.paper.research.ResearchCommand;
import io.corefactory.paper.research.ResearchConsoleUi;
import io.corefactory.paper.research.ResearchGateListener;
import io.corefactory.paper.research.ResearchRuntime;
import io.corefactory.paper.scanner.DepositScanner;
import io.corefactory.paper.turret.TurretCommand;
import io.corefactory.paper.turret.TurretRuntime;
import io.corefactory.paper.vertical.VerticalListener;
import io.corefactory.paper.vertical.VerticalService;
import io.corefactory.paper.vertical.VerticalSettings;
import io.corefactory.paper.vertical.VerticalStore;
import io.corefactory.paper.water.WaterListener;
import io.corefactory.paper.water.WaterService;
import io.corefactory.paper.water.WaterStore;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The fields hold the services that onDisable, reloadConfiguration and the chunk task still need
 * after onEnable returns. Most are set to null as they are shut down, so a disable that follows a
 * failed or partial enable skips whatever was never built.
 */
public final class CoreFactoryPlugin extends JavaPlugin {

    private CoreFactoryCore core;
    private ResearchTree researchTree;
    private ProcessCatalog processCatalog;
    private List<OreDefinition> oreDefinitions;
    /**
     * Stays null while the server's data pack format is unknown; writeAdvancements reads it again
     * when it finds it null.
     */
    private AchievementDatapack.DataFormat dataFormat;
    private AchievementStore achievementStore;
    private AchievementTracker achievements;
    /**
     * Drives every periodic task; it must be cancelled before any service it calls is shut down.
     */
    private TickScheduler ticks;
    private ChunkKeeper chunkKeeper;
    private TurretRuntime turrets;
    private ArtilleryRuntime artillery;
    private ResearchRuntime research;
    private MachineStore machines;
    private SpriteEffects sprites;
    private HologramService holograms;
    private BarrelConcealment concealment;
    private EnergyService energy;
    private ChartService charts;
    private LogisticsService logistics;
    private VerticalService vertical;
    private ContainerProtection containers;
    private EnergyEffects energyEffects;
    private WaterService water;
    private OilService oil;

    @Override
    public void onLoad() {
        BundledPack.install(this);
        // Worlds are not loaded yet during onLoad, so the level folder is worked out from
        // server.properties rather than from a World.
        File level = levelFolder();
        // orElse(null) turns an unknown format into null, which selects the removal branch below.
        dataFormat = AchievementDatapack.dataFormat(
                level, getClass().getClassLoader()).orElse(null);
        try {
            if (dataFormat == null) {
                // Without a known format the pack is removed until the world has loaded.
                AchievementDatapack.remove(level);
                getLogger().warning("Could not read this server's data pack format yet,"
                        + " so the achievements datapack was removed for this start."
                        + " It is written once the world has loaded.");
            } else {
                // Only the pack metadata is written at this stage; the advancement files need the
                // achievement catalog and are written later by writeAdvancements.
                AchievementDatapack.writePackMeta(level, dataFormat);
            }
        } catch (IOException error) {
            // A failed datapack update is only logged, and the plugin keeps loading.
            getLogger().log(Level.WARNING, "Could not update the achievements datapack.", error);
        }
    }

    @Override
    public void onEnable() {
        PluginManager manager = getServer().getPluginManager();
        CorePermissions.register(manager);
        // Either plugin satisfies the requirement. Returning here leaves every field null, which
        // the null checks in onDisable rely on.
        if (manager.getPlugin("WorldEdit") == null
                && manager.getPlugin("FastAsyncWorldEdit") == null) {
            getLogger().severe("WorldEdit or FastAsyncWorldEdit is required and neither was found."
                    + " Disabling CoreFactory.");
            manager.disablePlugin(this);
            return;
        }

        // Bundled files are copied only when absent, so edits the server owner has made are kept.
        saveDefaultConfig();
        saveResourceIfMissing("tnts.yml");
        saveResourceIfMissing("items.yml");
        saveResourceIfMissing("materials.yml");
        saveResourceIfMissing("processes.yml");
        saveResourceIfMissing("ores.yml");
        saveResourceIfMissing("research.yml");
        DefaultsMerger.merge(this);

        // Research, processes and ores are parsed once per enable. reloadConfiguration reuses
        // these parsed objects and does not read the three files again.
        researchTree = ResearchTree.parse(
                YamlMaps.loadFile(new File(getDataFolder(), "research.yml")), getLogger());
        // The raw map is kept because DrillCatalog.parse reads drill entries from the same file
        // further down.
        Map<String, Object> processesFile = YamlMaps.loadFile(new File(getDataFolder(), "processes.yml"));
        processCatalog = ProcessCatalog.parse(processesFile, getLogger());
        oreDefinitions = OreDefinition.parse(
                YamlMaps.loadSection(new File(getDataFolder(), "ores.yml"), "ores"), getLogger());

        WorldEditBlockEditor blockEditor = new WorldEditBlockEditor(getLogger());
        // During a normal startup no world may be loaded yet, and then the editor check is
        // skipped.
        if (!getServer().getWorlds().isEmpty()) {
            blockEditor.verify(getServer().getWorlds().get(0));
        }
        // The core needs visuals and ores before reloadConfiguration runs core.reload. loadPlaced
        // must come after reloadConfiguration, because the placed-TNT file is only set there, from
        // the data file name in the freshly loaded settings.
        core = new CoreFactoryCore(this, blockEditor, new BukkitClientEffects());
        ticks = new TickScheduler(getLogger());
        sprites = new SpriteEffects(this, ticks,
                getConfig().getBoolean("effects.enabled", true),
                getConfig().getInt("effects.max-sprites", 600));
        core.setVisuals(sprites);
        core.setOres(oreDefinitions);
        reloadConfiguration();
        core.loadPlaced();
        // This runs after the config is loaded because the integration switches are read from it.
        // The guards are attached to the core that now exists.
        registerIntegrations(manager);
        // Other plugins reach the core through this provider; onDisable sets it back to null.
        CoreFactoryProvider.set(core);

        // The research runtime also owns the database that DepositLedger.open uses further down.
        research = ResearchRuntime.open(this, getConfig(), researchTree);
        core.setResearch(research.service());
        core.setProcesses(processCatalog);
        manager.registerEvents(new ResearchGateListener(core, research.service()), this);
        // Players online when the plugin is loaded mid-session.
        for (Player online : Bukkit.getOnlinePlayers()) {
            research.service().load(online.getUniqueId());
        }
        manager.registerEvents(new PlacementListener(core), this);
        manager.registerEvents(new RecipeRestoreListener(core), this);
        manager.registerEvents(new IgnitionListener(core), this);
        manager.registerEvents(new LockListener(core, new TntLocks(core)), this);
        manager.registerEvents(new ProtectionListener(core), this);

        // The store is loaded once here. The achievement-save task writes it every 6000 ticks, and
        // onDisable writes it once more.
        achievementStore = new AchievementStore(new File(getDataFolder(), "achievements.yml"), getLogger());
        achievementStore.load();
        // The catalog is built from the core, research tree, process catalog and ore list;
        // reloadConfiguration builds it again after a config reload.
        achievements = new AchievementTracker(this, core, achievementStore,
                AchievementCatalog.build(core, researchTree, processCatalog, oreDefinitions));
        // Finished research awards its achievement.
        research.service().onFinished(achievements::researched);
        // Must follow the tracker's creation, because writeAdvancements writes
        // achievements.catalog() into the datapack.
        writeAdvancements();
        manager.registerEvents(achievements, this);
        manager.registerEvents(new InteractionListener(core, achievements), this);
        manager.registerEvents(new GuiListener(), this);

        // Deposits live in the research database, which is why research.close() comes late in
        // onDisable.
        DepositStore deposits = DepositLedger.open(research.database(), getLogger());
        DepositSettings depositSettings = DepositSettings.from(configData(), getLogger());
        DrillYield drillYield = DrillRates.read(
                getConfig().getDoubleList("drill-rates"), getLogger());
        LabLevels labLevels = LabUpgradeRates.read(
                getConfig().getDoubleList("machine-upgrades.speed"), getLogger());
        // putIfAbsent keeps the first definition for a repeated ore id, and the LinkedHashMap
        // keeps the order of ores.yml. For example, if two entries both use id "copper", the
        // earlier one is the one drills and resources see.
        java.util.Map<String, OreDefinition> oreById = new java.util.LinkedHashMap<>();
        for (OreDefinition ore : oreDefinitions) {
            oreById.putIfAbsent(ore.id(), ore);
        }
        manager.registerEvents(new DepositChunkListener(new DepositGenerator(
                deposits, depositSettings, oreDefinitions)), this);
        GeologyWorker geology = new GeologyWorker(core, new GeologyService(oreDefinitions), getLogger());
        manager.registerEvents(new GeologyListener(core, geology, deposits,
                depositSettings, achievements, sprites), this);
        ProcessCatalog processes = processCatalog;
        ItemRefs itemRefs = new ItemRefs(core);
        // Item limits come from ItemRefs, so the engine caps stacks by the configured item
        // definitions.
        ProcessEngine engine = new ProcessEngine(processes, ProcessEngine.FUEL,
                itemRefs::limit);
        holograms = new HologramService(
                getConfig().getBoolean("holograms.enabled", true),
                getConfig().getDouble("holograms.view-distance", 32.0));
        manager.registerEvents(holograms, this);
        DrillCatalog drills = DrillCatalog.parse(
                processesFile, core.componentDefinitions(), getLogger());
        // The save callback checks for null because machines is only assigned on the next
        // statement. A save requested before then is skipped.
        DrillResources resources = new DrillResources(oreById,
                () -> { if (machines != null) machines.save(); });
        // The factory builds each machine's GUI. The research console gets the research UI; every
        // other machine gets a MachineMenu whose button looks up the placed machine at the site
        // and opens its drill resources. If nothing is placed at the site, the button does
        // nothing.
        machines = new MachineStore(core, processes, drills, (machine, layout, site, slots, fuels) -> {
            if (machine.id().equals("research_console")) {
                return new ResearchConsoleUi(core, processes, machine, layout, site, research.service(), sprites);
            }
            MachineMenu menu = new MachineMenu(core, processes, machine, layout, site, slots, fuels);
            menu.onButton(player -> machines.at(site)
                    .ifPresent(placed -> resources.open(placed, player)));
            return menu;
        },
                new File(getDataFolder(), "machines.yml"), getLogger(), holograms);
        // Loading needs the factory and holograms above, so it runs only after construction.
        machines.load();
        DeviceRegistry devices = new DeviceRegistry(core, holograms, getLogger());
        energyEffects = new EnergyEffects(this, ticks);
        // Without config values, energy is saved every 300 ticks, a lab asks for 4000 and a drill
        // for 15000.
        energy = new EnergyService(machines, devices,
                new EnergyStore(new File(getDataFolder(), "energy.yml"), getLogger()),
                energyEffects,
                getConfig().getInt("energy.save-interval-ticks", 300),
                getConfig().getInt("energy.consumers.lab-demand", 4000),
                getConfig().getInt("energy.consumers.drill-demand", 15000),
                getLogger());
        energy.load();
        manager.registerEvents(new DeviceListener(core, devices, energy), this);

        // One friend list, shared by every feature that checks access.
        Friends friends = new Friends(new FriendStore(
                new File(getDataFolder(), "friends.yml"), getLogger()));
        FriendAccess friendAccess = new FriendAccess(friends);
        // The turret registry built here is passed on to artillery, logistics and the chunk task,
        // so turrets must be opened before all three.
        turrets = TurretRuntime.open(this, core, energy, devices, machines, research.service(),
                holograms, friendAccess, new File(getDataFolder(), "turrets.yml"), getLogger());
        manager.registerEvents(turrets.listener(), this);
        turrets.register(ticks);
        artillery = ArtilleryRuntime.open(this, core, energy, devices, machines,
                turrets.registry(), research.service(), friendAccess,
                new File(getDataFolder(), "artillery.yml"), getLogger());
        manager.registerEvents(artillery.listener(), this);
        manager.registerEvents(artillery.centerListener(), this);
        manager.registerEvents(artillery.targetingListener(), this);
        artillery.register(ticks);
        // One container-protection instance is shared by logistics and the hopper listener.
        containers = ContainerProtection.of(this, getConfig(), getLogger());

        vertical = new VerticalService(core, itemRefs,
                new VerticalStore(new File(getDataFolder(), "vertical.yml"), getLogger()),
                VerticalSettings.from(getConfig(), getLogger()), getLogger());

        // Defaults: at most 2000 item displays, and a cap warning shown no more than once per 10
        // minutes per throttle.
        logistics = new LogisticsService(core, machines, devices, energy, holograms,
                turrets.registry(), itemRefs, containers, vertical,
                new File(getDataFolder(), "logistics.yml"),
                getConfig().getInt("logistics.max-item-displays", 2_000),
                CapWarningThrottle.of(getConfig().getBoolean("logistics.cap-warning", true),
                        getConfig().getDouble("logistics.cap-warning-minutes", 10.0)),
                getConfig().getInt("logistics.save-interval-ticks", 300), getLogger());
        logistics.load();
        // Logistics draws grid power, so the energy service counts it among its consumers.
        energy.addConsumerSource(logistics);

        water = new WaterService(core, machines, devices, energy, holograms,
                new WaterStore(new File(getDataFolder(), "water.yml"), getLogger()),
                WaterSettings.from(configData()), getLogger());
        water.load();
        // Water takes grid power as a consumer.
        energy.addConsumerSource(water);
        // Energy and water are wired in both directions. Water was given energy at construction,
        // and energy gets water through this setter.
        energy.useWater(water);

        // Oil is built after water because it takes water in its constructor. Energy and water
        // receive oil afterwards through setters, which closes the cycle.
        oil = new OilService(core, machines, devices, water,
                new OilStore(new File(getDataFolder(), "oil.yml"), getLogger()),
                OilSettings.from(configData()), getLogger());
        oil.load();
        energy.useOil(oil);
        water.useOil(oil);

        manager.registerEvents(new EnergyPlacementListener(core, devices, energy, machines,
                research.service(), oil), this);
        manager.registerEvents(new WaterListener(core, water, oil, machines, devices,
                research.service(), friendAccess), this);
        manager.registerEvents(new OilListener(core, oil, water, machines, devices,
                research.service()), this);
        // Defaults allow one chart per grid and five in total, refreshed every 10 ticks.
        charts = new ChartService(energy, holograms, ticks,
                getConfig().getInt("charts.charts-per-grid", 1),
                getConfig().getInt("charts.charts-total", 5),
                getConfig().getInt("charts.refresh-ticks", 10), getLogger());
        manager.registerEvents(charts, this);
        manager.registerEvents(new LogisticsListener(core, logistics, vertical, machines, devices,
                new LogisticsPlacement(core, logistics, research.service()), itemRefs), this);
        manager.registerEvents(new VerticalListener(core, vertical, logistics, machines,
                research.service(), friendAccess), this);

        // Registered before the machine listener.
        DeviceBlast deviceBlast = new DeviceBlast(core, machines, devices, energy,
                logistics, water, oil, vertical);
        manager.registerEvents(deviceBlast, this);
        // The core also reports its detonations to the blast handler, so placed TNT damages
        // machines, devices and networks as well as event-driven explosions do.
        core.addDetonationObserver(deviceBlast);

        // The interactions listener receives this same instance, so it must exist before
        // MachineInteractions is created.
        MachineListener machineListener = new MachineListener(core, processes, drills, machines, devices, achievements,
                oil, friendAccess);
        manager.registerEvents(machineListener, this);
        concealment = new BarrelConcealment(this, ticks, core.clientEffects(), machines,
                getConfig().getBoolean("concealment.enabled", true),
                getConfig().getDouble("concealment.range", 48.0));
        manager.registerEvents(concealment, this);
        manager.registerEvents(new MachineInteractions(core, machines, machineListener), this);
        manager.registerEvents(new HopperListener(core, machines, containers), this);
        manager.registerEvents(new SolarPanelListener(core), this);
        // An item id counts as placeable when it is a process machine, a drill, one of the three
        // turret ids, an artillery item or command center, or a water or oil part component.
        manager.registerEvents(new PlaceableItemGuard(core,
                id -> processes.machine(id).isPresent() || drills.machine(id).isPresent()
                        || "machine_gun_turret".equals(id) || "laser_turret".equals(id)
                        || "railgun_turret".equals(id) || ArtilleryIds.isItem(id)
                        || ArtilleryIds.isCommandCenter(id)
                        || WaterPart.ofComponent(id).isPresent()
                        || OilPart.ofComponent(id).isPresent()),
                this);
        // The drill ticker is not scheduled by itself; MachineTicker calls it as part of the
        // machines task.
        DrillTicker drillTicker = new DrillTicker(machines, holograms,
                deposits, depositSettings, drillYield, oreById, energy, oil, getLogger());
        // The scanner uses the same deposit store and settings as the drill ticker and the geology
        // listener, so all three read the same deposits.
        DepositScanner depositScanner = new DepositScanner(ticks, core,
                deposits, depositSettings, ScannerSettings.from(configData(), getLogger()));
        manager.registerEvents(depositScanner, this);
        GuideBook guide = new GuideBook(core, researchTree, processCatalog, oreDefinitions);
        CoreFactoryCommand command = new CoreFactoryCommand(this, core, achievements, guide, energy,
                energyEffects, depositScanner, holograms);
        // The tree is built once and handed to Paper's COMMANDS lifecycle event with "corefactory"
        // as an alias.
        LiteralCommandNode<CommandSourceStack> cfCommand = new CfCommand(command,
                new GeologyCommand(core, deposits, depositSettings),
                new ResearchCommand(core, research.service()),
                new ChartCommand(charts),
                new FriendsCommand(friends),
                new TurretCommand(turrets.service(), turrets.registry())).node();
        getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                event -> event.registrar().register(cfCommand,
                        "CoreFactory administration, TNT catalogue and placed-TNT configuration.",
                        List.of("corefactory")));

        // The core, oil, energy, water and machines tasks run every tick; the geiger display runs
        // every 10 ticks, the resource view every 40, and the achievement save every 6000, which
        // is five minutes at 20 ticks per second.
        ticks.register("core", 1, core::tick);
        ticks.register("achievement-save", 6000, achievementStore::save);
        ticks.register("geiger", 10, new GeigerDisplay(core));
        ticks.register("resources", 40, resources::refreshOpen);
        ticks.register("oil", 1, oil::tick);
        // Logistics has no task of its own; it ticks directly after energy within the same task.
        ticks.register("energy", 1, () -> { energy.tick(); logistics.tick(); });
        ticks.register("water", 1, water::tick);
        ticks.register("machines", 1, new MachineTicker(machines, processes, engine, drillTicker,
                sprites, holograms, energy, labLevels,
                core.settings().saveIntervalTicks(), water, new RefineryTicker(oil)));
        // A chunk ticket counts only for a world that is still loaded. Defaults keep chunks loaded
        // and force at most 256 of them.
        chunkKeeper = new ChunkKeeper(ChunkTickets.of(this), uid -> Bukkit.getWorld(uid) != null,
                getLogger(),
                getConfig().getBoolean("chunks.keep-loaded", true),
                getConfig().getInt("chunks.max-forced", 256));
        // Every 100 ticks, keep the chunks holding devices loaded.
        ticks.register("chunks", 0, 100, () -> chunkKeeper.reconcile(deviceChunks(devices)));
        // The scheduler starts only after every task is registered, and the services start after
        // it.
        ticks.start(this);
        sprites.start();
        holograms.start();
        water.start();
        oil.start();
        charts.start();
        concealment.start();

        getLogger().info("CoreFactory enabled: " + core.definitions().size()
                + " TNT types, " + core.placedTnts().size() + " placed.");
    }

    @Override
    public void onDisable() {
        // Cancelling first stops every task before the services those tasks call are shut down.
        if (ticks != null) {
            ticks.cancel();
            ticks = null;
        }
        // The tickers are stopped; this returns every chunk ticket.
        if (chunkKeeper != null) {
            chunkKeeper.release();
            chunkKeeper = null;
        }
        // Artillery goes before turrets because it holds the turret registry. Oil goes before
        // water, which it holds, and energy follows its consumer sources.
        if (artillery != null) {
            artillery.shutdown();
            artillery = null;
        }
        if (turrets != null) {
            turrets.shutdown();
            turrets = null;
        }
        if (oil != null) {
            oil.shutdown();
            oil = null;
        }
        if (water != null) {
            water.shutdown();
            water = null;
        }
        if (logistics != null) {
            logistics.shutdown();
            logistics = null;
        }
        if (charts != null) {
            charts.shutdown();
            charts = null;
        }
        if (energy != null) {
            energy.shutdown();
            energy = null;
        }
        if (sprites != null) {
            sprites.stop();
            sprites = null;
        }
        // Holograms are shut down after every service that was built with them.
        if (holograms != null) {
            holograms.shutdown();
            holograms = null;
        }
        if (concealment != null) {
            concealment.stop();
            concealment = null;
        }
        // Machines are saved after energy, logistics, water and oil, which were all built on top
        // of the machine store.
        if (machines != null) {
            machines.save();
            machines = null;
        }
        // The achievement store is saved but not set to null, and neither is the core below.
        if (achievementStore != null) {
            achievementStore.save();
        }
        if (core != null) {
            // Placed TNT is saved before the core shuts down.
            core.savePlaced();
            core.shutdown();
        }
        // Research closes after the other services because the deposit ledger shares its database.
        if (research != null) {
            research.close();
            research = null;
        }
        CoreFactoryProvider.set(null);
    }

    /** Reads the level folder from {@code server.properties}. */
    private File levelFolder() {
        // Defaults to "world" when server.properties is missing, unreadable or has no level-name.
        // For example, level-name=survival gives the folder survival inside the world container,
        // with surrounding spaces trimmed.
        Properties properties = new Properties();
        File file = new File(Bukkit.getWorldContainer(), "server.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException error) {
                getLogger().log(Level.WARNING, "Could not read server.properties.", error);
            }
        }
        return new File(Bukkit.getWorldContainer(),
                properties.getProperty("level-name", "world").trim());
    }

    private void writeAdvancements() {
        // The datapack goes into the folder of the first loaded world, so nothing is written
        // without one.
        if (Bukkit.getWorlds().isEmpty()) {
            getLogger().warning("No world is loaded, so the achievements datapack was not written.");
            return;
        }
        // This is the second attempt at the format. At enable time a world is loaded, which onLoad
        // did not have.
        if (dataFormat == null) {
            // onLoad could not read the format; try again now that a world is loaded.
            dataFormat = AchievementDatapack.dataFormat(
                    levelFolder(), getClass().getClassLoader()).orElse(null);
        }
        if (dataFormat == null) {
            getLogger().warning("This server's data pack format is still unknown,"
                    + " so the achievements were not written.");
            return;
        }
        try {
            // Writes the current catalog. A failure here is logged and the function returns, which
            // also skips the loaded-check below.
            AchievementDatapack.write(Bukkit.getWorlds().get(0).getWorldFolder(),
                    achievements.catalog(), dataFormat);
        } catch (IOException error) {
            getLogger().log(Level.WARNING, "Could not write the achievements datapack.", error);
            return;
        }
        // The files can be on disk while the server has not loaded the pack; a missing root
        // advancement shows that case, and the console hint is logged.
        if (Bukkit.getAdvancement(AchievementDatapack.root()) == null) {
            getLogger().info("Achievements are in the datapack CoreFactory-achievements, but the server"
                    + " has not loaded it yet. Run in the console: datapack enable"
                    + " \"file/CoreFactory-achievements\". If that is not enough, restart once.");
        }
    }

    /**
     * Returns the count from core.reload. This also runs once during onEnable, when achievements
     * is still null, so the catalog is only rebuilt on later reloads.
     */
    public int reloadConfiguration() {
        // The Bukkit config is reread first, so configData below sees the new values.
        reloadConfig();
        File tntFile = new File(getDataFolder(), "tnts.yml");
        File itemFile = new File(getDataFolder(), "items.yml");
        Map<String, Object> tnts = YamlMaps.loadFile(tntFile);
        // Components come from items.yml and materials.yml together, while the item component ids
        // come from items.yml alone.
        Map<String, Object> items = componentsOf(itemFile, new File(getDataFolder(), "materials.yml"));
        core.setItemComponentIds(componentIdsOf(itemFile));
        int count = core.reload(configData(), tnts, items);
        // Set after reload because the file name comes from the settings the reload just read.
        core.setPlacedFile(placedTntFile());
        if (achievements != null) {
            achievements.setCatalog(AchievementCatalog.build(
                    core, researchTree, processCatalog, oreDefinitions));
        }
        return count;
    }

    public CoreFactoryCore core() {
        return core;
    }

    /**
     * Converts the live config on every call, so a reload is picked up without caching.
     */
    private Map<String, Object> configData() {
        return YamlMaps.toMap(getConfig());
    }

    private PlacedTntFile placedTntFile() {
        // The file is resolved once, from the data file name at the time this is built;
        // reloadConfiguration builds a new one each time.
        File file = new File(getDataFolder(), core.settings().dataFileName());
        return new PlacedTntFile() {
            @Override
            public Map<String, Object> read() {
                return YamlMaps.loadFile(file);
            }

            @Override
            public void write(Map<String, Object> data) {
                // A write failure is logged as severe and not rethrown to the caller.
                try {
                    YamlMaps.writeFile(file, data);
                } catch (IOException exception) {
                    getLogger().log(Level.SEVERE,
                            "Could not save placed TNT to " + file.getName(), exception);
                }
            }
        };
    }

    /**
     * Merges the components sections of the given files in order. A file without the section is
     * skipped, as are entries whose value is not a map, and the first definition of an id wins.
     * For example, if both items.yml and materials.yml define "wire", the items.yml entry is kept
     * and one warning is logged.
     */
    private Map<String, Object> componentsOf(File... files) {
        Map<String, Object> components = new LinkedHashMap<>();
        for (File file : files) {
            Map<String, Object> source = YamlMaps.loadSection(file, "components");
            if (source == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                if (!(entry.getValue() instanceof Map<?, ?>)) {
                    continue;
                }
                if (components.containsKey(entry.getKey())) {
                    getLogger().warning("Component '" + entry.getKey()
                            + "' is defined in more than one file. The first one is used.");
                    continue;
                }
                components.put(entry.getKey(), entry.getValue());
            }
        }
        // The merged map is wrapped under "components" so the result has the same shape as a
        // single item file.
        return Map.of("components", components);
    }

    /** The component ids in the file, read without the duplicate warning of
     *  {@link #componentsOf}. */
    private static Set<String> componentIdsOf(File file) {
        Map<String, Object> section = YamlMaps.loadSection(file, "components");
        // Set.copyOf gives an unmodifiable set. Unlike componentsOf, it keeps ids whose value is
        // not a map.
        return section == null ? Set.of() : Set.copyOf(section.keySet());
    }

    private void registerIntegrations(PluginManager manager) {
        // Each integration can be switched off in the config.
        if (getConfig().getBoolean("integrations.worldguard", true)
                && manager.getPlugin("WorldGuard") != null) {
            // LinkageError is caught as well because WorldGuard's classes may fail to link even
            // when the plugin is present.
            try {
                core.addClaimGuard(new WorldGuardGuard());
                getLogger().info("WorldGuard found: blasts respect region TNT flags.");
            } catch (LinkageError | RuntimeException error) {
                // Carry on without region checks.
                getLogger().warning("WorldGuard found but could not be linked;"
                        + " blasts will ignore regions. " + error);
            }
        }
        if (getConfig().getBoolean("integrations.griefprevention", true)) {
            Plugin griefPrevention = manager.getPlugin("GriefPrevention");
            if (griefPrevention != null) {
                // Only a guard that create returns is added to the core.
                GriefPreventionGuard.create(griefPrevention, getLogger())
                        .ifPresent(core::addClaimGuard);
                getLogger().info("GriefPrevention found: blasts stay out of claims.");
            }
        }
    }

    /** Every chunk holding a machine, device, water or oil part, turret or logistics piece. */
    private Set<ChunkKey> deviceChunks(DeviceRegistry devices) {
        // Called every 100 ticks by the chunks task. The set removes duplicates when several kinds
        // of piece share a chunk. It reads fields that onDisable sets to null, which is safe only
        // because the ticks are cancelled first.
        Set<ChunkKey> needed = new HashSet<>(machines.chunkKeys());
        needed.addAll(devices.chunkKeys());
        needed.addAll(water.chunkKeys());
        needed.addAll(oil.chunkKeys());
        needed.addAll(turrets.registry().chunkKeys());
        needed.addAll(logistics.chunkKeys());
        return needed;
    }

    private void saveResourceIfMissing(String name) {
        // Checking first keeps saveResource from logging that a file it will not replace already
        // exists.
        if (!new File(getDataFolder(), name).exists()) {
            saveResource(name, false);
        }
    }
}

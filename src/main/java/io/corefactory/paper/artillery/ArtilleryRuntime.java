/*
 * Builds and wires the artillery side at startup and hands its services and listeners to the
 * plugin. open reads the plugin config and tnts.yml into settings, restores saved pieces and
 * command centres, and sweeps stray marked entities in loaded chunks. It then assembles the firing
 * service with impacts and chunk holding, the command-centre service, and the targeting mode with
 * its terrain loader. register starts the periodic work: the service holds chunks, then the
 * service, shot, hazard and command-centre ticks and the targeting mode's own are scheduled.
 * shutdown stops targeting, hazards and the service in that order.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.artillery.ArtilleryFiringRules;
import io.corefactory.core.artillery.ArtillerySettings;
import io.corefactory.core.artillery.CommandCenterSettings;
import io.corefactory.core.research.ResearchService;
import io.corefactory.paper.TickScheduler;
import io.corefactory.paper.chunks.ChunkTickets;
import io.corefactory.paper.config.YamlMaps;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.turret.TurretRegistry;

import java.io.File;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Opens the artillery side: the cannons and the command centres. */
public final class ArtilleryRuntime {

  private final CommandCenterService commandCenters;
  private final ArtilleryService service;
  private final ArtilleryRegistry registry;
  private final ArtilleryHazards hazards;
  private final ArtilleryListener listener;
  private final CommandCenterListener centerListener;
  private final ListeningMode targeting;

  private ArtilleryRuntime(CommandCenterService commandCenters, ArtilleryService service, ArtilleryRegistry registry,
      ArtilleryHazards hazards, ArtilleryListener listener, CommandCenterListener centerListener,
      ListeningMode targeting) {
    this.commandCenters = commandCenters;
    this.service = service;
    this.registry = registry;
    this.hazards = hazards;
    this.listener = listener;
    this.centerListener = centerListener;
    this.targeting = targeting;
  }

  public static ArtilleryRuntime open(JavaPlugin plugin, CoreFactoryCore core, EnergyService energy,
      DeviceRegistry devices, MachineStore machines, TurretRegistry turrets, ResearchService research,
      FriendAccess friends, File saveFile, Logger log) {
    FileConfiguration bukkitConfig = plugin.getConfig();
    // Core settings are built from a plain map form of the Bukkit config.
    Map<String, Object> config = YamlMaps.toMap(bukkitConfig);
    ArtillerySettings settings = ArtillerySettings.from(config,
        YamlMaps.loadFile(new File(plugin.getDataFolder(), "tnts.yml")));
    CommandCenterSettings centerSettings = CommandCenterSettings.from(config);
    ArtilleryStore store = new ArtilleryStore(saveFile, log);
    ArtilleryStore.Saved saved = store.read();
    ArtilleryRegistry registry = new ArtilleryRegistry(core, settings, log);
    registry.load(saved.pieces());
    // Runs after load, so ownership is judged against the restored pieces.
    registry.sweepLoaded();
    CommandCenterRegistry centers = new CommandCenterRegistry(core, log, centerSettings.mapWallSize());
    centers.load(saved.centers());
    // Same order for command centres: load first, then sweep loaded chunks.
    centers.sweepLoaded();
    ArtilleryHazards hazards = new ArtilleryHazards(settings.presentation());
    ArtilleryImpacts impacts =
        new ArtilleryImpacts(core, settings, new ArtilleryFiringRules(settings), hazards);
    ArtilleryChunks chunks =
        new ArtilleryChunks(ChunkTickets.of(plugin), bukkitConfig.getBoolean("chunks.keep-loaded", true));
    ArtilleryService service = new ArtilleryService(core, registry, centers, energy, settings, store, impacts,
        chunks, saved.antimatterShots(), new Random(System.nanoTime()),
        core.settings().saveIntervalTicks(), log);
    service.flights().sweepLoaded();
    // Registers the service with the energy service as a consumer source.
    energy.addConsumerSource(service);
    CommandCenterService commandCenters = new CommandCenterService(core, service, centers, energy, centerSettings);
    // Terrain for the targeting map: a chunk-backed source behind a cache and a read budget.
    TerrainLoader terrains = new TerrainLoader(
        new ChunkTerrainSource(),
        new TerrainCache(centerSettings.terrainCacheChunks()),
        new TerrainBudget(centerSettings.terrainReadsInFlight(), centerSettings.terrainGenerationsInFlight()));
    // The targeting mode draws map terrain from the loader built above.
    ListeningMode targeting = new ListeningMode(commandCenters, centerSettings, terrains, log);
    CommandCenterDialogs dialogs = new CommandCenterDialogs(commandCenters, targeting);
    return new ArtilleryRuntime(commandCenters, service, registry, hazards,
        new ArtilleryListener(core, service, devices, machines, turrets, research, friends),
        new CommandCenterListener(core, commandCenters, devices, machines, turrets, research, dialogs, targeting, friends),
        targeting);
  }

  public ArtilleryService service() {
    return service;
  }

  public CommandCenterService commandCenters() {
    return commandCenters;
  }

  public Listener listener() {
    return listener;
  }

  public Listener centerListener() {
    return centerListener;
  }

  /** The targeting-mode listener. */
  public Listener targetingListener() {
    // Returned as a Listener, so ListeningMode is itself a Listener.
    return targeting;
  }

  public void register(TickScheduler ticks) {
    // Called before any tick task is registered.
    service.holdChunks();
    ticks.register("artillery", 1, service::tick);
    ticks.register("artillery-shots", 1, service::tickShots);
    // Hazards are registered with an interval argument of 10 where the other tasks use 1.
    ticks.register("artillery-hazards", 10, hazards::tick);
    ticks.register("command-center", 1, commandCenters::tick);
    targeting.attach(ticks);
  }

  public void shutdown() {
    // Targeting stops first, then hazards, then the service.
    targeting.shutdown();
    hazards.shutdown();
    service.shutdown();
  }
}

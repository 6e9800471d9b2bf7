package io.corefactory.paper.water;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.Consumer;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.hologram.Tone;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.PumpFuel;
import io.corefactory.core.water.PumpHologram;
import io.corefactory.core.water.PumpLevels;
import io.corefactory.core.water.WaterFlow;
import io.corefactory.core.water.WaterGrid;
import io.corefactory.core.water.WaterKind;
import io.corefactory.core.water.WaterNode;
import io.corefactory.core.water.WaterPart;
import io.corefactory.core.water.WaterRules;
import io.corefactory.core.water.WaterSettings;
import io.corefactory.core.water.WaterSource;
import io.corefactory.core.water.WaterText;
import io.corefactory.paper.audio.MachineSounds;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyDevice;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.EnergySnapshots;
import io.corefactory.paper.energy.GeneratorDevice;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.machine.ItemRefs;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.oil.OilService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The water machines, end to end: place and break, respawn on chunk load, run the network solver,
 * tick the pumps, and answer for other services.
 */
public final class WaterService implements EnergyService.ConsumerSource, WaterFeed {

  /**
   * Converts per-tick amounts into the per-second rates the solver works in.
   */
  private static final double TICKS_PER_SECOND = 20.0;
  /** Hologram text and open menus refresh every half second */
  private static final long TEXT_TICKS = 10L;

  /**
   * 300 ticks, which is 15 seconds at 20 ticks per second.
   */
  private static final long SAVE_TICKS = 100L * 3L;
  /**
   * Tolerance for comparing delivered or drawn amounts against what was asked.
   */
  private static final double EPSILON = 1e-9;

  private final MachineStore machines;
  private final DeviceRegistry devices;
  private final EnergyService energy;
  private final HologramService holograms;
  private final WaterStore store;
  private final WaterSettings settings;
  private final WaterEntities entities;
  private final Logger log;

  /**
   * Insertion order is kept. solve() claims positions in this order, and the file is written in
   * it.
   */
  private final Map<String, WaterDevice> byId = new LinkedHashMap<>();
  /**
   * Keyed by block. A tall pump also maps its upper block here, unless another part held that
   * block first.
   */
  private final Map<String, WaterDevice> byBlock = new HashMap<>();
  private final Set<WaterPumpMenu> menus = new HashSet<>();

  /** The latest ask from each consumer, and the tick it was made on */
  private final Map<String, Request> requests = new HashMap<>();
  /** What the last solve gave each world, read by the pumps and the text between solves */
  private final Map<UUID, Solved> solved = new HashMap<>();

  /**
   * Counts up from 0 and is raised before any check, so the first solve runs when tick equals
   * solveTicks.
   */
  private long tick;
  private OilService oil;

  public WaterService(
      CoreFactoryCore core,
      MachineStore machines,
      DeviceRegistry devices,
      EnergyService energy,
      HologramService holograms,
      WaterStore store,
      WaterSettings settings,
      Logger log) {
    this.machines = machines;
    this.devices = devices;
    this.energy = energy;
    this.holograms = holograms;
    this.store = store;
    this.settings = settings;
    this.entities = new WaterEntities(core, holograms);
    this.log = log;
  }

  /**
   * Read the file. Entities are not spawned here; that is {@link #start()}'s job
   */
  public void load() {
    for (WaterDevice device : store.read()) {
      if (!register(device)) {
        log.warning("water.yml: two water blocks share a position. The second is dropped.");
      }
    }
  }

  /** Spawn the entities of every part whose chunk is loaded */
  public void start() {
    for (WaterDevice device : List.copyOf(byId.values())) {
      ensure(device);
    }
  }

  public void shutdown() {
    save();
    for (WaterDevice device : byId.values()) {
      release(device);
    }
  }

  /**
   * The fewest source water blocks a pump needs to run.
   */
  public int sourceMinBlocks() {
    return settings.sourceMinBlocks();
  }

  // -------------------------------------------------------------- queries

  /**
   * Whether a block reaches a pipe network, answered from the grid of the last solve.
   */
  @Override
  public boolean joinedToPipe(Location block) {
    if (block.getWorld() == null) {
      return false;
    }
    Solved current = solved.get(block.getWorld().getUID());
    return current != null && current.grid().pipeAttached(posOf(block));
  }

  public Optional<WaterDevice> at(Location block) {
    if (block.getWorld() == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(byBlock.get(WaterDevice.key(block.getWorld().getUID(), posOf(block))));
  }

  public List<WaterDevice> all() {
    return List.copyOf(byId.values());
  }

  /** The chunks that hold a water part. */
  public Set<ChunkKey> chunkKeys() {
    Set<ChunkKey> keys = new HashSet<>();
    for (WaterDevice device : all()) {
      keys.add(ChunkKey.of(device.world(), device.pos().x(), device.pos().z()));
    }
    return keys;
  }

  /** Whether the chunk holding a part is loaded. */
  public boolean isLoaded(WaterDevice device) {
    return loaded(device);
  }

  public Optional<WaterDevice> byId(String id) {
    return Optional.ofNullable(byId.get(id));
  }

  public Location location(WaterDevice device) {
    Pos pos = device.pos();
    return new Location(Bukkit.getWorld(device.world()), pos.x(), pos.y(), pos.z());
  }

  /**
   * Whether the block above {@code lower} is free: no water part, machine or energy device stands
   * there, and the block itself is not solid.
   */
  public boolean spaceAbove(Location lower) {
    if (lower.getWorld() == null) {
      return false;
    }
    Location above = lower.clone().add(0, 1, 0);
    return at(above).isEmpty()
        && machines.at(above).isEmpty()
        && devices.at(above).isEmpty()
        && !above.getBlock().getType().isSolid();
  }

  // ------------------------------------------------------------------- io

  /**
   * Put a part into the world: register it, spawn its entities, and write the file down.
   *
   * @return the placed part
   * @throws IllegalStateException when a part already stands on that block
   */
  public WaterDevice place(
      Location block,
      WaterPart part,
      UUID owner,
      Face face,
      Face output,
      int level) {
    // The block must have a world, since its UID is read here.
    WaterDevice device =
        new WaterDevice(
            UUID.randomUUID().toString(),
            part,
            owner,
            block.getWorld().getUID(),
            posOf(block),
            face,
            level,
            PumpFuel.Burn.empty());
    // A null output leaves the part's output as constructed.
    if (output != null) {
      device.setOutput(output);
    }
    // A taken position throws before anything is spawned or written.
    if (!register(device)) {
      throw new IllegalStateException("a water block already stands there");
    }
    ensure(device);
    save();
    // The new part joins the network at once, instead of waiting for the next scheduled solve.
    recountSources();
    return device;
  }

  /**
   * Remove a part and return the item it drops. Open menus on it are closed, its entities are
   * removed, and the sources are counted again.
   */
  public List<ItemStack> remove(WaterDevice device) {
    // A copy is walked, so the set may change while viewers are closed.
    for (WaterPumpMenu menu : List.copyOf(menus)) {
      if (menu.pump().id().equals(device.id())) {
        menu.closeViewers();
      }
    }
    byId.remove(device.id());
    // The two-argument remove deletes only entries that map to this device.
    byBlock.remove(device.blockKey(), device);
    // the upper entry goes only if this pump holds it
    if (device.part() == WaterPart.PUMP && PumpLevels.height(device.level()) > 1) {
      // When the upper block belongs to another part, that part keeps it.
      byBlock.remove(upperKey(device), device);
    }
    release(device);
    save();
    recountSources();
    // A part with no item drops nothing.
    return entities.itemOf(device.part(), device.level())
        .map(List::of)
        .orElse(List.of());
  }

  /**
   * Respawn a loaded part's entities when either of them is missing. Parts in unloaded chunks are
   * left alone
   */
  private void ensure(WaterDevice device) {
    if (!loaded(device)) {
      return;
    }
    // Both entities alive means nothing to do. If either is missing, both are released and
    // respawned, so no duplicate is left.
    if (WaterEntities.alive(device.display()) && WaterEntities.alive(device.interaction())) {
      return;
    }
    release(device);
    Location block = location(device);
    entities.spawn(device, block);
    if (device.part() == WaterPart.PUMP) {
      entities
          .hologram(block, PumpLevels.height(device.level()), pumpLines(device))
          .ifPresent(
              hologram -> {
                hologram.setTone(pumpTone(device));
                device.setHologram(hologram);
              });
    }
  }

  /** Change a pump's level and respawn its entities if it is loaded */
  public void upgrade(WaterDevice pump, int level) {
    // Read before setLevel, so the grow check compares the old height with the new.
    boolean wasTall = PumpLevels.height(pump.level()) > 1;
    pump.setLevel(level);
    // a pump that grows tall claims the block above, unless another part already holds it
    if (!wasTall && PumpLevels.height(level) > 1) {
      byBlock.putIfAbsent(upperKey(pump), pump);
    }
    // ensure() returns early while the old entities are alive, so they are released first to force
    // a respawn at the new level.
    if (loaded(pump)) {
      release(pump);
      ensure(pump);
    }
    save();
  }

  /**
   * Give this service the oil service the pumps draw diesel from.
   */
  public void useOil(OilService oil) {
    this.oil = Objects.requireNonNull(oil, "oil");
  }

  // --------------------------------------------------------------- fuel

  public void addFuel(WaterDevice pump, int count) {
    PumpFuel.Burn burn = pump.burn();
    // Fuel past the capacity is dropped, and the running burn time is kept.
    pump.setBurn(new PumpFuel.Burn(Math.min(PumpFuel.CAPACITY, burn.items() + count), burn.ticksLeft()));
    save();
  }

  // ------------------------------------------------------------ reading

  /** What a pump's menu shows, read off the last solve */
  public record PumpReading(
      double delivered,
      double capacity,
      int source,
      int minimum,
      double satisfaction,
      int demandW,
      boolean running,
      String power) {}

  public PumpReading reading(WaterDevice pump) {
    Solved current = solved.get(pump.world());
    // with no solve for the world yet, or no output for this pump, delivered reads zero
    double delivered = current == null
        ? 0.0
        : current.result().pumpOutput().getOrDefault(pump.pos(), 0.0);
    boolean powered = PumpLevels.powered(pump.level());
    return new PumpReading(
        delivered,
        settings.pumpFlow().get(pump.level() - 1),
        pump.source(),
        settings.sourceMinBlocks(),
        powered ? energy.satisfaction(consumerKey(pump)) : 0.0,
        powered ? demandOf(pump) : 0,
        pump.running(),
        powerLine(pump));
  }

  /** The power line of a pump's reading */
  private String powerLine(WaterDevice pump) {
    // Checked in order: no energy grid, then no source, then the power line.
    if (!energy.connected(consumerKey(pump))) {
      return WaterText.noGrid();
    }
    if (!pump.hasSource(settings.sourceMinBlocks())) {
      return WaterText.noSource();
    }
    return WaterText.power(energy.satisfaction(consumerKey(pump)), demandOf(pump));
  }

  public void openMenu(Player player, WaterDevice pump, ItemRefs refs) {
    WaterPumpMenu menu = new WaterPumpMenu(this, pump, refs);
    menus.add(menu);
    menu.open(player);
  }

  public void closeMenu(WaterPumpMenu menu, Player player) {
    menus.remove(menu);
    // The menu is dropped before it absorbs the player's items.
    menu.absorb(player);
  }

  /** The lines a pump shows, wherever it shows them */
  public List<String> status(WaterDevice pump) {
    return pumpLines(pump);
  }

  // ----------------------------------------------------- chunk lifecycle

  /** A chunk came back. Sweep leftover entities, then respawn the parts in it */
  public void onChunkLoad(Chunk chunk) {
    // Leftover entities are swept before the respawn, so parts in this chunk are not shown twice.
    WaterEntities.sweep(chunk);
    for (WaterDevice device : List.copyOf(byId.values())) {
      if (inChunk(device, chunk)) {
        ensure(device);
      }
    }
  }

  /** A chunk is unloading. Remove the entities of the parts in it */
  public void onChunkUnload(Chunk chunk) {
    for (WaterDevice device : byId.values()) {
      if (inChunk(device, chunk)) {
        release(device);
      }
    }
  }

  // --------------------------------------------------------------- tick

  /**
   * One pass of the service. Drive it every server tick.
   *
   * <p>The solve runs every {@link WaterSettings#solveTicks()} ticks.
   */
  public void tick() {
    tick += 1;

    // Pumps update before the solve, so a solve on this tick sees this tick's running state.
    for (WaterDevice device : byId.values()) {
      if (device.part() == WaterPart.PUMP && loaded(device)) {
        updatePump(device);
      }
    }

    // solveTicks must be above zero, or the modulo throws.
    if (tick % settings.solveTicks() == 0) {
      solve();
    }

    if (tick % TEXT_TICKS == 0) {
      refreshText();
      refreshMenus();
    }

    // The periodic save is skipped while no parts are registered.
    if (tick % SAVE_TICKS == 0 && !byId.isEmpty()) {
      save();
    }
  }

  // ---------------------------------------------------------- ConsumerSource

  /**
   * Powered pumps whose chunk is loaded. A pump without enough source water is still reported, with
   * zero demand.
   */
  @Override
  public Map<UUID, List<Consumer>> consumers() {
    Map<UUID, List<Consumer>> byWorld = new HashMap<>();
    for (WaterDevice device : byId.values()) {
      if (device.part() != WaterPart.PUMP || !PumpLevels.powered(device.level()) || !loaded(device)) {
        continue;
      }
      // A pump without source stays listed but asks for zero watts.
      double demand = device.hasSource(settings.sourceMinBlocks()) ? demandOf(device) : 0.0;
      byWorld
          .computeIfAbsent(device.world(), key -> new ArrayList<>())
          .add(new Consumer(consumerKey(device), device.pos(), demand, true));
    }
    return byWorld;
  }

  // ------------------------------------------------------------ WaterFeed

  /**
   * Record the water a process run needs and answer whether the last solve delivers it to this
   * block.
   */
  @Override
  public boolean canSupply(Location block, int processTicks) {
    if (block.getWorld() == null) {
      return false;
    }
    // The rate is in units per second. With 10 units per run and a 100-tick run, 10 * 20 / 100 =
    // 2. A run of zero or fewer ticks counts as 1.
    double rate = settings.unitPerProcessRun() * TICKS_PER_SECOND / Math.max(1, processTicks);
    UUID world = block.getWorld().getUID();
    Pos pos = posOf(block);
    // The ask is recorded before any check fails, so the next solve sees it even when this call
    // answers false.
    requests.put(
        EnergySnapshots.consumerId(world, pos.x(), pos.y(), pos.z()),
        new Request(rate, tick));
    Solved current = solved.get(world);
    if (current == null) {
      return false;
    }
    Optional<WaterNode> node = current.grid().node(pos);
    // Only a consumer node can be supplied. A pipe or pump on this block answers false.
    if (node.isEmpty() || node.get().kind() != WaterKind.CONSUMER) {
      return false;
    }
    // EPSILON absorbs rounding in the solved flow, so delivery equal to the rate passes.
    return current.result().consumerDelivered().getOrDefault(pos, 0.0) + EPSILON >= rate;
  }

  @Override
  public Optional<String> waterLine(Location block) {
    if (block.getWorld() == null) {
      return Optional.empty();
    }
    UUID world = block.getWorld().getUID();
    Pos pos = posOf(block);
    Solved current = solved.get(world);
    if (current == null || !current.grid().pipeAttached(pos)) {
      return Optional.empty();
    }
    Request request = requests.get(EnergySnapshots.consumerId(world, pos.x(), pos.y(), pos.z()));
    // A request older than the window reads as nothing requested.
    double requested = request == null || tick - request.tick() > requestWindow()
        ? 0.0
        : request.unitsPerSecond();
    return Optional.of(
        WaterText.consumerLine(current.result().consumerDelivered().getOrDefault(pos, 0.0), requested));
  }

  /**
   * Decide whether a nuclear reactor may run, from the water in its own block and the water the last
   * solve delivers to its pipe network.
   */
  @Override
  public boolean nuclearMayRun(Location block, boolean underwaterRuleMet) {
    if (block.getWorld() == null) {
      // With no world, the underwater rule alone decides.
      return underwaterRuleMet;
    }
    boolean ownWater = block.getBlock().getType() == Material.WATER;
    Solved current = solved.get(block.getWorld().getUID());
    Pos pos = posOf(block);
    boolean pipe = current != null && current.grid().pipeAttached(pos);
    // This is the water delivered across the reactor's whole network, not to its block alone.
    double delivered = pipe ? current.result().deliveredIn(current.grid().networkOf(pos)) : 0.0;
    return WaterRules.nuclearMayRun(ownWater, underwaterRuleMet, pipe, delivered);
  }

  // ----------------------------------------------------------- internals

  private boolean register(WaterDevice device) {
    // A taken position changes nothing and reports false.
    if (byBlock.containsKey(device.blockKey())) {
      return false;
    }
    byId.put(device.id(), device);
    byBlock.put(device.blockKey(), device);
    // a tall pump also claims the block above, unless a part is already there
    if (device.part() == WaterPart.PUMP && PumpLevels.height(device.level()) > 1) {
      String upper = upperKey(device);
      // The upper block stays mapped to the other part, so at() there returns that part.
      if (byBlock.containsKey(upper)) {
        log.warning("A level " + device.level() + " pump at " + device.pos().x() + " "
            + device.pos().y() + " " + device.pos().z() + " has a water part in the block above it. "
            + "The part is kept, and the pump's upper block is shared.");
      } else {
        byBlock.put(upper, device);
      }
    }
    return true;
  }

  /** The key of the block above a pump */
  private static String upperKey(WaterDevice device) {
    return WaterDevice.key(device.world(), new Pos(device.pos().x(), device.pos().y() + 1, device.pos().z()));
  }

  /**
   * The most source water found at any pump or splitter on this pump's network, capped at one over
   * the minimum. A pump on no network counts only its own.
   */
  private int networkSource(WaterDevice pump) {
    World world = Bukkit.getWorld(pump.world());
    if (world == null) {
      return 0;
    }
    // Counting stops at one over the minimum. With a minimum of 3, no count goes past 4.
    int cap = settings.sourceMinBlocks() + 1;
    // The chunk check comes first, so the probe never reads a block in an unloaded chunk. Such
    // blocks count as no water.
    WaterSource.BlockProbe probe =
        (x, y, z) ->
            world.isChunkLoaded(x >> 4, z >> 4)
                && world.getBlockAt(x, y, z).getType() == Material.WATER;
    Solved current = solved.get(pump.world());
    // A negative network means the pump joins no network. It is also -1 when the world has no
    // solve yet.
    int network = current == null ? -1 : current.grid().networkOf(pump.pos());
    if (network < 0) {
      return WaterSource.sourceBlocks(pump.pos().x(), pump.pos().y(), pump.pos().z(), probe, cap);
    }
    int best = 0;
    for (Pos pos : current.grid().networks().get(network)) {
      Optional<WaterNode> node = current.grid().node(pos);
      if (node.isEmpty()
          || (node.get().kind() != WaterKind.PUMP
              && node.get().kind() != WaterKind.SPLITTER_T
              && node.get().kind() != WaterKind.SPLITTER_X)) {
        continue;
      }
      // A pump counts its own source blocks. A splitter counts the water around it.
      int count =
          node.get().kind() == WaterKind.PUMP
              ? WaterSource.sourceBlocks(pos.x(), pos.y(), pos.z(), probe, cap)
              : WaterSource.sourceAround(pos.x(), pos.y(), pos.z(), probe, cap);
      best = Math.max(best, count);
      // Nothing can beat the cap, so the walk stops once one part reaches it.
      if (best >= cap) {
        break;
      }
    }
    return best;
  }

  /**
   * Solve, then count every loaded pump's source against the network as it stands now.
   *
   * <p>Run from {@link #place} and {@link #remove}, so the pumps do not wait for their next source
   * check.
   */
  private void recountSources() {
    // Solve first, so networkSource reads the grid as it stands after the change.
    solve();
    for (WaterDevice device : byId.values()) {
      if (device.part() == WaterPart.PUMP && loaded(device)) {
        // Setting the source with this tick restarts the pump's check interval.
        device.setSource(networkSource(device), tick);
      }
    }
  }

  private void updatePump(WaterDevice pump) {
    // A negative check tick means the source was never counted.
    if (pump.sourceCheckedAt() < 0
        || tick - pump.sourceCheckedAt() >= settings.sourceCheckTicks()) {
      pump.setSource(networkSource(pump), tick);
    }

    boolean hasSource = pump.hasSource(settings.sourceMinBlocks());
    boolean running;
    // Three fuel modes: powered pumps run on any energy at all, diesel pumps draw oil, and the
    // rest burn items.
    if (PumpLevels.powered(pump.level())) {
      running =
          hasSource
              && energy.connected(consumerKey(pump))
              && energy.satisfaction(consumerKey(pump)) > 0;
    } else if (PumpFuel.drawsFluid(pump.level())) {
      // Diesel is drawn only when the source is met, so a pump without source spends no oil.
      running = hasSource && drawDiesel(pump);
    } else {
      // The burn state advances every tick, whether the pump runs or not.
      PumpFuel.Step step = PumpFuel.step(pump.burn(), hasSource);
      pump.setBurn(step.burn());
      running = step.running();
    }
    pump.setRunning(running);

    if (running) {
      MachineSounds.pumpRun(location(pump), pump.level(), tick);
    }
  }

  /** A pump on diesel spends oil; without a full draw, it does not run */
  private boolean drawDiesel(WaterDevice pump) {
    // without an oil service there is no diesel
    if (oil == null) {
      return false;
    }
    double wanted = PumpFuel.litresWanted(pump.level());
    double drawn = oil.draw(location(pump), Fluid.DIESEL, wanted);
    // the pump does not run on less than it asked for
    return drawn + EPSILON >= wanted;
  }

  /**
   * Every world's result is built first and published together, so readers never see half a solve.
   */
  private void solve() {
    // Build every world's result first and publish them together at the end
    Map<UUID, List<WaterNode>> nodes = new HashMap<>();
    // The first node on a position keeps it
    Map<UUID, Set<Pos>> taken = new HashMap<>();
    Map<UUID, List<WaterDevice>> parts = new HashMap<>();

    // Claim order is water parts, then machines, then nuclear generators. The first claim on a
    // position wins, so a water part keeps its block over a machine or generator there.
    for (WaterDevice device : byId.values()) {
      if (!loaded(device)) {
        continue;
      }
      parts.computeIfAbsent(device.world(), key -> new ArrayList<>()).add(device);
      add(nodes, taken, device.world(), nodeOf(device));
    }

    for (PlacedMachine placed : machines.all()) {
      // Drills and machines without a world take no water.
      if (!placed.isLoaded() || placed.drill() != null || placed.block().getWorld() == null) {
        continue;
      }
      Location block = placed.block();
      add(
          nodes,
          taken,
          block.getWorld().getUID(),
          WaterNode.consumer(posOf(block), EnumSet.allOf(Face.class)));
    }

    // Loaded nuclear generators join as consumers that always ask for one process run of water
    Set<String> nuclear = new HashSet<>();
    for (EnergyDevice device : devices.all()) {
      if (!(device instanceof GeneratorDevice generator)
          || generator.generatorKind() != GeneratorKind.NUCLEAR
          || !generator.isLoaded()) {
        continue;
      }
      Pos pos = generator.pos();
      // A generator is marked nuclear only when its node claimed the position. One on a block
      // already taken is not asked for.
      if (add(nodes, taken, generator.world(), WaterNode.consumer(pos, EnumSet.allOf(Face.class)))) {
        nuclear.add(EnergySnapshots.consumerId(generator.world(), pos.x(), pos.y(), pos.z()));
      }
    }

    Map<UUID, Solved> next = new HashMap<>();
    for (Map.Entry<UUID, List<WaterNode>> entry : nodes.entrySet()) {
      UUID world = entry.getKey();
      List<WaterNode> list = entry.getValue();
      WaterGrid grid = WaterGrid.of(list);

      Map<Pos, WaterFlow.PumpSupply> pumps = new HashMap<>();
      Map<Pos, Double> requested = new HashMap<>();
      for (WaterNode node : list) {
        Pos pos = node.pos();
        if (node.kind() == WaterKind.PUMP) {
          // A pump node with no registered pump gets no supply entry.
          WaterDevice pump = byBlock.get(WaterDevice.key(world, pos));
          if (pump != null) {
            // The supply uses the running flag updatePump set this tick, because tick() updates
            // pumps before it solves.
            pumps.put(pos, new WaterFlow.PumpSupply(pump.level(), pump.running()));
          }
        } else if (node.kind() == WaterKind.CONSUMER) {
          String key = EnergySnapshots.consumerId(world, pos.x(), pos.y(), pos.z());
          if (nuclear.contains(key)) {
            // A nuclear consumer needs no request. It always asks for one process run's units,
            // with no process-tick scaling.
            requested.put(pos, (double) settings.unitPerProcessRun());
            continue;
          }
          Request request = requests.get(key);
          if (request == null || tick - request.tick() > requestWindow()) {
            // no recent request from this consumer
            continue;
          }
          requested.put(pos, request.unitsPerSecond());
        }
      }

      WaterFlow.Result result = WaterFlow.solve(grid, settings.flowTable(), pumps, requested);
      next.put(world, new Solved(grid, result));

      // Redraw a pipe only when its connected faces change
      for (WaterDevice device : parts.getOrDefault(world, List.of())) {
        if (device.part() != WaterPart.PIPE) {
          continue;
        }
        // The faces are copied, so the stored set is the part's own and not the grid's.
        Set<Face> faces = Set.copyOf(grid.connectedFaces(device.pos()));
        // A pipe is redrawn only when its connected faces change.
        if (!faces.equals(device.shown())) {
          device.setShown(faces);
          entities.refresh(device, location(device));
        }
      }
    }

    // Worlds with no loaded nodes are not in next, so they lose their old result here.
    solved.clear();
    solved.putAll(next);
  }

  /** How many ticks a request still counts for */
  private long requestWindow() {
    // A request survives one missed solve. With solveTicks 20, it counts for 40 ticks.
    return 2L * settings.solveTicks();
  }

  private void refreshMenus() {
    // Closed menus are pruned before the refresh.
    menus.removeIf(candidate -> !candidate.isOpen());
    for (WaterPumpMenu menu : List.copyOf(menus)) {
      menu.refresh();
    }
  }

  private void refreshText() {
    for (WaterDevice device : byId.values()) {
      // Only pumps with a hologram are refreshed, which leaves out those in unloaded chunks.
      if (device.part() != WaterPart.PUMP || device.hologram() == null) {
        continue;
      }
      device.hologram().setTone(pumpTone(device));
      device.hologram().setLines(pumpLines(device));
    }
  }

  private Tone pumpTone(WaterDevice pump) {
    return PumpHologram.tone(hologramReading(pump));
  }

  private List<String> pumpLines(WaterDevice pump) {
    return PumpHologram.lines(hologramReading(pump));
  }

  private PumpHologram.Reading hologramReading(WaterDevice pump) {
    Solved current = solved.get(pump.world());
    // with no solve for the world yet, or no output for this pump, delivered reads zero
    double delivered = current == null
        ? 0.0
        : current.result().pumpOutput().getOrDefault(pump.pos(), 0.0);
    boolean powered = PumpLevels.powered(pump.level());
    return new PumpHologram.Reading(
        pump.level(),
        delivered,
        settings.pumpFlow().get(pump.level() - 1),
        pump.source(),
        settings.sourceMinBlocks(),
        pump.running(),
        powered && energy.connected(consumerKey(pump)),
        powered ? energy.satisfaction(consumerKey(pump)) : 0.0,
        demandOf(pump),
        pump.burn().held());
  }

  private int demandOf(WaterDevice pump) {
    return settings.pumpPowerW().get(pump.level() - 1);
  }

  private void release(WaterDevice device) {
    entities.release(device);
    if (device.hologram() != null) {
      holograms.remove(device.hologram());
      // The hologram is cleared, so refreshText skips the part until it respawns.
      device.setHologram(null);
    }
  }

  private void save() {
    store.write(List.copyOf(byId.values()));
  }

  // -------------------------------------------------------------- helpers

  private static WaterNode nodeOf(WaterDevice device) {
    return switch (device.part()) {
      case PIPE -> WaterNode.pipe(device.pos());
      case PUMP -> WaterNode.pump(device.pos());
      case TEE ->
          WaterNode.splitter(device.pos(), WaterKind.SPLITTER_T, device.face(), device.output());
      case CROSS ->
          WaterNode.splitter(device.pos(), WaterKind.SPLITTER_X, device.face(), device.output());
    };
  }

  /**
   * Add a node and claim its position. A second node on a claimed position is dropped and reported
   * false.
   */
  private static boolean add(
      Map<UUID, List<WaterNode>> nodes, Map<UUID, Set<Pos>> taken, UUID world, WaterNode node) {
    // The first node on a position keeps it, and later ones are dropped.
    if (!taken.computeIfAbsent(world, key -> new HashSet<>()).add(node.pos())) {
      return false;
    }
    nodes.computeIfAbsent(world, key -> new ArrayList<>()).add(node);
    return true;
  }

  private static boolean loaded(WaterDevice device) {
    World world = Bukkit.getWorld(device.world());
    // >> 4 gives the chunk coordinate and floors negatives. x = -1 lands in chunk -1, and x = 17
    // in chunk 1.
    return world != null
        && world.isChunkLoaded(device.pos().x() >> 4, device.pos().z() >> 4);
  }

  private static boolean inChunk(WaterDevice device, Chunk chunk) {
    return device.world().equals(chunk.getWorld().getUID())
        && (device.pos().x() >> 4) == chunk.getX()
        && (device.pos().z() >> 4) == chunk.getZ();
  }

  private static String consumerKey(WaterDevice device) {
    Pos pos = device.pos();
    return EnergySnapshots.consumerId(device.world(), pos.x(), pos.y(), pos.z());
  }

  private static Pos posOf(Location block) {
    return new Pos(block.getBlockX(), block.getBlockY(), block.getBlockZ());
  }

  // ------------------------------------------------------------ records

  /** One ask for water per second, and the tick it was made on */
  private record Request(double unitsPerSecond, long tick) {}

  /** One world's last solve, its grid and result kept together */
  private record Solved(WaterGrid grid, WaterFlow.Result result) {}
}

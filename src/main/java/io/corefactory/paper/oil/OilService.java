package io.corefactory.paper.oil;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.device.Footprint;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.oil.FluidTank;
import io.corefactory.core.oil.OilJoinPlan;
import io.corefactory.core.oil.OilJoinPlan.Kind;
import io.corefactory.core.oil.OilNetwork;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.oil.OilSettings;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.PumpLevels;
import io.corefactory.core.water.WaterGrid;
import io.corefactory.core.water.WaterNode;
import io.corefactory.core.water.WaterPart;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyDevice;
import io.corefactory.paper.energy.GeneratorDevice;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.water.WaterDevice;
import io.corefactory.paper.water.WaterService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public final class OilService {

  private static final long SAVE_TICKS = 300L;

  /** The main thread ticks twenty times a second. */
  private static final double TICK_SECONDS = 0.05;

  /** The pump level that draws diesel from the network. */
  private static final int DIESEL_PUMP_LEVEL = 2;

  /** The machine id of the refinery. */
  private static final String REFINERY = "crude_oil_refinery";

  private final MachineStore machines;
  private final DeviceRegistry devices;
  private final WaterService water;
  private final OilStore store;
  private final OilSettings settings;
  private final OilEntities entities;
  private final Logger log;

  private final Map<String, OilDevice> byId = new LinkedHashMap<>();
  private final Map<String, OilDevice> byBlock = new HashMap<>();

  /** Each network's allowance for the current tick. */
  private final Map<String, Flow> flows = new HashMap<>();

  /** What each block, tube or device, joins. */
  private Map<String, List<Join>> joins = Map.of();

  private long tick;

  public OilService(
      CoreFactoryCore core,
      MachineStore machines,
      DeviceRegistry devices,
      WaterService water,
      OilStore store,
      OilSettings settings,
      Logger log) {
    this.machines = machines;
    this.devices = devices;
    this.water = water;
    this.store = store;
    this.settings = settings;
    this.entities = new OilEntities(core);
    this.log = log;
  }

  public void load() {
    // Tubes are read with the configured capacity. A second tube at a taken block is dropped with
    // a warning.
    for (OilDevice device : store.read(settings.tubeCapacityLitres())) {
      if (!register(device)) {
        log.warning("oil.yml: two oil blocks share a position. The second is dropped.");
      }
    }

    // Runs once at load, before any network is built, so the first sync never joins tubes holding
    // different fluids.
    settleMixed();
  }

  public void start() {
    for (OilDevice device : List.copyOf(byId.values())) {
      ensure(device);
    }
  }

  public void shutdown() {
    // The devices are saved before their entities are released.
    save();

    for (OilDevice device : byId.values()) {
      entities.release(device);
    }
  }

  public Optional<OilDevice> at(Location block) {
    if (block.getWorld() == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(byBlock.get(OilDevice.key(block.getWorld().getUID(), posOf(block))));
  }

  public List<OilDevice> all() {
    return List.copyOf(byId.values());
  }

  public Set<ChunkKey> chunkKeys() {
    Set<ChunkKey> keys = new HashSet<>();
    for (OilDevice device : all()) {
      keys.add(ChunkKey.of(device.world(), device.pos().x(), device.pos().z()));
    }
    return keys;
  }

  public boolean isLoaded(OilDevice device) {
    return loaded(device);
  }

  public Optional<OilDevice> byId(String id) {
    return Optional.ofNullable(byId.get(id));
  }

  public Location location(OilDevice device) {
    Pos pos = device.pos();
    return new Location(Bukkit.getWorld(device.world()), pos.x(), pos.y(), pos.z());
  }

  public OilDevice place(Location block, OilPart part, UUID owner, Face face, Face output) {
    OilDevice device =
        new OilDevice(
            UUID.randomUUID().toString(),
            part,
            owner,
            block.getWorld().getUID(),
            posOf(block),
            face,
            settings.tubeCapacityLitres());

    if (output != null) {
      device.setOutput(output);
    }

    // A block already taken leaves the new device unregistered and unsaved.
    if (!register(device)) {
      throw new IllegalStateException("an oil tube already stands there");
    }

    // Entities are spawned first, then sync redraws the new pipe's faces, then the device is
    // saved.
    ensure(device);
    sync();
    save();
    return device;
  }

  public List<ItemStack> remove(OilDevice device) {
    byId.remove(device.id());
    // Removes the entry only while it still maps to this device.
    byBlock.remove(device.blockKey(), device);
    entities.release(device);
    save();
    // Rebuilding after removal lets neighbouring pipes redraw without this tube.
    sync();

    return entities.itemOf(device.part()).map(List::of).orElse(List.of());
  }

  public void onChunkLoad(Chunk chunk) {
    // Leftover entities in the chunk are swept before the loaded devices respawn theirs.
    OilEntities.sweep(chunk);

    for (OilDevice device : List.copyOf(byId.values())) {
      if (inChunk(device, chunk)) {
        ensure(device);
      }
    }
  }

  public void onChunkUnload(Chunk chunk) {
    // Unloading only removes the entities. The device stays registered and is still saved.
    for (OilDevice device : byId.values()) {
      if (inChunk(device, chunk)) {
        entities.release(device);
      }
    }
  }

  public void tick() {
    tick++;
    sync();

    // tick is raised before the check, so the first save is on tick 300, and then one follows
    // every 300 ticks (15 seconds at 20 ticks a second).
    if (tick % SAVE_TICKS == 0) {
      save();
    }
  }

  // ---- What the other systems draw on -------------------------------------

  /**
   * Pour this fluid into a network joined at this block, as far as the rate allows.
   *
   * @return the litres the network kept.
   */
  public double supply(Location block, Fluid fluid, double litres) {
    Objects.requireNonNull(fluid, "fluid");
    // Written as !(litres > 0) so NaN is rejected along with zero and negatives.
    if (!(litres > 0)) {
      return 0;
    }

    // Networks are tried in join order. The call stops at the first that keeps anything, so one
    // call pours into at most one network.
    for (Net net : netsAt(block, join -> join.kind() == Kind.TUBE
        || (join.kind() == Kind.SOURCE && join.gives() == fluid))) {
      double amount = Math.min(litres, allowance(net));
      // A network whose allowance is used up this tick is skipped, and the next joined network is
      // tried.
      if (amount <= 0) {
        continue;
      }

      double accepted = net.network.supply(fluid, amount);
      if (accepted > 0) {
        spend(net, accepted);
        return accepted;
      }
    }

    return 0;
  }

  /**
   * Take a fluid out at this block. The network gives what it holds, as far as the rate allows.
   *
   * @return the litres taken.
   */
  public double draw(Location block, Fluid fluid, double litres) {
    Objects.requireNonNull(fluid, "fluid");
    if (!(litres > 0)) {
      return 0;
    }

    for (Net net : netsAt(block, join -> join.kind() == Kind.TUBE || join.kind() == Kind.SINK)) {
      double amount = Math.min(litres, allowance(net));
      if (amount <= 0) {
        continue;
      }

      double given = net.network.draw(fluid, amount);
      if (given > 0) {
        spend(net, given);
        return given;
      }
    }

    return 0;
  }

  /** The litres held by every network joined at this block that holds this fluid. */
  public double available(Location block, Fluid fluid) {
    Objects.requireNonNull(fluid, "fluid");

    double total = 0;
    for (Net net : netsAt(block, join -> true)) {
      // Counts the whole network's litres whenever it holds this fluid at all. It ignores the join
      // kind and the per-tick allowance, so it can exceed what draw() gives.
      if (net.network.kinds().contains(fluid)) {
        total += net.network.litres();
      }
    }

    return total;
  }

  /** How many networks a device at this block pours this fluid into. */
  public int outputs(Location block, Fluid fluid) {
    Objects.requireNonNull(fluid, "fluid");
    return netsAt(block, join -> join.kind() == Kind.SOURCE && join.gives() == fluid).size();
  }

  /** Whether placing a two-block-tall machine that gives nothing here would mix oil networks. */
  public boolean wouldMix(Location block) {
    // Checks as a two-block-tall device that gives nothing and takes nothing.
    return wouldMix(block, 2, null);
  }

  /**
   * Whether placing a machine here -- {@code height} blocks tall, and pouring {@code gives} into what it finds -- would fuse networks that would be left holding oil they cannot have.
   *
   * <p>This is asked before anything is placed, so the answer says what the world would be like, not what it is like.
   */
  public boolean wouldMix(Location block, int height, Fluid gives) {
    World world = block.getWorld();
    if (world == null) {
      return false;
    }

    OilJoinPlan.Device candidate =
        new OilJoinPlan.Device(posOf(block), height, gives, null, false);

    return OilJoinPlan.mixesIfDevicePlaced(
        tubesOf(world.getUID()), devicesOf(world.getUID()).values(), candidate);
  }

  /** Whether placing a tube here would fuse networks that would be left holding oil they cannot have. */
  public boolean wouldMixTube(Location block) {
    World world = block.getWorld();
    if (world == null) {
      return false;
    }

    return OilJoinPlan.mixesIfTubePlaced(
        tubesOf(world.getUID()), devicesOf(world.getUID()).values(), posOf(block));
  }

  // ---- The networks --------------------------------------------------------

  /**
   * Rebuild the networks from the loaded tubes, then record what every block joins and redraw the pipes.
   */
  private void sync() {
    // Only tubes in loaded chunks join anything.
    Map<UUID, Map<Pos, OilDevice>> tubes = new HashMap<>();
    // The networks are rebuilt from scratch each tick. Only the tubes' tanks carry fluid from one
    // tick to the next.
    for (OilDevice tube : byId.values()) {
      if (loaded(tube)) {
        tubes.computeIfAbsent(tube.world(), key -> new HashMap<>()).put(tube.pos(), tube);
      }
    }

    Map<String, Net> netOfTube = new HashMap<>();
    Map<String, List<Join>> built = new HashMap<>();
    Map<UUID, WaterGrid> shown = new HashMap<>();
    List<Net> nets = new ArrayList<>();

    for (Map.Entry<UUID, Map<Pos, OilDevice>> world : tubes.entrySet()) {
      Map<Pos, OilDevice> worldTubes = world.getValue();
      Map<Pos, OilJoinPlan.Device> devices = devicesOf(world.getKey(), worldTubes.keySet());

      List<OilJoinPlan.Tube> plannedTubes = new ArrayList<>();
      for (OilDevice tube : worldTubes.values()) {
        plannedTubes.add(planTube(tube));
      }

      // The plan decides which blocks link; each network is stored at the
      // plan's id so the joins can find it.
      OilJoinPlan plan = OilJoinPlan.of(plannedTubes, devices.values());
      Net[] made = new Net[plan.networks().size()];

      for (OilJoinPlan.Network network : plan.networks()) {
        List<OilDevice> members = new ArrayList<>();
        for (Pos pos : network.tubes()) {
          members.add(worldTubes.get(pos));
        }
        // Sorting by block key makes the first member, and so the network key, the same on every
        // rebuild while that tube stays. This keeps a network's spent allowance tied to it across
        // the per-tick rebuild.
        members.sort(Comparator.comparing(OilDevice::blockKey));

        List<FluidTank> tanks = new ArrayList<>();
        for (OilDevice tube : members) {
          tanks.add(tube.tank());
        }

        Net net = new Net(members.get(0).blockKey(), tanks);
        // A network the plan does not allow still keeps its tanks but gets no OilNetwork, so
        // netsAt never returns it and no oil moves through it.
        net.network = network.allowed() ? new OilNetwork(tanks) : null;
        nets.add(net);
        // Indexing by plan id needs the ids to run from 0 to one less than the network count. Any
        // other id throws here.
        made[network.id()] = net;

        for (OilDevice tube : members) {
          netOfTube.put(tube.blockKey(), net);
        }
      }

      for (OilDevice tube : worldTubes.values()) {
        built.put(tube.blockKey(), joinsOf(plan.joinsAt(tube.pos()), made));
      }

      // Every block of a device's footprint gets the joins found there.
      for (OilJoinPlan.Device device : devices.values()) {
        for (Pos block : device.footprint()) {
          // Appends rather than replaces, so a device block reached by several networks keeps a
          // join for each.
          built
              .computeIfAbsent(OilDevice.key(world.getKey(), block), key -> new ArrayList<>())
              .addAll(joinsOf(plan.joinsAt(block), made));
        }
      }

      shown.put(world.getKey(), shownGrid(worldTubes, devices));
    }

    Set<String> keys = new LinkedHashSet<>();
    for (Net net : nets) {
      keys.add(net.key);
    }
    // Allowances of networks that no longer exist are dropped. A network whose first tube is
    // unchanged keeps what it already spent this tick.
    flows.keySet().retainAll(keys);
    // Replaced whole, so queries between syncs see the joins from the last sync.
    joins = built;

    // Redraw each loaded pipe whose connected faces changed.
    for (OilDevice device : byId.values()) {
      WaterGrid grid = shown.get(device.world());
      if (device.part() != OilPart.PIPE || grid == null || !loaded(device)) {
        continue;
      }

      // A pipe's entities are refreshed only when its connected faces change, not on every sync.
      Set<Face> faces = Set.copyOf(grid.connectedFaces(device.pos()));
      if (!faces.equals(device.shown())) {
        device.setShown(faces);
        entities.refresh(device, location(device));
      }
    }
  }

  /**
   * The shape of a tube, as the shared joining rules read it: where it is, what shape it is, and what fluid it holds.
   */
  private static OilJoinPlan.Tube planTube(OilDevice tube) {
    return new OilJoinPlan.Tube(tube.pos(), nodeOf(tube), tube.tank().fluid().orElse(null));
  }

  private static List<Join> joinsOf(List<OilJoinPlan.Join> planned, Net[] made) {
    List<Join> joins = new ArrayList<>(planned.size());
    for (OilJoinPlan.Join join : planned) {
      joins.add(new Join(made[join.network()], join.kind(), join.gives()));
    }
    return joins;
  }

  /**
   * The topology the picture is drawn from.
   *
   * <p>Water's grid is used for the shape: the tubes, plus every device block as a consumer open on all faces. Its network numbers are meaningless here.
   */
  private static WaterGrid shownGrid(
      Map<Pos, OilDevice> tubes, Map<Pos, OilJoinPlan.Device> devices) {

    List<WaterNode> nodes = new ArrayList<>();
    for (OilDevice tube : tubes.values()) {
      nodes.add(nodeOf(tube));
    }

    Set<Pos> taken = new HashSet<>(tubes.keySet());
    for (OilJoinPlan.Device device : devices.values()) {
      for (Pos block : device.footprint()) {
        // A device block that is also a tube position adds no second node.
        if (taken.add(block)) {
          // Open on all faces, so any pipe beside any device block is drawn connected to it.
          nodes.add(WaterNode.consumer(block, EnumSet.allOf(Face.class)));
        }
      }
    }

    return WaterGrid.of(nodes);
  }

  /**
   * The networks joined at this block that may move oil and whose join passes the filter, each once.
   */
  private List<Net> netsAt(Location block, java.util.function.Predicate<Join> wanted) {
    World world = block.getWorld();
    if (world == null) {
      return List.of();
    }

    Set<Net> found = new LinkedHashSet<>();
    for (Join join : joins.getOrDefault(OilDevice.key(world.getUID(), posOf(block)), List.of())) {
      // Networks that may not move oil are left out before the filter is applied.
      if (join.net().network != null && wanted.test(join)) {
        found.add(join.net());
      }
    }

    // LinkedHashSet keeps join order and lists a network reached by several joins only once.
    return List.copyOf(found);
  }

  private double allowance(Net net) {
    Flow flow = flows.computeIfAbsent(net.key, key -> new Flow());
    if (flow.tick != tick) {
      flow.tick = tick;
      // Each network may move pipeFlowLitresPerSecond × 0.05 litres per tick, shared by supply and
      // draw together. For example, 100 L/s gives 5 litres per tick. The allowance is refilled on
      // the first use in a new tick, not every tick.
      flow.litres = settings.pipeFlowLitresPerSecond() * TICK_SECONDS;
    }

    return flow.litres;
  }

  private void spend(Net net, double litres) {
    // Only called after allowance() for the same network in the same call, so the entry exists.
    Flow flow = flows.get(net.key);
    // Clamped at zero, so the remaining allowance never goes negative.
    flow.litres = Math.max(0, flow.litres - litres);
  }

  // ---- What the tubes join -------------------------------------------------

  /**
   * What the block is, as far as a tube's joining rules are concerned -- or nothing, if nothing there joins oil.
   */
  private Optional<OilJoinPlan.Device> endpointAt(Location block) {
    Optional<PlacedMachine> placed = machines.at(block);
    if (placed.isPresent()) {
      return deviceOf(placed.get());
    }

    // A generator that burns fluid is a consumer of the oil network.
    Optional<EnergyDevice> energy = devices.at(block);
    if (energy.isPresent()) {
      EnergyDevice found = energy.get();

      // Only a loaded generator that burns a fluid joins. Anything else here joins nothing.
      if (found instanceof GeneratorDevice generator
          && generator.generatorKind().fluid().isPresent()
          && found.isLoaded()) {

        Fluid fuel = generator.generatorKind().fluid().orElseThrow();
        return Optional.of(
            new OilJoinPlan.Device(found.pos(), found.height(), null, fuel, false));
      }

      return Optional.empty();
    }

    // A loaded pump at the diesel level draws diesel.
    Optional<WaterDevice> pump = water.at(block);
    if (pump.isPresent()
        && pump.get().part() == WaterPart.PUMP
        && pump.get().level() == DIESEL_PUMP_LEVEL
        && water.isLoaded(pump.get())) {

      WaterDevice device = pump.get();
      return Optional.of(
          new OilJoinPlan.Device(
              device.pos(), PumpLevels.height(device.level()), null, Fluid.DIESEL, false));
    }

    return Optional.empty();
  }

  /**
   * A placed machine as a tube sees it. A refinery takes petroleum and gives diesel; a pumping drill gives its fluid. A drill with no fluid is not on this network, and neither is a machine that is not loaded.
   */
  private static Optional<OilJoinPlan.Device> deviceOf(PlacedMachine placed) {
    if (!placed.isLoaded()) {
      return Optional.empty();
    }

    Pos anchor = posOf(placed.block());
    int height = Footprint.heightOf(placed.machine().id());

    // With no drill, only the refinery joins. Any other machine without a drill is left off the
    // network.
    if (placed.drill() == null) {
      if (!REFINERY.equals(placed.machine().id())) {
        return Optional.empty();
      }
      return Optional.of(
          new OilJoinPlan.Device(anchor, height, Fluid.DIESEL, Fluid.PETROLEUM, true));
    }

    Optional<Fluid> pumped = placed.drill().definition().kind().pumps();
    if (pumped.isPresent()) {
      return Optional.of(new OilJoinPlan.Device(anchor, height, pumped.get(), null, false));
    }

    return Optional.empty();
  }

  private Map<Pos, OilDevice> loadedIn(UUID world) {
    Map<Pos, OilDevice> found = new HashMap<>();
    for (OilDevice tube : byId.values()) {
      if (tube.world().equals(world) && loaded(tube)) {
        found.put(tube.pos(), tube);
      }
    }
    return found;
  }

  /**
   * The loaded tubes in a world, in the shape the shared joining rules read.
   */
  private List<OilJoinPlan.Tube> tubesOf(UUID world) {
    List<OilJoinPlan.Tube> planned = new ArrayList<>();
    for (OilDevice tube : loadedIn(world).values()) {
      planned.add(planTube(tube));
    }
    return planned;
  }

  /**
   * Every device in a world that a loaded tube touches, each given once at its anchor block.
   */
  private Map<Pos, OilJoinPlan.Device> devicesOf(UUID world) {
    return devicesOf(world, loadedIn(world).keySet());
  }

  /**
   * Every device in a world that one of these tubes touches, each given once at its anchor block, however many of its blocks a tube reaches.
   */
  private Map<Pos, OilJoinPlan.Device> devicesOf(UUID world, Set<Pos> tubes) {
    Map<Pos, OilJoinPlan.Device> found = new LinkedHashMap<>();

    for (Pos tube : tubes) {
      for (Face face : Face.values()) {
        Pos next = face.step(tube);
        // Only blocks beside the tube set are probed. A neighbouring tube is never asked for as a
        // device.
        if (tubes.contains(next)) {
          continue;
        }

        endpointAt(blockAt(world, next))
            .ifPresent(device -> found.putIfAbsent(device.anchor(), device));
      }
    }

    return found;
  }

  // ---- Bookkeeping ----------------------------------------------------------

  private boolean register(OilDevice device) {
    if (byBlock.containsKey(device.blockKey())) {
      return false;
    }
    byId.put(device.id(), device);
    byBlock.put(device.blockKey(), device);
    return true;
  }

  private void ensure(OilDevice device) {
    if (!loaded(device)) {
      return;
    }

    // Both entities are respawned together if either is gone, so a device never keeps just one.
    if (!OilEntities.alive(device.display()) || !OilEntities.alive(device.interaction())) {
      entities.release(device);
      entities.spawn(device, location(device));
    }
  }

  private void save() {
    store.write(List.copyOf(byId.values()));
  }

  /**
   * Empty, in each world, the tubes that stood together with tubes holding a different fluid, as MixedNetworks decides, and log each network that was emptied.
   *
   * <p>The networks are not rebuilt here; this only empties tubes.
   */
  private void settleMixed() {
    Map<UUID, List<OilDevice>> byWorld = new LinkedHashMap<>();
    for (OilDevice tube : byId.values()) {
      byWorld.computeIfAbsent(tube.world(), key -> new ArrayList<>()).add(tube);
    }

    for (Map.Entry<UUID, List<OilDevice>> world : byWorld.entrySet()) {
      List<WaterNode> nodes = new ArrayList<>();
      List<MixedNetworks.Tube> tubes = new ArrayList<>();
      Map<Pos, OilDevice> atPos = new HashMap<>();

      for (OilDevice tube : world.getValue()) {
        nodes.add(nodeOf(tube));
        atPos.put(tube.pos(), tube);
        tubes.add(
            new MixedNetworks.Tube(tube.pos(), tube.tank().fluid().map(Fluid::id).orElse(null)));
      }

      for (MixedNetworks.Mixed mixed :
          MixedNetworks.decide(tubes, WaterGrid.of(nodes).networks())) {

        Pos first = mixed.first();
        log.warning(
            "oil.yml: the oil network whose first tube is at "
                + first.x()
                + ", "
                + first.y()
                + ", "
                + first.z()
                + " (world "
                + world.getKey()
                + ") holds "
                + mixed.kept()
                + " and "
                + mixed.emptied()
                + ". Its "
                + mixed.tubes().size()
                + " tube(s) holding "
                + mixed.emptied()
                + " are emptied.");

        for (Pos pos : mixed.tubes()) {
          // Every position MixedNetworks returns comes from this world's tubes, so atPos has an
          // entry for it.
          atPos.get(pos).empty();
        }
      }
    }
  }

  // ---- Shared helpers --------------------------------------------------------

  private static Location blockAt(UUID world, Pos pos) {
    return new Location(Bukkit.getWorld(world), pos.x(), pos.y(), pos.z());
  }

  private static WaterNode nodeOf(OilDevice device) {
    if (device.part() == OilPart.PIPE) {
      return WaterNode.pipe(device.pos());
    }
    return WaterNode.splitter(device.pos(), device.part().kind(), device.face(), device.output());
  }

  private static boolean loaded(OilDevice device) {
    World world = Bukkit.getWorld(device.world());
    // >> 4 floors to the chunk coordinate, negatives included. For example, x = 17 is chunk 1 and
    // x = -1 is chunk -1.
    return world != null && world.isChunkLoaded(device.pos().x() >> 4, device.pos().z() >> 4);
  }

  private static boolean inChunk(OilDevice device, Chunk chunk) {
    return device.world().equals(chunk.getWorld().getUID())
        && (device.pos().x() >> 4) == chunk.getX()
        && (device.pos().z() >> 4) == chunk.getZ();
  }

  private static Pos posOf(Location block) {
    return new Pos(block.getBlockX(), block.getBlockY(), block.getBlockZ());
  }

  /** One of the joined networks: its key, its tanks, and the network that moves oil, or null if it may not. */
  private static final class Net {

    /** The block key of its first tube. */
    private final String key;

    private final List<FluidTank> tanks;
    private OilNetwork network;

    Net(String key, List<FluidTank> tanks) {
      this.key = key;
      this.tanks = tanks;
    }
  }

  /** How much this network is allowed to move within one tick. */
  private static final class Flow {

    /**
     * Starts at -1 so the first allowance() call for a new network always refills, even on tick 0.
     */
    private long tick = -1;
    private double litres;
  }

  /** A block's place on a network: which network reaches it, how it joins, and what it gives. */
  private record Join(Net net, Kind kind, Fluid gives) {}
}

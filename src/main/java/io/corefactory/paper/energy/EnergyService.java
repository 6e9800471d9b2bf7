package io.corefactory.paper.energy;

import io.corefactory.core.energy.AccumulatorResult;
import io.corefactory.core.energy.ChartHistory;
import io.corefactory.core.energy.ChartMode;
import io.corefactory.core.energy.Consumer;
import io.corefactory.core.energy.ConsumerResult;
import io.corefactory.core.energy.DeviceKind;
import io.corefactory.core.energy.EnergyNetwork;
import io.corefactory.core.energy.EnergyResult;
import io.corefactory.core.energy.EnergySnapshot;
import io.corefactory.core.energy.EnergyTable;
import io.corefactory.core.energy.GeneratorEnvironment;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.GeneratorOutput;
import io.corefactory.core.energy.GridPalette;
import io.corefactory.core.energy.GridRegistry;
import io.corefactory.core.energy.GridResult;
import io.corefactory.core.energy.OpenAir;
import io.corefactory.core.energy.OutlineTracer;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.energy.Pylon;
import io.corefactory.core.energy.Wire;
import io.corefactory.core.energy.WirePath;
import io.corefactory.core.hologram.Tone;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.text.Text;
import io.corefactory.core.water.Face;
import io.corefactory.paper.audio.MachineSounds;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.oil.OilService;
import io.corefactory.paper.screen.ScreenText;
import io.corefactory.paper.water.WaterFeed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Runs the energy network of a server.
 *
 * <p>{@link #tick()} ticks every loaded generator, solves each world's devices and machines in
 * {@link EnergyNetwork}, and writes back what the result asks for: satisfaction, accumulator
 * charge and flashes, grid ids, holograms and effects.</p>
 *
 * <p>All worlds share one {@link GridRegistry}, so no two worlds ever share a grid id.</p>
 */
public final class EnergyService {

    /** Item id of the wire. */
    public static final String WIRE_ITEM = "energy_wire";

    /** The seconds one tick lasts. */
    private static final double TICK_SECONDS = 0.05;
    /** Generators of one kind within this many blocks share their hum volume. */
    static final int HUM_RADIUS_BLOCKS = 16;

    /** Ticks between two registry materialisations. */
    private static final int REGISTRY_TICKS = 20;
    /** Ticks between two chart samples per grid. */
    private static final int SAMPLE_TICKS = 20;
    /** Ticks between two wire redraws. */
    private static final int WIRE_TICKS = 5;
    /** How long an accumulator flashes after it was activated. */
    private static final int FLASH_TICKS = 40;
    /** Height of a grid outline above its lowest pylon. */
    private static final double OUTLINE_HEIGHT = 0.3;
    /** Spacing of the points along a grid outline. */
    private static final double OUTLINE_SPACING = 0.5;

    private final MachineStore machines;
    private final DeviceRegistry devices;
    private final EnergyStore store;
    private final EnergyEffects effects;
    private final int saveIntervalTicks;
    private final int labDemandW;
    private final int drillDemandW;
    private final Logger log;

    /** Supplies consumers from other systems, per world. */
    public interface ConsumerSource {
        /**
         * Asked once per solve; the map is keyed by world UID.
         */
        Map<UUID, List<Consumer>> consumers();
    }

    /**
     * What the network answered for one consumer: the fraction of its demand that was delivered,
     * the voltage standing at it, and its demand.
     */
    public record Reading(double satisfaction, double voltageV, double demandW) {
        /**
         * The answer for any consumer the last solve did not see.
         */
        public static final Reading NONE = new Reading(0, 0, 0);
    }

    /** Unfinished wire clicks; expired ones are dropped in {@link #tick()}. */
    private final WireSelection selection = new WireSelection();
    /** Player-placed wires. */
    private final List<StoredEnergy.StoredWire> wires = new ArrayList<>();
    /** Saved charts. */
    private final List<StoredEnergy.StoredChart> charts = new ArrayList<>();
    /** Consumers contributed by other systems. */
    private final List<ConsumerSource> sources = new ArrayList<>();
    /** The grid ids the solver reads and writes. */
    private GridRegistry grids = GridRegistry.EMPTY;
    /**
     * Replaced whole by every solve; empty until the first one.
     */
    private Map<String, ConsumerResult> consumerResults = Map.of();
    private Map<Integer, GridResult> gridResults = Map.of();
    /** Each grid's sample history; histories of grids that are gone are dropped. */
    private final Map<Integer, ChartHistory> histories = new HashMap<>();
    /**
     * Replaced every tick before the solve; one list per world.
     */
    private Map<UUID, List<GeneratorOutput>> generatorOutputs = Map.of();
    /** The water pipes nuclear generators read; none until installed. */
    private WaterFeed water = WaterFeed.NONE;
    /** The fuel supply fluid generators draw from; null until installed, which draws nothing. */
    private OilService oil;
    /**
     * Incremented at the start of tick(); all periodic steps and flashes count against it.
     */
    private long tick;

    public EnergyService(MachineStore machines, DeviceRegistry devices, EnergyStore store,
            EnergyEffects effects, int saveIntervalTicks, int labDemandW, int drillDemandW,
            Logger log) {
        this.machines = machines;
        this.devices = devices;
        this.store = store;
        this.effects = effects;
        // At least 1, so the modulo in tick() never divides by zero, and a zero or negative
        // setting saves every tick.
        this.saveIntervalTicks = Math.max(1, saveIntervalTicks);
        this.labDemandW = labDemandW;
        this.drillDemandW = drillDemandW;
        this.log = log;
    }

    public void load() {
        StoredEnergy saved = store.read();
        // Sweep what is loaded before reading back the saved devices.
        devices.sweepLoaded();
        devices.load(saved);
        wires.clear();
        wires.addAll(saved.wires());
        charts.clear();
        charts.addAll(saved.charts());
        // Grid ids and the fresh id counter are rebuilt from the saved pylons and the saved
        // counter.
        grids = EnergySnapshots.grids(saved.pylons(), saved.nextGridId());
        // Called after the saved devices are loaded, so those devices are included.
        devices.ensureEntities();
    }

    // ---- the tick ---------------------------------------------------------------------------

    public void tick() {
        // Counting starts at 1, so the once-a-second steps first run on tick 20.
        tick++;
        // Once a second: materialise pending devices and make sure their entities exist.
        if (tick % REGISTRY_TICKS == 0) {
            devices.materializePending();
            devices.ensureEntities();
        }

        // Generators tick first so the solve sees this tick's output.
        generatorOutputs = tickGenerators();
        // Reads generatorOutputs through generators(world), so it must come after the generators
        // are ticked.
        solve();

        // Chart capture: once a second, after the solve.
        if (tick % SAMPLE_TICKS == 0) {
            sample();
        }

        for (EnergyDevice device : devices.all()) {
            if (device instanceof AccumulatorDevice accumulator && accumulator.hologram() != null) {
                accumulator.hologram().setLines(EnergyText.accumulator(accumulator.level(),
                        accumulator.stored(), accumulator.accumulatorLevel().capacityWh(),
                        accumulator.charging(), accumulator.discharging(),
                        accumulator.flashing(tick)));
            }
        }

        // Generator and pylon faces refresh every half second.
        if (tick % GeneratorLook.PERIOD_TICKS == 0) {
            updateGenerators();
            updatePylons();
        }

        // Wires are redrawn four times a second.
        if (tick % WIRE_TICKS == 0) {
            effects.drawWires(wireSegments(), tick);
        }

        // Expired selections are dropped on every tick; only players still online are told.
        for (UUID player : selection.expire(tick)) {
            Player online = Bukkit.getPlayer(player);
            if (online != null) {
                online.sendMessage(Text.parse("&7The wire start timed out."));
            }
        }

        if (tick % saveIntervalTicks == 0) {
            save();
        }
    }

    // ---- satisfaction as the answer to local reads ------------------------------------------

    /**
     * The fraction of a machine's demand the last solve delivered.
     *
     * <p>0 when the block has no world or the last solve did not see the machine.</p>
     */
    public double satisfaction(Location block) {
        return reading(block).satisfaction();
    }

    /** Satisfaction and the voltage standing at a consumer, as the last solve saw them. */
    public Reading reading(Location block) {
        // consumerId needs the world, so a block without one reads as nothing.
        if (block.getWorld() == null) {
            return Reading.NONE;
        }
        return reading(consumerId(block));
    }

    /** Satisfaction for a consumer of any kind. */
    public double satisfaction(String consumerId) {
        return reading(consumerId).satisfaction();
    }

    /**
     * True when the consumer stood at a voltage above zero in the last solve.
     *
     * <p>A consumer the solve never saw counts as unconnected.</p>
     */
    public boolean connected(String consumerId) {
        ConsumerResult result = consumerResults.get(consumerId);
        // A voltage of exactly 0 counts as unconnected.
        return result != null && result.voltageV() > 0;
    }

    private Reading reading(String consumerId) {
        ConsumerResult result = consumerResults.get(consumerId);
        return result == null
                ? Reading.NONE
                : new Reading(result.satisfaction(), result.voltageV(), result.demandW());
    }

    /** Adds consumers from another system to every solve. */
    public void addConsumerSource(ConsumerSource source) {
        sources.add(Objects.requireNonNull(source, "source"));
    }

    /** Installs the water pipes nuclear generators read. */
    public void useWater(WaterFeed feed) {
        water = Objects.requireNonNull(feed, "feed");
    }

    /** Installs the fuel supply fluid generators draw from. */
    public void useOil(OilService oil) {
        this.oil = Objects.requireNonNull(oil, "oil");
    }

    /** Each generator's output from this tick, for one world. */
    public List<GeneratorOutput> generators(UUID world) {
        // An empty list for a world with no loaded generator this tick.
        return generatorOutputs.getOrDefault(world, List.of());
    }

    // ---- placement ----------------------------------------------------------------------------

    public EnergyDevice addPylon(Location block, int level) {
        EnergyDevice device = devices.add(new EnergyDevice(
                UUID.randomUUID().toString(), DeviceKind.PYLON, block, level));
        save();
        return device;
    }

    public GeneratorDevice addGenerator(Location block, GeneratorKind kind, Face front) {
        GeneratorDevice device = devices.add(
                devices.newGenerator(UUID.randomUUID().toString(), kind, block, front));
        save();
        return device;
    }

    /** A new accumulator starts empty and not discharging. */
    public AccumulatorDevice addAccumulator(Location block, int level) {
        AccumulatorDevice device = new AccumulatorDevice(
                UUID.randomUUID().toString(), block, level, 0.0, false);
        devices.add(device);
        save();
        return device;
    }

    /** Removes a device and its wires; false when the device was already gone. */
    public boolean removeDevice(EnergyDevice device) {
        // Checked by id, so a device object whose id was already removed returns false and changes
        // nothing.
        if (devices.byId(device.id()).isEmpty()) {
            return false;
        }
        devices.remove(device);
        wires.removeIf(wire -> wire.from().equals(device.id()) || wire.to().equals(device.id()));
        // A pending wire click that started at this device cannot be completed afterwards.
        selection.forgetDevice(device.id());
        save();
        return true;
    }

    // ---- wire placement between stored devices ------------------------------------------------

    /** Feeds one click into the two-click wire placement; a finished wire is stored and saved. */
    public WireSelection.Result clickWire(UUID player, EnergyDevice device, boolean sneaking) {
        WireSelection.Result result = selection.click(
                player, wireDevice(device), sneaking, tick, wiresNow());
        // Only a finished wire is stored and saved; any other verdict leaves the wires unchanged.
        if (result.verdict() == WireSelection.Verdict.MADE) {
            wires.add(new StoredEnergy.StoredWire(
                    UUID.randomUUID().toString(), result.start().id(), device.id()));
            save();
        }
        return result;
    }

    public void forgetPlayer(UUID player) {
        selection.forget(player);
    }

    // ---- stored devices as lines -----------------------------------------------------------

    /** A kind-and-position label for a device. */
    public String label(EnergyDevice device) {
        String at = " at " + device.pos().x() + " " + device.pos().y() + " " + device.pos().z();
        if (device instanceof GeneratorDevice generator) {
            return GeneratorText.name(generator.generatorKind()) + at;
        }
        String name = device.kind() == DeviceKind.PYLON ? "Pylon " : "Accumulator ";
        return name + EnergyLevels.roman(device.level()) + at;
    }

    /** The grid a pylon belongs to, or empty when it is in none. */
    public OptionalInt gridOf(String pylonId) {
        Integer id = grids.idByPylon().get(pylonId);
        return id == null ? OptionalInt.empty() : OptionalInt.of(id);
    }

    /** The lowest id of a grid with a pylon in the world that covers the position. */
    public OptionalInt gridCovering(UUID world, Pos pos) {
        // When the coverings of several grids overlap, the lowest grid id wins, so the answer does
        // not depend on device order.
        OptionalInt found = OptionalInt.empty();
        for (EnergyDevice device : devices.all()) {
            if (device.kind() != DeviceKind.PYLON || !device.world().equals(world)) {
                continue;
            }
            Pylon pylon = new Pylon(
                    device.id(), device.pos(), EnergyLevels.pylonType(device.level()));
            OptionalInt id = gridOf(device.id());
            if (id.isPresent() && pylon.covers(pos)
                    && (found.isEmpty() || id.getAsInt() < found.getAsInt())) {
                found = id;
            }
        }
        return found;
    }

    /** The last solve's result for a grid, or empty when it has none. */
    public Optional<GridResult> grid(int gridId) {
        return Optional.ofNullable(gridResults.get(gridId));
    }

    /** A grid's accumulator storage as the last solve read it. */
    public Optional<ChartSamples.Storage> storage(int gridId) {
        return Optional.ofNullable(storage.get(gridId));
    }

    /** Accumulator storage per grid, replaced by every solve. */
    private Map<Integer, ChartSamples.Storage> storage = Map.of();

    /** The chart sample a grid gives right now, or empty when the last solve had no such grid. */
    public Optional<ChartHistory.Sample> liveSample(int gridId) {
        GridResult grid = gridResults.get(gridId);
        if (grid == null) {
            return Optional.empty();
        }
        // Missing storage counts as Storage(0, 0), as in sample().
        return Optional.of(ChartSamples.sample(
                grid, storage.getOrDefault(gridId, new ChartSamples.Storage(0, 0))));
    }

    /** A grid's sample history, oldest first; empty when none was recorded. */
    public List<ChartHistory.Sample> samples(int gridId) {
        ChartHistory history = histories.get(gridId);
        return history == null ? List.of() : history.samples();
    }

    // ---- charts -----------------------------------------------------------------------------

    /** A copy of the saved charts. */
    public List<StoredEnergy.StoredChart> charts() {
        return List.copyOf(charts);
    }

    public Optional<StoredEnergy.StoredChart> chart(String name) {
        // With duplicate names the first chart in the list is returned.
        return charts.stream().filter(chart -> chart.name().equals(name)).findFirst();
    }

    /** How many charts show a grid. */
    public int chartsOn(int gridId) {
        return (int) charts.stream().filter(chart -> chart.grid() == gridId).count();
    }

    public void addChart(StoredEnergy.StoredChart chart) {
        charts.add(chart);
        save();
    }

    public Optional<StoredEnergy.StoredChart> removeChart(String name) {
        // With duplicate names only the first match is removed.
        Optional<StoredEnergy.StoredChart> chart = chart(name);
        chart.ifPresent(found -> {
            charts.remove(found);
            save();
        });
        return chart;
    }

    /** Changes a chart's mode and saves; empty when no chart has that name. */
    public Optional<StoredEnergy.StoredChart> setChartMode(String name, ChartMode mode) {
        Optional<StoredEnergy.StoredChart> found = chart(name);
        if (found.isEmpty()) {
            return found;
        }
        // The changed chart takes the old one's place, so chart order stays the same.
        int index = charts.indexOf(found.get());
        StoredEnergy.StoredChart changed = found.get().withMode(mode);
        charts.set(index, changed);
        save();
        return Optional.of(changed);
    }

    // ---- one outline per grid -----------------------------------------------------------------

    /**
     * The outlines of the grids that have a pylon within {@code distance} (horizontally) of a
     * position, each in its grid's colour.
     */
    public List<EnergyEffects.Outline> outlinesNear(Location centre, double distance) {
        List<EnergyEffects.Outline> outlines = new ArrayList<>();
        // A location without a world yields no outlines.
        if (centre.getWorld() == null) {
            return outlines;
        }
        UUID world = centre.getWorld().getUID();

        // Group this world's pylons by grid; the TreeMap keeps the outlines in grid id order.
        Map<Integer, List<EnergyDevice>> byGrid = new HashMap<>();
        for (EnergyDevice device : devices.all()) {
            if (device.kind() != DeviceKind.PYLON || !device.world().equals(world)) {
                continue;
            }
            OptionalInt id = gridOf(device.id());
            if (id.isPresent()) {
                byGrid.computeIfAbsent(id.getAsInt(), key -> new ArrayList<>()).add(device);
            }
        }
        for (var entry : new TreeMap<>(byGrid).entrySet()) {
            List<EnergyDevice> pylons = entry.getValue();
            // Measured horizontally from the block centres (x + 0.5, z + 0.5). Height is ignored,
            // so a pylon far above or below still counts as near.
            boolean near = pylons.stream().anyMatch(pylon -> {
                double dx = pylon.pos().x() + 0.5 - centre.getX();
                double dz = pylon.pos().z() + 0.5 - centre.getZ();
                return Math.sqrt(dx * dx + dz * dz) <= distance;
            });
            if (!near) {
                continue;
            }
            List<Pylon> corePylons = pylons.stream()
                    .map(pylon -> new Pylon(
                            pylon.id(), pylon.pos(), EnergyLevels.pylonType(pylon.level())))
                    .toList();
            // One loop height per grid, just above its lowest pylon.
            int lowest = pylons.stream().mapToInt(pylon -> pylon.pos().y()).min().orElse(0);
            List<double[]> points = EnergyGeometry.loops(
                    OutlineTracer.trace(OutlineTracer.coverOf(corePylons)),
                    lowest + OUTLINE_HEIGHT, OUTLINE_SPACING);
            outlines.add(new EnergyEffects.Outline(
                    world, GridPalette.colour(entry.getKey()), points));
        }
        return outlines;
    }

    // ---- save ----------------------------------------------------------------------------------

    /** Writes devices, wires, grid ids and charts through the store. */
    public void save() {
        StoredEnergy snapshot = devices.snapshot(grids.idByPylon());
        // Saves the current charts together with the wires and device snapshot.
        store.write(new StoredEnergy(
                // The fresh id counter is stored, not recomputed.
                snapshot.pylons(), snapshot.accumulators(), snapshot.generators(),
                List.copyOf(wires), grids.nextFreshId(), charts));
    }

    public void shutdown() {
        save();
        // Saved before the devices are released, so the snapshot still sees every device.
        devices.releaseAll();
    }

    // ---- the solve ------------------------------------------------------------------------------

    /** Ticks the loaded generators and collects what each one put out, per world. */
    private Map<UUID, List<GeneratorOutput>> tickGenerators() {
        Map<UUID, List<GeneratorOutput>> byWorld = new HashMap<>();
        // Collected first, so each hum can count the producing generators around it.
        var producing = new ArrayList<GeneratorDevice>();

        for (EnergyDevice device : devices.all()) {
            if (!(device instanceof GeneratorDevice generator) || !generator.isLoaded()) {
                continue;
            }
            Location block = generator.block();
            World world = generator.loadedWorld();
            var kind = generator.generatorKind();
            OpenAir air = kind == GeneratorKind.WIND
                    ? GeneratorSites.openAir(block)
                    : new OpenAir(0, block.getBlockY()); // only wind reads the open air
            boolean underwater = kind == GeneratorKind.NUCLEAR
                    && water.nuclearMayRun(block, GeneratorSites.underwater(block));
            GeneratorEnvironment env = GeneratorEnvironment.at(
                    world.getFullTime(), world.getSeed(), air, underwater);
            // Nuclear generators report whether they are joined to a water pipe.
            generator.setPiped(kind == GeneratorKind.NUCLEAR
                    && water.joinedToPipe(block));
            // A fluid generator draws its fuel before it ticks; without an oil service it gets none.
            Optional<Fluid> fluid = kind.fluid();
            if (fluid.isPresent()) {
                // The wanted litres cover one tick of TICK_SECONDS. Without an oil service both
                // the drawn amount and the network litres are 0.
                double drawn = oil == null ? 0.0 : oil.draw(
                        block, fluid.get(), generator.litresWanted(TICK_SECONDS));
                generator.tickFluid(env, TICK_SECONDS, drawn);
                generator.setNetworkLitres(
                        oil == null ? 0.0 : oil.available(block, fluid.get()));
            } else {
                generator.tick(env, TICK_SECONDS);
            }

            if (generator.producing()) {
                producing.add(generator);
            }

            // Every loaded generator gets an output entry, producing or not; unloaded ones are
            // left out of the solve.
            byWorld.computeIfAbsent(generator.world(), key -> new ArrayList<>())
                    .add(new GeneratorOutput(generator.id(), generator.pos(), generator.outputW()));
        }
        // Runs after the loop because each hum counts all producing generators, not only those
        // ticked before it.
        humsOf(producing);
        return byWorld;
    }

    /**
     * Plays the hum of each producing generator when it is due, quieter the more generators of
     * the same kind stand within {@link #HUM_RADIUS_BLOCKS}.
     */
    private void humsOf(List<GeneratorDevice> producing) {
        for (GeneratorDevice generator : producing) {
            Location block = generator.block();
            if (!MachineSounds.humDue(block, tick)) {
                continue;
            }
            int same = 0;
            // Every producing generator is checked against every other, so the cost grows with the
            // square of their number.
            for (GeneratorDevice other : producing) {
                if (other.generatorKind() == generator.generatorKind()
                        && other.world().equals(generator.world())
                        && within(other.pos(), generator.pos(), HUM_RADIUS_BLOCKS)) {
                    same++; // counts the generator itself too
                }
            }
            // The volume is one over the count, and the count includes the generator itself, so it
            // is at least 1. Four of a kind within range play at 0.25 each; a lone one plays at 1.
            MachineSounds.generatorHum(generator.generatorKind(), block,
                    1f / Math.max(1, same));
        }
    }

    /** True when two blocks stand within {@code radius} of each other — same world, assumed. */
    private static boolean within(Pos a, Pos b, int radius) {
        long dx = a.x() - b.x();
        long dy = a.y() - b.y();
        long dz = a.z() - b.z();
        // Longs keep the squares from overflowing int for coordinates far apart. With radius 16
        // the bound is 256, so an offset of (10, 10, 10), which squares to 300, is outside.
        return dx * dx + dy * dy + dz * dz <= (long) radius * radius;
    }

    /** The hologram tone for a generator status. */
    private static Tone generatorTone(GeneratorStatus status) {
        // A switch expression over the enum must cover every status, so a new status without a
        // case does not compile.
        return switch (status) {
            case RUNNING -> Tone.WORKING;
            // Night and a closed generator are not conditions the owner has to act on.
            case NIGHT, CLOSED -> Tone.NEUTRAL;
            case NO_FUEL, NO_WATER, NOT_UNDERWATER -> Tone.STUCK;
        };
    }

    /**
     * Refreshes every generator's hologram, screen and menu, and redraws the visuals of the
     * loaded ones.
     */
    private void updateGenerators() {
        var visuals = new ArrayList<EnergyEffects.GeneratorVisual>();
        for (EnergyDevice device : devices.all()) {
            if (!(device instanceof GeneratorDevice generator)) {
                continue;
            }
            Tone tone = generatorTone(generator.status());
            if (generator.hologram() != null) {
                generator.hologram().setTone(tone);
                generator.hologram().setLines(generator.hologramLines());
            }
            if (generator.screen() != null) {
                generator.screen().setLines(screenRows(generator, tone));
            }
            // Called for every generator, loaded or not; a missing hologram or screen is simply
            // skipped.
            generator.refreshMenu();

            // Only loaded generators are drawn.
            if (generator.isLoaded()) {
                visuals.add(new EnergyEffects.GeneratorVisual(
                        generator.world(), topOf(generator), generator.generatorKind(),
                        generator.burning(), generator.producing()));
            }
        }
        effects.drawGenerators(visuals);
    }

    /** The screen rows of a generator. */
    private static List<String> screenRows(
            GeneratorDevice generator, Tone tone) {
        return ScreenText.rows(
                GeneratorText.name(generator.generatorKind()), generator.status().word(), tone,
                generator.hologramLines());
    }

    /** Refreshes the hologram of each pylon that is in a grid from that grid's result. */
    private void updatePylons() {
        for (EnergyDevice device : devices.all()) {
            if (device.kind() != DeviceKind.PYLON || device.hologram() == null) {
                continue;
            }
            OptionalInt id = gridOf(device.id());
            // Pylons without a grid keep their current lines.
            if (id.isPresent()) {
                // The grid result may be missing before the first solve.
                device.hologram().setLines(EnergyText.pylon(id.getAsInt(), gridResults.get(id.getAsInt())));
            }
        }
    }

    /**
     * Adds one sample per grid to that grid's history, and drops the histories of grids that
     * left the solve.
     */
    private void sample() {
        for (var entry : gridResults.entrySet()) {
            // A grid without accumulator storage samples with an empty Storage(0, 0).
            ChartSamples.Storage stored = storage.getOrDefault(entry.getKey(), new ChartSamples.Storage(0, 0));
            histories.computeIfAbsent(entry.getKey(), key -> new ChartHistory())
                    .add(ChartSamples.sample(entry.getValue(), stored));
        }
        histories.keySet().retainAll(gridResults.keySet());
    }

    /** Solves every world in a fixed order and adopts the results. */
    private void solve() {
        // Devices are grouped by the world they record, whether loaded or not.
        Map<UUID, List<EnergyDevice>> byWorld = new HashMap<>();
        for (EnergyDevice device : devices.all()) {
            byWorld.computeIfAbsent(device.world(), key -> new ArrayList<>()).add(device);
        }
        // Only machines whose blocks are loaded take part as consumers.
        Map<UUID, List<PlacedMachine>> consumersByWorld = new HashMap<>();
        for (PlacedMachine placed : machines.all()) {
            // A machine without a world cannot yield a consumer id, so it is left out.
            if (placed.isLoaded() && placed.block().getWorld() != null) {
                consumersByWorld
                        .computeIfAbsent(placed.block().getWorld().getUID(), key -> new ArrayList<>())
                        .add(placed);
            }
        }
        // Consumers from other systems, merged per world.
        Map<UUID, List<Consumer>> others = new HashMap<>();
        for (ConsumerSource source : sources) {
            // Each source is asked once per solve; consumers for the same world from several
            // sources are concatenated.
            source.consumers().forEach((world, consumers) ->
                    others.computeIfAbsent(world, key -> new ArrayList<>()).addAll(consumers));
        }
        // Every world that has devices, machines or other consumers.
        Set<UUID> worlds = new HashSet<>(byWorld.keySet());
        worlds.addAll(consumersByWorld.keySet());
        worlds.addAll(others.keySet());
        // A fixed order keeps grid ids stable across identical inputs.
        List<UUID> ordered = new ArrayList<>(worlds);
        ordered.sort(Comparator.comparing(UUID::toString));
        GridRegistry before = grids;
        GridRegistry current = before;
        Map<Integer, GridResult> readings = new HashMap<>();
        Map<Integer, ChartSamples.Storage> storages = new HashMap<>();
        Map<String, ConsumerResult> consumers = new HashMap<>();
        // Worlds are solved one after another; current carries each world's registry into the
        // next.
        for (UUID world : ordered) {
            // Each world is solved under the registry grown by the worlds before it, so ids
            // never collide across worlds.
            current = solveWorld(world,
                    byWorld.getOrDefault(world, List.of()),
                    consumersByWorld.getOrDefault(world, List.of()),
                    others.getOrDefault(world, List.of()),
                    current, readings, storages, consumers);
        }
        // The registry and the three result maps are replaced together. Each map is an
        // unmodifiable copy, so readers see one whole solve until the next one. Map.copyOf also
        // throws on a null key or value.
        grids = current;
        gridResults = Map.copyOf(readings);
        storage = Map.copyOf(storages);
        consumerResults = Map.copyOf(consumers);
        // Runs after the registry is replaced. It compares the ids from before this tick's solve
        // with the merged ids after it.
        remapCharts(before.idByPylon(), current.idByPylon());
    }

    private GridRegistry solveWorld(UUID world, List<EnergyDevice> worldDevices,
            List<PlacedMachine> machinesHere, List<Consumer> otherConsumers,
            GridRegistry before, Map<Integer, GridResult> readings,
            Map<Integer, ChartSamples.Storage> storages, Map<String, ConsumerResult> consumers) {
        List<StoredEnergy.StoredPylon> pylons = new ArrayList<>();
        List<StoredEnergy.StoredAccumulator> accumulators = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (EnergyDevice device : worldDevices) {
            ids.add(device.id());
            if (device instanceof AccumulatorDevice accumulator) {
                accumulators.add(new StoredEnergy.StoredAccumulator(
                        accumulator.id(), world, accumulator.pos(), accumulator.level(),
                        accumulator.stored(), accumulator.discharging()));
            } else if (device.kind() == DeviceKind.PYLON) {
                pylons.add(new StoredEnergy.StoredPylon(
                        device.id(), world, device.pos(), device.level(),
                        // -1 = ungrouped.
                        gridIdOrNone(device.id())));
            }
        }
        List<StoredEnergy.StoredWire> here = new ArrayList<>();
        for (StoredEnergy.StoredWire wire : wires) {
            // Only wires with both ends among this world's devices are passed on; a wire to a
            // removed device is left out.
            if (ids.contains(wire.from()) && ids.contains(wire.to())) {
                here.add(wire);
            }
        }
        List<Consumer> demands = new ArrayList<>();
        for (PlacedMachine placed : machinesHere) {
            // The id is built from the machine's world and block coordinates, the same id
            // reading(Location) looks up.
            demands.add(new Consumer(consumerId(placed.block()), pos(placed.block()), demandOf(placed)));
        }
        demands.addAll(otherConsumers);

        EnergySnapshot snapshot = EnergySnapshots.build(pylons, accumulators, here, demands,
                generators(world), before);

        EnergyResult result;
        try {
            result = EnergyNetwork.solve(snapshot, TICK_SECONDS);
        } catch (RuntimeException e) {
            // A world that cannot be solved keeps its previous grid ids for this tick.
            log.warning("The energy network of a world could not be solved this tick: " + e.getMessage());
            // Nothing from this world reaches readings, storages or consumers. For this tick its
            // consumers read as Reading.NONE and its grids are absent from the grid results, so a
            // sample taken on such a tick drops their histories.
            return before;
        }

        for (GridResult grid : result.grids()) {
            readings.put(grid.grid().id(), grid);
        }
        storages.putAll(ChartSamples.storageByGrid(snapshot, result));
        for (ConsumerResult consumer : result.consumers()) {
            consumers.put(consumer.id(), consumer);
        }
        // Store each accumulator's new charge, and flash the ones that were activated.
        for (AccumulatorResult outcome : result.accumulators()) {
            // Results for ids no longer registered are ignored. update gets whether energy went in
            // or out this tick.
            devices.byId(outcome.id()).ifPresent(device -> {
                if (device instanceof AccumulatorDevice accumulator) {
                    accumulator.update(outcome.state().storedWh(),
                            outcome.chargedWh() > 0, outcome.dischargedWh() > 0);
                    // The burst and flash need a loaded block; an unloaded accumulator still takes
                    // its new charge.
                    if (outcome.activated() && accumulator.isLoaded()) {
                        effects.burst(accumulator.block());
                        // The flash lasts until 40 ticks from now, two seconds at 20 ticks a
                        // second; tick() checks it with the current tick.
                        accumulator.flashUntil(tick + FLASH_TICKS);
                    }
                }
            });
        }
        // Keep the earlier ids, add the ones this solve assigned, and carry its fresh id counter.
        Map<String, Integer> merged = new HashMap<>(before.idByPylon());
        merged.putAll(result.gridIds().idByPylon());
        // The counter comes from this world's solve, which started from the registry the earlier
        // worlds grew, so the next world's new ids continue above the ones handed out here.
        return new GridRegistry(merged, result.gridIds().nextFreshId());
    }

    /**
     * Moves each saved chart to the grid that now holds the first pylon, by pylon id, of the
     * grid it showed before the solve.
     */
    private void remapCharts(Map<String, Integer> before, Map<String, Integer> after) {
        for (int i = 0; i < charts.size(); i++) {
            StoredEnergy.StoredChart chart = charts.get(i);
            // The old grid's pylon ids are sorted as strings, and the first one that still has an
            // id after the solve decides. Example: pylons "a" and "b" were in grid 3, and after
            // the solve only "b" has an id, 7; the chart moves to grid 7. A chart whose grid had
            // no pylon before stays where it is.
            Optional<Integer> moved = before.entrySet().stream()
                    .filter(entry -> entry.getValue() == chart.grid())
                    .map(Map.Entry::getKey)
                    .sorted()
                    .map(after::get)
                    .filter(Objects::nonNull)
                    .findFirst();
            if (moved.isPresent() && moved.get() != chart.grid()) {
                charts.set(i, chart.withGrid(moved.get()));
            }
        }
    }

    private int gridIdOrNone(String pylonId) {
        // Pylons without a grid are stored with StoredEnergy.NO_GRID.
        return gridOf(pylonId).orElse(StoredEnergy.NO_GRID);
    }

    /**
     * A machine's own demand, or the lab default when it states none; a drill's demand comes
     * from its level.
     */
    private int demandOf(PlacedMachine placed) {
        if (placed.drill() == null) {
            int own = placed.machine().powerW();
            // A stated power of 0 or below counts as none.
            return own > 0
                    ? own
                    : labDemandW;
        }
        // Levels outside 1 to 5 fall back to the configured drill demand.
        int level = placed.drill().definition().spec().level();
        // Only levels 1 to 5 are read from the table.
        double demandW = level >= 1 && level <= 5
                ? EnergyTable.drillDemandW(level)
                : drillDemandW;
        // Rounded to the nearest whole watt.
        return (int) Math.round(demandW);
    }

    private List<EnergyEffects.Segment> wireSegments() {
        List<EnergyEffects.Segment> segments = new ArrayList<>();
        for (StoredEnergy.StoredWire wire : wires) {
            Optional<EnergyDevice> from = devices.byId(wire.from());
            Optional<EnergyDevice> to = devices.byId(wire.to());
            // Wires with a removed end, or with ends in different worlds, are not drawn.
            if (from.isEmpty() || to.isEmpty() || !from.get().world().equals(to.get().world())) {
                continue;
            }
            // A wire is drawn in the colour of its pylon end's grid.
            EnergyDevice pylon = from.get().kind() == DeviceKind.PYLON ? from.get() : to.get();
            OptionalInt gridId = gridOf(pylon.id());
            GridResult grid = gridId.isPresent() ? gridResults.get(gridId.getAsInt()) : null;
            if (grid == null) {
                continue; // No result for that grid yet
            }
            // A generator wire is drawn from the generator end, so the flow runs away from it.
            EnergyDevice start = from.get();
            EnergyDevice end = to.get();
            // Swapped so the generator always becomes the start of the segment.
            if (end.kind() == DeviceKind.GENERATOR) {
                start = to.get();
                end = from.get();
            }
            // Only wires with a generator end carry a flow; all others are drawn with 0. The
            // supply passed is delivered power plus what storage gave out.
            double flow = start.kind() == DeviceKind.GENERATOR ? WirePath.flow(
                    grid.satisfaction(), grid.loadW(), grid.deliveredW() + grid.fromStorageW()) : 0;
            segments.add(new EnergyEffects.Segment(
                    start.world(), topOf(start), topOf(end), grid.grid().colour(), flow));
        }
        return segments;
    }

    private List<Wire> wiresNow() {
        return wires.stream().map(wire -> new Wire(wire.id(), wire.from(), wire.to())).toList();
    }

    private WireSelection.Device wireDevice(EnergyDevice device) {
        return new WireSelection.Device(
                device.id(), device.kind(), device.pos(), device.world(), label(device));
    }

    private static double[] topOf(EnergyDevice device) {
        Pos pos = device.pos();
        // The top centre of the block: +0.5 on x and z, +1 on y.
        return new double[]{pos.x() + 0.5, pos.y() + 1.0, pos.z() + 0.5};
    }

    private static Pos pos(Location block) {
        return new Pos(block.getBlockX(), block.getBlockY(), block.getBlockZ());
    }

    private static String consumerId(Location block) {
        return EnergySnapshots.consumerId(
                block.getWorld().getUID(), block.getBlockX(), block.getBlockY(), block.getBlockZ());
    }
}

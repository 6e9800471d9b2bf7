package io.corefactory.paper.logistics;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.Consumer;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.BeltItem;
import io.corefactory.core.logistics.BeltShape;
import io.corefactory.core.logistics.BeltUnit;
import io.corefactory.core.logistics.Dir;
import io.corefactory.core.logistics.Duplex;
import io.corefactory.core.logistics.Endpoints;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.LogisticsLevel;
import io.corefactory.core.logistics.LogisticsNetwork;
import io.corefactory.core.logistics.LogisticsResult;
import io.corefactory.core.logistics.LogisticsTable;
import io.corefactory.core.logistics.Picker;
import io.corefactory.core.logistics.Placement;
import io.corefactory.core.logistics.PlacementReason;
import io.corefactory.core.logistics.Port;
import io.corefactory.core.logistics.Splitter;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyDevice;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.EnergySnapshots;
import io.corefactory.paper.energy.GeneratorDevice;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.hook.ContainerProtection;
import io.corefactory.paper.machine.ItemRefs;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.turret.TurretRegistry;
import io.corefactory.paper.vertical.TowerNeighbours;
import io.corefactory.paper.vertical.VerticalService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/**
 * Runs the belts, pickers, splitters and duplexes of every world: their
 * networks, their entities, their power demand and their save file.
 */
public final class LogisticsService implements EnergyService.ConsumerSource {

    // Entity reconciliation runs once per second, not every tick. The whole
    // simulation stays on the 20 TPS the algorithm assumes; only the display
    // entities catch up at a steadier, cheaper cadence.
    private static final int ENTITY_TICKS = 20;
    /** Holograms are never animated, so they need no 20 TPS. */
    private static final int HOLOGRAM_TICKS = 10;

    /** The least number of ticks between two transfer puffs of one picker. */
    private static final int PUFF_TICKS = 10;

    /** A picker counts as moving for this many ticks after its last move. */
    private static final int MOVE_WINDOW_TICKS = 20;

    /** Within this distance (squared) a picker's transfer puff shows to a player, about 32 blocks. */
    private static final double PUFF_RANGE_SQUARED = 32.0 * 32.0;
    private static final int PUFF_COUNT = 3;

    /** One server tick in seconds, exact at 20 TPS. */
    private static final double TICK_SECONDS = 0.05;

    /**
     * belts holds belt cells by position. holders holds the ids of splitters and duplexes, the
     * devices that can hold one item.
     */
    private record Built(LogisticsNetwork network, Set<Pos> belts, Set<String> holders) {}

    /**
     * One shown item. The serial is only unique within a world's network, so
     * the world is part of the key.
     */
    private record ItemKey(UUID world, long serial) {}

    private final CoreFactoryCore core;
    private final MachineStore machines;
    private final DeviceRegistry energyDevices;
    private final EnergyService energy;
    private final LogisticsStore store;
    private final LogisticsEntities entities;
    private final LogisticsPorts ports;
    private final VerticalService vertical;

    // Caps how many item displays are shown on the belts at once.
    private final DisplayBudget budget;

    // Throttles the warning printed when the item-display cap is reached.
    private final CapWarningThrottle capWarning;

    /**
     * How often (ticks) the world is persisted. A crash costs at most this many
     * ticks of placements and items, instead of everything since startup.
     */
    private final int saveIntervalTicks;
    private final Logger log;

    /**
     * A LinkedHashMap keeps insertion order, so saves, devicesIn and network building walk the
     * devices in the same order every time.
     */
    private final Map<String, LogisticsDevice> byId = new LinkedHashMap<>();
    /** Footprint cell to device, so a break finds what it removed. */
    private final Map<String, LogisticsDevice> byBlock = new HashMap<>();
    private final Map<UUID, Built> networks = new HashMap<>();
    private final Map<UUID, LogisticsResult> results = new HashMap<>();
    /** Last power satisfaction, keyed by device id, read by the holograms. */
    private final Map<String, Double> satisfactionOf = new HashMap<>();
    /** Last tick a picker moved an item, so its hologram shows it moving for a while. */
    private final Map<String, Long> lastMoved = new HashMap<>();
    /** Last tick a picker released a puff, so the puffs are spaced out. */
    private final Map<String, Long> lastPuff = new HashMap<>();
    /** The floating item shown for each belt item. */
    private final Map<ItemKey, UUID> displays = new HashMap<>();
    private long tick;

    /** What the vertical belts see of the regular belts and ports around them. */
    private final TowerNeighbours towerNeighbours = new TowerNeighbours() {
        @Override
        public boolean isRegularBelt(UUID world, Pos cell) {
            Built built = networks.get(world);
            return built != null && built.belts().contains(cell);
        }

        @Override
        public boolean putOnRegularBelt(UUID world, Pos cell, Item item) {
            Built built = networks.get(world);
            LogisticsDevice belt = byBlock.get(key(world, cell.x(), cell.y(), cell.z()));
            if (built == null || belt == null || belt.kind() != LogisticsIds.Kind.BELT
                    || !built.belts().contains(cell)) {
                return false;
            }
            // A belt that flows into a vertical belt takes nothing from it.
            if (vertical.contains(world, belt.dir().step(belt.pos()))) return false;
            return built.network().insertAtEntry(cell, item);
        }

        @Override
        public Optional<Port> portAt(UUID world, Pos cell, UUID owner) {
            // A vertical belt cell never counts as a port, whatever stands there.
            return vertical.contains(world, cell) ? Optional.empty()
                    : ports.at(world, cell, owner, null);
        }

        @Override
        public Optional<Port> sourceAt(UUID world, Pos cell, UUID owner) {
            // The owner here goes in the taker slot, not the delivery slot used by portAt.
            return vertical.contains(world, cell) ? Optional.empty()
                    : ports.at(world, cell, null, owner);
        }
    };

    public LogisticsService(CoreFactoryCore core, MachineStore machines, DeviceRegistry energyDevices,
            EnergyService energy, HologramService holograms, TurretRegistry turrets, ItemRefs refs,
            ContainerProtection containers, VerticalService vertical, File file,
            int maxDisplays, CapWarningThrottle capWarning, int saveIntervalTicks, Logger log) {
        this.core = core;
        this.machines = machines;
        this.energyDevices = energyDevices;
        this.energy = energy;
        this.store = new LogisticsStore(file, log);
        this.entities = new LogisticsEntities(core, holograms, refs);
        this.ports = new LogisticsPorts(machines, energyDevices, turrets, refs, containers, vertical);
        this.vertical = vertical;
        this.budget = new DisplayBudget(maxDisplays);
        this.capWarning = capWarning;
        // This is clamped to at least 1, because tick % 0 in tick() would throw
        // ArithmeticException every tick.
        this.saveIntervalTicks = Math.max(1, saveIntervalTicks);
        this.log = log;
    }

    /**
     * The power consumers of the loaded devices, per world. Every kind of
     * device draws power, not only pickers.
     */
    @Override
    public Map<UUID, List<Consumer>> consumers() {
        Map<UUID, List<Consumer>> byWorld = new HashMap<>();
        // byId holds each device once. byBlock is keyed by block cell, so a
        // device of several cells appears in it once per cell and must not be
        // iterated (or the same consumer would be reported more than once).
        for (LogisticsDevice device : byId.values()) {
            // Devices on unloaded chunks report no consumer at all.
            if (!isLoaded(device)) continue;
            byWorld.computeIfAbsent(device.world(), key -> new ArrayList<>())
                    .add(new Consumer(consumerId(device), device.pos(), demandOf(device)));
        }
        return byWorld;
    }

    public void load() {
        LogisticsFile.State save = store.read();
        for (LogisticsFile.Belt belt : save.belts()) {
            // Belts get a fresh random id on every load because their id is never saved. The
            // network knows a belt by its position, through beltId(pos).
            register(new LogisticsDevice(UUID.randomUUID().toString(),
                    LogisticsIds.Kind.BELT, belt.world(), belt.pos(), belt.level(), belt.flow(), belt.owner()));
        }
        for (LogisticsFile.Picker picker : save.pickers()) {
            register(new LogisticsDevice(picker.id(), LogisticsIds.Kind.PICKER,
                    picker.world(), picker.pos(), picker.level(), picker.inDir(), picker.owner()));
        }
        for (LogisticsFile.Splitter splitter : save.splitters()) {
            LogisticsDevice device = new LogisticsDevice(splitter.id(),
                    LogisticsIds.Kind.SPLITTER, splitter.world(), splitter.pos(), splitter.level(),
                    splitter.inDir(), splitter.owner());
            // setFilter comes before register, so a splitter whose filter throws never enters
            // byId. Its saved held item then fails the holders check below and is counted as lost.
            try {
                device.setFilter(SplitterFilter.of(splitter.left(), splitter.right()));
                register(device);
            } catch (IllegalArgumentException e) {
                log.warning("A splitter in logistics.yml has a filter that is not valid and is "
                        + "skipped: " + e.getMessage());
            }
        }
        for (LogisticsFile.Duplex duplex : save.duplexes()) {
            register(new LogisticsDevice(duplex.id(), LogisticsIds.Kind.DUPLEX,
                    duplex.world(), duplex.pos(), duplex.level(), duplex.flow(), duplex.owner()));
        }
        Set<UUID> worlds = new HashSet<>();
        for (LogisticsDevice device : byId.values()) worlds.add(device.world());
        // Every network is rebuilt before any saved item is put back. Items can only be inserted
        // into a built network, and a rebuild would clear their displays anyway.
        for (UUID world : worlds) rebuild(world);

        // Carried items go back last, onto the rebuilt networks. An item that
        // cannot be put back is counted as lost and not kept.
        int lost = 0;
        for (LogisticsFile.Carried carried : save.items()) {
            Built built = networks.get(carried.world());
            if (built == null || !built.belts().contains(carried.pos())
                    || !built.network().insertAt(carried.pos(), carried.item(), carried.position())) {
                lost++;
            }
        }
        for (LogisticsFile.Splitter splitter : save.splitters()) {
            if (splitter.held() == null) continue;
            Built built = networks.get(splitter.world());
            if (built == null || !built.holders().contains(splitter.id())
                    || !built.network().holdAt(splitter.id(), splitter.held())) {
                lost++;
            }
        }
        for (LogisticsFile.Duplex duplex : save.duplexes()) {
            if (duplex.held() == null) continue;
            Built built = networks.get(duplex.world());
            if (built == null || !built.holders().contains(duplex.id())
                    || !built.network().holdAt(duplex.id(), duplex.held())) {
                lost++;
            }
        }
        if (lost > 0) {
            log.warning("Logistics: " + lost + " item(s) saved on a belt or splitter could not be "
                    + "put back and are not kept.");
        }
        // The vertical belts load after the horizontal networks exist, since towerNeighbours
        // answers from networks.
        this.vertical.load();
    }

    public void tick() {
        tick++;
        // Devices whose chunks were not loaded before get their entities once
        // they are. Cheap when there are none missing.
        if (tick % ENTITY_TICKS == 0) ensureEntities();

        // Worlds that are not loaded are skipped.
        for (Map.Entry<UUID, Built> entry : networks.entrySet()) {
            if (Bukkit.getWorld(entry.getKey()) == null) continue;
            // One world's failure must not take the other worlds down with it.
            try {
                tickWorld(entry.getKey(), entry.getValue());
            } catch (RuntimeException e) {
                log.severe("The logistics of a world failed this tick and will run again "
                        + "next tick: " + e);
            }
        }

        // The vertical belts tick on their own, even when no horizontal
        // network does.
        try {
            vertical.tick(towerNeighbours);
        } catch (RuntimeException e) {
            log.severe("The vertical belts failed this tick and will run again next tick: " + e);
        }

        if (tick % HOLOGRAM_TICKS == 0) updateHolograms();

        if (tick % saveIntervalTicks == 0) save();
    }

    private void tickWorld(UUID world, Built built) {
        List<LogisticsDevice> here = devicesIn(world);
        List<SatisfactionMap.Node> nodes = new ArrayList<>();
        Set<Pos> occupied = new HashSet<>();
        for (LogisticsDevice device : here) {
            occupied.addAll(device.cells());
            // The loaded flag goes to SatisfactionMap along with the device's node and consumer
            // ids.
            nodes.add(new SatisfactionMap.Node(nodeId(device), consumerId(device), isLoaded(device)));
        }
        Map<String, Double> satisfaction = SatisfactionMap.build(nodes, id -> energy.satisfaction(id));
        for (LogisticsDevice device : here) {
            // A device missing from the map gets 0.0, which holograms show as unpowered.
            satisfactionOf.put(device.id(), satisfaction.getOrDefault(nodeId(device), 0.0));
        }
        Map<Pos, UUID> owners = deliveryOwners(here);
        Map<Pos, UUID> takers = takeOwners(here);
        // Ports are only looked for on cells no device stands on.
        Map<Pos, Port> portMap = new HashMap<>();
        for (LogisticsDevice device : here) {
            for (Pos cell : cellsOf(device)) {
                // Cells under any device are never ports, and the first port found for a cell is
                // kept.
                if (occupied.contains(cell) || portMap.containsKey(cell)) continue;
                // The owner maps may give null for a cell shared by several owners. takers holds
                // only picker inputs, so it is null for every other cell.
                ports.at(world, cell, owners.get(cell), takers.get(cell))
                        .ifPresent(port -> portMap.put(cell, port));
            }
        }
        // TICK_SECONDS is a fixed 0.05 s, so a server running below 20 TPS simply moves items more
        // slowly in real time.
        LogisticsResult result = built.network().tick(TICK_SECONDS, satisfaction, portMap);
        results.put(world, result);
        showMoves(world, here, result);
        updateItemDisplays(world, built, here);
    }

    /** Marks the pickers that moved an item and shows a puff at their output. */
    private void showMoves(UUID world, List<LogisticsDevice> here, LogisticsResult result) {
        for (LogisticsDevice device : here) {
            // Only pickers that moved at least one item this tick are marked.
            if (device.kind() != LogisticsIds.Kind.PICKER || !(result.movedBy(nodeId(device)) > 0)) continue;
            lastMoved.put(device.id(), tick);
            // The default is Long.MIN_VALUE / 2, not Long.MIN_VALUE. tick minus Long.MIN_VALUE
            // would overflow to a negative number, pass the "< PUFF_TICKS" test and suppress the
            // first puff. Half of it leaves a large positive gap, so a picker's first move always
            // puffs.
            if (tick - lastPuff.getOrDefault(device.id(), Long.MIN_VALUE / 2) < PUFF_TICKS) continue;
            lastPuff.put(device.id(), tick);
            World loaded = Bukkit.getWorld(world);
            if (loaded == null) continue;
            // The puff shows at the picker's output, one step against its direction, centred in
            // the block.
            Pos output = device.dir().opposite().step(device.pos());
            Location cell = new Location(loaded, output.x() + 0.5, output.y() + 0.5, output.z() + 0.5);
            for (Player player : loaded.getPlayers()) {
                if (player.getLocation().distanceSquared(cell) <= PUFF_RANGE_SQUARED) {
                    player.spawnParticle(Particle.CRIT, cell, PUFF_COUNT, 0.15, 0.15, 0.15, 0.0);
                }
            }
        }
    }

    /** Moves, spawns and removes the item displays of the belts of a world. */
    private void updateItemDisplays(UUID world, Built built, List<LogisticsDevice> here) {
        Set<ItemKey> live = new HashSet<>();
        for (LogisticsDevice device : here) {
            if (device.kind() != LogisticsIds.Kind.BELT) continue;
            // Index i pairs views with serials, which relies on both lists having the same length
            // and order.
            List<BeltItem> views = built.network().itemsOn(device.pos());
            // itemsOn and serialsOn list the items in the same order, one
            // serial each.
            List<Long> serials = built.network().serialsOn(device.pos());
            // The entry defaults to the opposite of the flow for a belt with no
            // known input side.
            Dir input = device.input() == null ? device.dir().opposite() : device.input();
            for (int i = 0; i < views.size(); i++) {
                ItemKey key = new ItemKey(world, serials.get(i));
                live.add(key);
                // The key goes into live before the load check. An item on a belt whose chunk is
                // unloaded is then not taken as gone, and its display is not removed by the sweep
                // below.
                if (!isLoaded(device)) continue;
                double[] offset = BeltPath.offsetOn(
                        device.shape(), device.dir(), input, views.get(i).position());
                UUID shown = displays.get(key);
                if (shown != null) {
                    if (!entities.moveItem(shown, offset)) {
                        // The display is gone though the item still moves (its
                        // chunk unloaded while the world kept ticking). Forget
                        // it, or this item never gets a display again, even
                        // once the chunk is back.
                        displays.remove(key);
                        // Every entry dropped from displays gives its slot back, so the budget's
                        // count stays equal to the number of entries in displays.
                        budget.giveBack();
                    }
                } else {
                    showItem(key, device, views.get(i).item(), offset);
                }
            }
        }
        // Anything shown last tick but not claimed this tick has left the belt.
        for (ItemKey key : new ArrayList<>(displays.keySet())) {
            if (key.world().equals(world) && !live.contains(key)) removeDisplay(key);
        }
    }

    private void showItem(ItemKey key, LogisticsDevice device, Item item, double[] offset) {
        Optional<ItemStack> stack = entities.stackOf(item);
        // An item with no stack takes no budget slot and shows nothing. It is tried again on every
        // tick it stays on a loaded belt.
        if (stack.isEmpty()) return;
        DisplayBudget.Take take = budget.take();
        // Both refusals mean no slot was taken. The log line is rate-limited by capWarning on top
        // of whatever the budget signals.
        if (take == DisplayBudget.Take.REFUSED || take == DisplayBudget.Take.REFUSED_WARN) {
            if (capWarning.allow(System.currentTimeMillis())) {
                log.warning("Logistics: the item displays on belts are capped at " + budget.cap()
                        + " (logistics.max-item-displays). More items are carried but not shown "
                        + "until some leave the belts.");
            }
            return;
        }
        // A display is spawned and recorded only for TAKEN. Any other answer leaves displays
        // unchanged.
        if (take == DisplayBudget.Take.TAKEN) {
            Location block = blockOf(device);
            displays.put(key, entities.spawnItem(block, stack.get(), offset));
        }
    }

    private void removeDisplay(ItemKey key) {
        UUID display = displays.remove(key);
        if (display != null) {
            LogisticsEntities.remove(display);
            budget.giveBack();
        }
    }

    /**
     * Spawns the display, the interaction and the hologram of any loaded
     * device that does not have them yet. Retried because the chunk a device
     * stands on may not be loaded when it is placed.
     */
    private void ensureEntities() {
        for (LogisticsDevice device : byId.values()) {
            if (!isLoaded(device)) continue;
            Location block = blockOf(device);
            // A duplex is two gates one cell apart, so it carries two stands.
            if (device.kind() == LogisticsIds.Kind.DUPLEX) {
                if (isMissing(device.display())) {
                    // spawnDuplex returns null when there is no item. The stand then stays missing
                    // and is tried again on the next pass.
                    device.setDisplay(spawnDuplex(device, false));
                }
                if (isMissing(device.secondDisplay())) {
                    device.setSecondDisplay(spawnDuplex(device, true));
                }
            } else if (isMissing(device.display())) {
                device.setDisplay(spawnDisplay(device, block));
            }
            if (isMissing(device.interaction())) {
                device.setInteraction(entities.spawnInteraction(block, device.id()));
            }
            // Only pickers and splitters carry a hologram.
            boolean sided = device.kind() == LogisticsIds.Kind.PICKER
                    || device.kind() == LogisticsIds.Kind.SPLITTER;
            if (sided && device.hologram() == null) {
                entities.hologram(block, linesOf(device)).ifPresent(device::setHologram);
            }
        }
    }

    private UUID spawnDisplay(LogisticsDevice device, Location block) {
        if (device.kind() == LogisticsIds.Kind.BELT) {
            Optional<ItemStack> item = beltItem(device);
            if (item.isEmpty()) return null;
            // A belt with no known input side is fed from behind.
            Dir input = device.input() == null ? device.dir().opposite() : device.input();
            return entities.spawnDevice(block, item.get(),
                    LogisticsEntities.beltTransform(device.dir(), device.shape(), input), device.id());
        }
        Optional<ItemStack> item = entities.machineItem(device.level(), device.kind());
        if (item.isEmpty()) return null;
        // A picker turns its north side toward its direction, a splitter
        // toward the opposite one.
        Dir northSide = device.kind() == LogisticsIds.Kind.PICKER
                ? device.dir() : device.dir().opposite();
        float scale = core.settings().displayScale();
        return entities.spawnDevice(block, item.get(),
                LogisticsEntities.machineTransform(northSide, scale), device.id());
    }

    /** Spawns the gate stand of one half of a duplex, at its own cell. */
    private UUID spawnDuplex(LogisticsDevice device, boolean second) {
        Optional<ItemStack> item = entities.duplexItem(device.level(), second);
        if (item.isEmpty()) return null;
        // The second gate is cells().get(1), so a duplex must have at least two cells.
        Pos cell = second ? device.cells().get(1) : device.pos();
        Location block = new Location(Bukkit.getWorld(device.world()),
                cell.x(), cell.y(), cell.z());
        return entities.spawnDevice(block, item.get(),
                LogisticsEntities.duplexTransform(device.dir()), device.id());
    }

    /** Whether an entity is unset or no longer exists. */
    private static boolean isMissing(UUID entity) {
        return entity == null || Bukkit.getEntity(entity) == null;
    }

    private void updateHolograms() {
        for (LogisticsDevice device : byId.values()) {
            if (device.hologram() == null) continue;
            if (!isLoaded(device)) continue;
            device.hologram().setLines(linesOf(device));
        }
    }

    /** The hologram lines: level, demand and status. */
    private List<String> linesOf(LogisticsDevice device) {
        // The halved Long.MIN_VALUE default keeps the subtraction from overflowing. A picker that
        // has never moved gets a huge positive gap and reads as not moving.
        boolean moved = tick - lastMoved.getOrDefault(
                device.id(), Long.MIN_VALUE / 2) <= MOVE_WINDOW_TICKS;
        LogisticsResult result = results.get(device.world());
        boolean blocked = result != null && result.isBlocked(nodeId(device));

        if (device.kind() == LogisticsIds.Kind.PICKER) {
            double rate = LogisticsTable.pickerItemsPerSecond(device.level())
                    * satisfactionOf.getOrDefault(device.id(), 0.0);
            return LogisticsText.pickerLines(device.level(), demandOf(device),
                    LogisticsText.pickerStatus(moved, blocked, rate));
        }

        return LogisticsText.splitterLines(device.level(), demandOf(device),
                device.filter().items(SplitterFilter.Side.LEFT).size(),
                device.filter().items(SplitterFilter.Side.RIGHT).size(),
                LogisticsText.splitterStatus(moved, blocked));
    }

    /** The display item of a belt, which depends on its shape. */
    private Optional<ItemStack> beltItem(LogisticsDevice device) {
        return entities.beltItem(device.level(), device.shape());
    }

    /**
     * Corners and straights are decided by where the feeds come from, so they
     * change when a neighbour is placed or removed. Re-derive them after every
     * rebuild and refresh the display of any belt that changed.
     */
    private void refreshBelts(UUID world) {
        Built built = networks.get(world);
        if (built == null) return;
        for (LogisticsDevice device : devicesIn(world)) {
            if (device.kind() != LogisticsIds.Kind.BELT) continue;
            BeltShape shape = built.network().shapeOf(device.pos());
            Dir input = built.network().inputSideOf(device.pos());
            // Only belts whose shape or input side changed are touched.
            if (shape == device.shape() && input == device.input()) continue;
            device.setShape(shape);
            device.setInput(input);
            // With no live display, only the stored shape changes. ensureEntities later spawns the
            // display in the new shape.
            if (device.display() == null || Bukkit.getEntity(device.display()) == null) continue;
            Optional<ItemStack> item = beltItem(device);
            item.ifPresent(stack -> entities.refresh(device.display(), stack,
                    LogisticsEntities.beltTransform(device.dir(), device.shape(), input)));
        }
    }

    /** Rebuilds the network of a world, called whenever a device changes. */
    private void rebuild(UUID world) {
        // The displays are keyed by serials of the network about to be replaced, so all of this
        // world's are dropped. The next tick's updateItemDisplays spawns them again from the
        // rebuilt network.
        clearDisplays(world);
        // The old network is kept until its items have been carried over: that
        // is the only copy of them in the whole system.
        Built previous = networks.get(world);
        // build reads the previous network twice: to count the items on refused devices and to
        // carry everything else over. So networks still holds it until the new one is put in
        // place.
        Built next = build(world, previous);
        // Null means the world has no devices left, either because there were none or because
        // every one was refused.
        if (next == null) {
            networks.remove(world);
            results.remove(world);
        } else {
            networks.put(world, next);
        }
        refreshBelts(world);
    }

    private Built build(UUID world, Built previous) {
        List<LogisticsDevice> here = devicesIn(world);
        if (here.isEmpty()) return null;

        LogisticsNetwork.Builder builder = LogisticsNetwork.builder();
        List<LogisticsDevice> refused = new ArrayList<>();
        for (LogisticsDevice device : here) {
            try {
                addNode(builder, device);
            } catch (IllegalArgumentException e) {
                // One bad device must not keep the whole world from
                // rebuilding: the rest keeps working and carries its items
                // over. The refused one is removed for good, or it would fail
                // the same way on the next rebuild.
                refused.add(device);
                log.warning("A " + LogisticsText.name(device.kind(), device.level())
                        + " at " + device.pos().x() + " " + device.pos().y() + " "
                        + device.pos().z() + " is refused by its network and is removed: "
                        + e.getMessage());
            }
        }
        int dropped = 0;
        for (LogisticsDevice device : refused) {
            // The items are counted on the previous network before unregister, while it still
            // holds them, so the warning can report how many were lost.
            dropped += itemsOf(previous, device);
            entities.destroy(device);
            unregister(device);
        }
        // refused is a subset of here, so equal sizes mean no device is left to build.
        if (refused.size() == here.size()) {
            // Every device refused: there is nothing left to build, and a world
            // that loses all of its devices should be visible in the log, not
            // only the individual refusals above.
            log.warning("Logistics: every device of a world is refused by its network, so the "
                    + "network is removed" + (dropped > 0
                            ? " and " + dropped + " item(s) on it are lost." : "."));
            return null;
        }
        if (dropped > 0) {
            log.warning("Logistics: " + dropped + " item(s) on the refused devices were lost.");
        }

        Set<Pos> belts = new HashSet<>();
        Set<String> holders = new HashSet<>();
        // devicesIn is read again so that the devices just unregistered stay out of belts and
        // holders. carry would otherwise try to fill them.
        for (LogisticsDevice device : devicesIn(world)) {
            if (device.kind() == LogisticsIds.Kind.BELT) {
                belts.add(device.pos());
            } else if (device.kind() == LogisticsIds.Kind.SPLITTER
                    || device.kind() == LogisticsIds.Kind.DUPLEX) {
                holders.add(device.id());
            }
        }
        Built built = new Built(builder.build(), belts, holders);
        // Items are carried only after build(), onto the finished network. A new world, with no
        // previous network, starts empty.
        if (previous != null) carry(previous, built);
        return built;
    }

    /** Items a device still carries, so a refusal is not silent about them. */
    private static int itemsOf(Built network, LogisticsDevice device) {
        if (network == null) return 0;
        if (device.kind() == LogisticsIds.Kind.BELT) {
            return network.network().itemsOn(device.pos()).size();
        }
        if (device.kind() == LogisticsIds.Kind.SPLITTER
                || device.kind() == LogisticsIds.Kind.DUPLEX) {
            return network.network().heldBy(device.id()).isPresent() ? 1 : 0;
        }
        return 0;
    }

    /** Puts back onto the rebuilt network what was on the old one. */
    private void carry(Built from, Built to) {
        int lost = 0;
        // Only belts present in both networks get their items back, each at its old position.
        // Items on belts that disappeared are neither counted nor kept here.
        for (Pos belt : to.belts()) {
            if (!from.belts().contains(belt)) continue;
            for (BeltItem view : from.network().itemsOn(belt)) {
                if (!to.network().insertAt(belt, view.item(), view.position())) lost++;
            }
        }
        for (String id : to.holders()) {
            if (!from.holders().contains(id)) continue;
            Optional<Item> held = from.network().heldBy(id);
            if (held.isPresent() && !to.network().holdAt(id, held.get())) lost++;
        }
        if (lost > 0) {
            log.warning("Logistics: " + lost + " item(s) could not be carried over to the "
                    + "rebuilt network and were lost.");
        }
    }

    private static void addNode(LogisticsNetwork.Builder builder, LogisticsDevice device) {
        switch (device.kind()) {
            case BELT -> builder.belt(device.pos(), device.dir(), device.level());
            case PICKER -> builder.picker(device.id(), device.pos(), device.dir(),
                    device.dir().opposite(), device.level());
            case SPLITTER -> builder.splitter(device.id(), device.pos(), device.dir(),
                    device.filter().leftSet(), device.filter().rightSet(), device.level());
            case DUPLEX -> builder.duplex(device.id(), device.pos(), device.dir(), device.level());
        }
    }

    private void clearDisplays(UUID world) {
        // Only the items of this world: the other worlds still show theirs.
        for (ItemKey key : new ArrayList<>(displays.keySet())) {
            if (key.world().equals(world)) removeDisplay(key);
        }
    }

    private void register(LogisticsDevice device) {
        byId.put(device.id(), device);
        for (Pos cell : device.cells()) {
            // Every cell of the footprint maps to the same device. at() and putOnRegularBelt look
            // cells up with key(), so blockKey must produce the same string for a cell.
            byBlock.put(device.blockKey(cell), device);
        }
    }

    private void unregister(LogisticsDevice device) {
        byId.remove(device.id());
        for (Pos cell : device.cells()) byBlock.remove(device.blockKey(cell));
    }

    private List<LogisticsDevice> devicesIn(UUID world) {
        List<LogisticsDevice> here = new ArrayList<>();
        for (LogisticsDevice device : byId.values()) {
            if (device.world().equals(world)) here.add(device);
        }
        return here;
    }

    private List<BeltUnit> unitsOf(UUID world) {
        List<BeltUnit> units = new ArrayList<>();
        for (LogisticsDevice device : devicesIn(world)) {
            if (device.kind() == LogisticsIds.Kind.BELT) {
                units.add(new BeltUnit(device.pos(), device.dir(), device.level()));
            }
        }
        return units;
    }

    /**
     * The cells next to a device where ports are looked for: the cells it
     * delivers to, and the input of a picker.
     */
    private static List<Pos> cellsOf(LogisticsDevice device) {
        return switch (device.kind()) {
            // For a picker, cellsOf covers both input and output. outputsOf, used for delivery
            // owners, has only the output.
            case BELT -> List.of(device.dir().step(device.pos()));
            case PICKER -> List.of(
                    device.dir().step(device.pos()),               // input
                    device.dir().opposite().step(device.pos()));    // output
            case SPLITTER -> List.of(
                    device.dir().step(device.pos()),
                    device.dir().turnLeft().step(device.pos()),
                    device.dir().turnRight().step(device.pos()));
            case DUPLEX -> duplexOutputs(device);
        };
    }

    /** Only the cells things are delivered to. */
    private static List<Pos> outputsOf(LogisticsDevice device) {
        return switch (device.kind()) {
            case BELT -> List.of(device.dir().step(device.pos()));
            case PICKER -> List.of(device.dir().opposite().step(device.pos()));
            case SPLITTER -> List.of(
                    device.dir().step(device.pos()),
                    device.dir().turnLeft().step(device.pos()),
                    device.dir().turnRight().step(device.pos()));
            case DUPLEX -> duplexOutputs(device);
        };
    }

    /** One output beyond each cell of a duplex. */
    private static List<Pos> duplexOutputs(LogisticsDevice device) {
        return device.cells().stream()
                .map(cell -> device.dir().step(cell))
                .toList();
    }

    /** Every cell a device delivers to, mapped to the owner of the devices delivering there. */
    private static Map<Pos, UUID> deliveryOwners(List<LogisticsDevice> devices) {
        return ownersOf(devices, LogisticsService::outputsOf);
    }

    /** The cells items are taken from: only a picker's input. */
    private static Map<Pos, UUID> takeOwners(List<LogisticsDevice> devices) {
        return ownersOf(devices, device -> device.kind() == LogisticsIds.Kind.PICKER
                ? List.of(device.dir().step(device.pos())) : List.of());
    }

    private static Map<Pos, UUID> ownersOf(List<LogisticsDevice> devices,
            Function<LogisticsDevice, List<Pos>> cellsOf) {
        Map<Pos, UUID> owners = new HashMap<>();
        for (LogisticsDevice device : devices) {
            for (Pos cell : cellsOf.apply(device)) {
                // A cell shared by devices of different owners has no owner.
                if (!owners.containsKey(cell)) {
                    owners.put(cell, device.owner());
                } else if (!Objects.equals(owners.get(cell), device.owner())) {
                    owners.put(cell, null);
                }
            }
        }
        return owners;
    }

    private Endpoints endpointsOf(UUID world) {
        List<Picker> pickers = new ArrayList<>();
        List<Splitter> splitters = new ArrayList<>();
        List<Duplex> duplexes = new ArrayList<>();
        for (LogisticsDevice device : devicesIn(world)) {
            if (device.kind() == LogisticsIds.Kind.PICKER) {
                pickers.add(new Picker(device.id(), device.pos(), device.dir(),
                        device.dir().opposite(), device.level()));
            } else if (device.kind() == LogisticsIds.Kind.SPLITTER) {
                splitters.add(new Splitter(device.id(), device.pos(), device.dir(),
                        device.filter().leftSet(), device.filter().rightSet(), device.level()));
            } else if (device.kind() == LogisticsIds.Kind.DUPLEX) {
                duplexes.add(new Duplex(device.id(), device.pos(), device.dir(), device.level()));
            }
        }
        // Machines and energy devices take their cells.
        Set<Pos> taken = new HashSet<>();
        for (PlacedMachine placed : machines.all()) {
            Location block = placed.block();
            // A position is only taken in its own world.
            if (block.getWorld() == null || !block.getWorld().getUID().equals(world)) continue;
            taken.add(new Pos(block.getBlockX(), block.getBlockY(), block.getBlockZ()));
        }
        for (EnergyDevice device : energyDevices.all()) {
            if (device.world().equals(world)) taken.add(device.pos());
        }
        return new Endpoints(pickers, splitters, duplexes, taken);
    }

    private double demandOf(LogisticsDevice device) {
        return switch (device.kind()) {
            case BELT -> LogisticsTable.beltPowerW(device.level());
            case PICKER -> LogisticsTable.pickerPowerW(device.level());
            case SPLITTER -> LogisticsTable.splitterPowerW(device.level());
            case DUPLEX -> LogisticsTable.duplexPowerW(device.level());
        };
    }

    private static String nodeId(LogisticsDevice device) {
        return switch (device.kind()) {
            case BELT -> LogisticsNetwork.beltId(device.pos());
            case PICKER -> LogisticsNetwork.pickerId(device.id());
            case SPLITTER -> LogisticsNetwork.splitterId(device.id());
            case DUPLEX -> LogisticsNetwork.duplexId(device.id());
        };
    }

    private static String consumerId(LogisticsDevice device) {
        // The consumer id is built from the world and the anchor position only, so a multi-cell
        // device is one consumer.
        return EnergySnapshots.consumerId(device.world(),
                device.pos().x(), device.pos().y(), device.pos().z());
    }

    private static boolean inChunk(LogisticsDevice device, Chunk chunk) {
        if (!device.world().equals(chunk.getWorld().getUID())) return false;
        for (Pos cell : device.cells()) {
            // The >> 4 is floor division by 16, so it also holds for negative coordinates. For
            // example, x = -1 gives chunk -1 and x = 15 gives chunk 0.
            if ((cell.x() >> 4) == chunk.getX() && (cell.z() >> 4) == chunk.getZ()) return true;
        }
        return false;
    }

    public Set<ChunkKey> chunkKeys() {
        Set<ChunkKey> keys = new HashSet<>();
        for (LogisticsDevice device : all()) {
            for (Pos cell : device.cells()) keys.add(ChunkKey.of(device.world(), cell.x(), cell.z()));
        }
        return keys;
    }

    /** Whether every chunk a device touches is present on the server. */
    public boolean isLoaded(LogisticsDevice device) {
        World world = Bukkit.getWorld(device.world());
        if (world == null) return false;
        for (Pos cell : device.cells()) {
            // Any one unloaded chunk under any cell makes the whole device count as unloaded. A
            // duplex across a chunk border needs both chunks.
            if (!world.isChunkLoaded(cell.x() >> 4, cell.z() >> 4)) return false;
        }
        return true;
    }

    /**
     * Forgets the entities of the devices in an unloading chunk and removes
     * the item displays on its belts. They are spawned again once the chunk
     * is loaded.
     */
    public void unloaded(Chunk chunk) {
        for (LogisticsDevice device : byId.values()) {
            if (!inChunk(device, chunk)) continue;
            // The entity ids are cleared and the entities released, not destroyed, so
            // ensureEntities spawns fresh ones once the chunk is back.
            device.setDisplay(null);
            device.setSecondDisplay(null);
            device.setInteraction(null);
            entities.release(device);
            Built built = networks.get(device.world());
            if (built != null && device.kind() == LogisticsIds.Kind.BELT) {
                // Serials are read from the still-running network. The item displays go, but the
                // items themselves stay on the belt.
                for (long serial : built.network().serialsOn(device.pos())) {
                    removeDisplay(new ItemKey(device.world(), serial));
                }
            }
        }
    }

    public void sweep(Chunk chunk) {
        Set<UUID> owned = new HashSet<>();
        for (LogisticsDevice device : byId.values()) {
            if (device.display() != null) owned.add(device.display());
            // Both stands of a duplex, or one of them would be swept.
            if (device.secondDisplay() != null) owned.add(device.secondDisplay());
            if (device.interaction() != null) owned.add(device.interaction());
        }
        // Device stands, interactions and item displays in use are all passed as owned, so the
        // sweep spares them.
        entities.sweep(chunk, owned, new HashSet<>(displays.values()));
    }

    public void shutdown() {
        // Saving comes first, while the networks and devices are intact. The entities are torn
        // down after that.
        save();
        for (LogisticsDevice device : byId.values()) entities.destroy(device);
        vertical.shutdown();
        // The keys are copied because removeDisplay changes displays during the loop.
        for (ItemKey key : List.copyOf(displays.keySet())) removeDisplay(key);
    }

    /** Writes every device and the items they carry, then the vertical belts. */
    public void save() {
        List<LogisticsFile.Belt> belts = new ArrayList<>();
        List<LogisticsFile.Picker> pickers = new ArrayList<>();
        List<LogisticsFile.Splitter> splitters = new ArrayList<>();
        List<LogisticsFile.Duplex> duplexes = new ArrayList<>();
        List<LogisticsFile.Carried> items = new ArrayList<>();
        for (LogisticsDevice device : byId.values()) {
            switch (device.kind()) {
                case BELT -> {
                    belts.add(new LogisticsFile.Belt(device.world(), device.pos(),
                            device.dir(), device.level(), device.owner()));
                    Built built = networks.get(device.world());
                    if (built != null) {
                        for (BeltItem view : built.network().itemsOn(device.pos())) {
                            items.add(new LogisticsFile.Carried(device.world(), device.pos(),
                                    view.item(), view.position()));
                        }
                    }
                }
                case PICKER -> pickers.add(new LogisticsFile.Picker(device.id(),
                        device.world(), device.pos(), device.dir(), device.level(), device.owner()));
                case SPLITTER -> {
                    Built built = networks.get(device.world());
                    Item held = built == null ? null
                            : built.network().heldBy(device.id()).orElse(null);
                    splitters.add(new LogisticsFile.Splitter(device.id(),
                            device.world(), device.pos(), device.dir(), device.level(),
                            device.filter().items(SplitterFilter.Side.LEFT),
                            device.filter().items(SplitterFilter.Side.RIGHT), held, device.owner()));
                }
                case DUPLEX -> {
                    Built built = networks.get(device.world());
                    Item held = built == null ? null
                            : built.network().heldBy(device.id()).orElse(null);
                    duplexes.add(new LogisticsFile.Duplex(device.id(), device.world(),
                            device.pos(), device.dir(), device.level(), held, device.owner()));
                }
            }
        }
        store.write(new LogisticsFile.State(belts, pickers, splitters, duplexes, items));
        vertical.save();
    }

    /** The logistics device whose footprint owns a cell, for break handling. */
    public Optional<LogisticsDevice> at(Location location) {
        if (location.getWorld() == null) return Optional.empty();
        return Optional.ofNullable(byBlock.get(key(location.getWorld().getUID(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ())));
    }

    /** The device owning an interaction entity, for right-click handling. */
    public Optional<LogisticsDevice> byInteraction(UUID entity) {
        return byId.values().stream()
                .filter(device -> entity.equals(device.interaction()))
                .findFirst();
    }

    /** What the cell a device is being placed against is, as an input. */
    public SidePlacement.Input inputAt(Location cell, Dir toward) {
        Optional<LogisticsDevice> device = at(cell);
        // Without a direction, only the port and other checks below apply.
        if (toward != null && device.isPresent()
                && device.get().kind() == LogisticsIds.Kind.BELT) {
            Built built = networks.get(device.get().world());
            boolean straight = built != null
                    && built.network().shapeOf(device.get().pos()) == BeltShape.STRAIGHT;
            SidePlacement.Input belt = SidePlacement.beltInput(device.get().dir(), toward, straight);
            if (belt != SidePlacement.Input.OTHER) return belt;
        }
        // A vertical belt counts as a belt side.
        if (toward != null && cell.getWorld() != null && vertical.contains(
                cell.getWorld().getUID(),
                new Pos(cell.getBlockX(), cell.getBlockY(), cell.getBlockZ()))) {
            return SidePlacement.Input.BELT_SIDE;
        }
        if (machines.at(cell).isPresent() || energyDevices.at(cell)
                .filter(GeneratorDevice.class::isInstance).isPresent()) {
            return SidePlacement.Input.PORT;
        }
        return SidePlacement.Input.OTHER;
    }

    /** What occupies a cell a device means to take, for {@link SidePlacement}. */
    public SidePlacement.Space spaceAt(Location spot) {
        if (at(spot).isPresent() || energyDevices.at(spot).isPresent()
                || machines.at(spot).isPresent()) return SidePlacement.Space.DEVICE;
        Block block = spot.getBlock();
        // Empty, liquid and passable blocks do not count as solid, so the entity check below
        // decides.
        if (!block.isEmpty() && !block.isLiquid() && !block.isPassable()) {
            return SidePlacement.Space.SOLID;
        }
        // The block reads as empty but an entity may stand in it. Display
        // entities are ignored.
        boolean entities = !block.getWorld().getNearbyEntities(BoundingBox.of(block),
                entity -> !(entity instanceof Display)).isEmpty();
        return entities ? SidePlacement.Space.ENTITY : SidePlacement.Space.FREE;
    }

    public List<LogisticsDevice> all() {
        return List.copyOf(byId.values());
    }

    /** Whether a device may be placed here, and if not, why. */
    public PlacementReason check(LogisticsIds.Kind kind, UUID world, Pos pos, Dir dir) {
        List<BeltUnit> units = unitsOf(world);
        Endpoints endpoints = endpointsOf(world);
        return switch (kind) {
            case BELT -> Placement.canPlace(pos, dir, units, endpoints);
            case PICKER -> Placement.canPlacePicker(new Picker(
                    UUID.randomUUID().toString(), pos, dir, dir.opposite(), LogisticsLevel.I),
                    units, endpoints);
            case SPLITTER -> Placement.canPlaceSplitter(new Splitter(
                    UUID.randomUUID().toString(), pos, dir,
                    java.util.Set.of(), java.util.Set.of(), LogisticsLevel.I), units, endpoints);
            case DUPLEX -> Placement.canPlaceDuplex(new Duplex(
                    UUID.randomUUID().toString(), pos, dir, LogisticsLevel.I), units, endpoints);
        };
    }

    /**
     * Whether a belt flowing the same way feeds into either cell of a duplex
     * placed at this anchor.
     */
    public SidePlacement.Input duplexInputAt(Location anchor, Dir flow) {
        if (anchor.getWorld() == null) return SidePlacement.Input.OTHER;
        Pos anchorCell = new Pos(anchor.getBlockX(), anchor.getBlockY(), anchor.getBlockZ());
        for (Pos cell : List.of(anchorCell, Duplex.secondCell(anchorCell, flow))) {
            // This is the cell behind each gate, against the flow, where a feeding belt would
            // stand.
            Pos back = flow.opposite().step(cell);
            Optional<LogisticsDevice> belt = at(new Location(
                    anchor.getWorld(), back.x(), back.y(), back.z()));
            if (belt.isPresent() && belt.get().kind() == LogisticsIds.Kind.BELT
                    && belt.get().dir() == flow) {
                return SidePlacement.Input.BELT_INTO;
            }
        }
        return SidePlacement.Input.OTHER;
    }

    public LogisticsDevice add(LogisticsIds.Kind kind, UUID world, Pos pos, Dir dir, LogisticsLevel level, UUID owner) {
        LogisticsDevice device = new LogisticsDevice(UUID.randomUUID().toString(), kind, world, pos, level, dir, owner);
        // The filter is set before register and rebuild because addNode reads filter().leftSet()
        // and rightSet() for every splitter.
        if (kind == LogisticsIds.Kind.SPLITTER) device.setFilter(SplitterFilter.empty());
        register(device);
        // The world is rebuilt before ensureEntities, so the new device's stand comes up
        // immediately when its chunk is loaded. The save comes last.
        rebuild(world);
        // The stand of an already loaded chunk should not wait for the next
        // retry. For an unloaded one this is a no-op, and it is found on load.
        ensureEntities();
        save();
        return device;
    }

    /**
     * Removes a device and its entities, and returns what it drops: its own
     * item and the items it carried.
     */
    public List<ItemStack> remove(LogisticsDevice device) {
        List<ItemStack> drops = new ArrayList<>();
        // The items are read before unregister and rebuild. carry only copies belts and holders
        // that still exist, so after the rebuild these drops are the only copy of what the device
        // carried.
        Built built = networks.get(device.world());
        if (built != null) {
            if (device.kind() == LogisticsIds.Kind.BELT) {
                for (long serial : built.network().serialsOn(device.pos())) {
                    removeDisplay(new ItemKey(device.world(), serial));
                }
                for (BeltItem view : built.network().itemsOn(device.pos())) {
                    entities.stackOf(view.item()).ifPresent(drops::add);
                }
            } else if (device.kind() == LogisticsIds.Kind.SPLITTER
                    || device.kind() == LogisticsIds.Kind.DUPLEX) {
                built.network().heldBy(device.id())
                        .flatMap(entities::stackOf).ifPresent(drops::add);
            }
        }
        entities.deviceItem(device.kind(), device.level()).ifPresent(drops::add);
        entities.destroy(device);
        unregister(device);
        // The per-device tick maps are cleared so that a removed id leaves nothing behind.
        satisfactionOf.remove(device.id());
        lastMoved.remove(device.id());
        lastPuff.remove(device.id());
        rebuild(device.world());
        save();
        return drops;
    }

    public void setFilter(LogisticsDevice device, SplitterFilter filter) {
        device.setFilter(filter);
        rebuild(device.world());
        save();
    }

    private static String key(UUID world, int x, int y, int z) {
        // Cells are keyed as world:x:y:z, for example "…:10:64:-3".
        return world + ":" + x + ":" + y + ":" + z;
    }

    private static Location blockOf(LogisticsDevice device) {
        return new Location(Bukkit.getWorld(device.world()),
                device.pos().x(), device.pos().y(), device.pos().z());
    }
}

/*
 * Simulates items moving between cells on belts, pickers, splitters and duplexes, one tick at a
 * time. The Builder tries each placement on a trial Topology and keeps it only when validation
 * returns OK. build then creates one Lane per belt and one mutable state object per device. Each
 * tick validates its inputs, then steps every node in the topology's processing order, scaling
 * speed by that node's power satisfaction. Devices hand items through small Source and Target
 * views over lanes and caller-supplied ports, and per-node moved counts plus blocked ids come back
 * as a LogisticsResult.
 */
package io.corefactory.core.logistics;

import io.corefactory.core.energy.Consumer;
import io.corefactory.core.energy.Pos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public final class LogisticsNetwork {

    /**
     * Countdowns count as finished at or below this value. Ten steps of 0.05 taken from 0.5 may
     * leave a tiny float residue, and this still ends the wait on the tenth tick.
     */
    private static final double EPS = 1e-9;

    private final Topology topology;
    /**
     * Fetched once at construction; tick steps nodes in this order on every call.
     */
    private final List<Topology.Node> order;
    /**
     * One lane per belt cell. targetAt consults these before ports, so every hand-off onto a belt
     * goes through its lane.
     */
    private final Map<Pos, Lane> lanes = new HashMap<>();
    /**
     * Keyed by the prefixed ids, while the step methods look states up by node.id(), so node ids
     * must use the same prefixed form.
     */
    private final Map<String, PickerState> pickerStates = new HashMap<>();
    private final Map<String, SplitterState> splitterStates = new HashMap<>();
    private final Map<String, DuplexState> duplexStates = new HashMap<>();
    /**
     * Shared by all lanes through nextSerial, so serials are unique across the whole network and
     * start at 1.
     */
    private long serialCount;

    private LogisticsNetwork(Topology topology) {
        this.topology = topology;
        order = topology.processingOrder();
        for (BeltUnit belt : topology.belts()) {
            lanes.put(belt.pos(), new Lane(this::nextSerial));
        }
        for (Picker picker : topology.pickers()) {
            pickerStates.put(pickerId(picker.id()), new PickerState());
        }
        for (Splitter splitter : topology.splitters()) {
            splitterStates.put(splitterId(splitter.id()), new SplitterState());
        }
        for (Duplex duplex : topology.duplexes()) {
            duplexStates.put(duplexId(duplex.id()), new DuplexState());
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Node ids and result ids use these prefixes, so a picker and a splitter may share a raw id
     * without colliding.
     */
    public static String beltId(Pos pos) {
        return "belt:" + pos.x() + ":" + pos.y() + ":" + pos.z();
    }

    public static String pickerId(String id) {
        return "picker:" + id;
    }

    public static String splitterId(String id) {
        return "splitter:" + id;
    }

    public static String duplexId(String id) {
        return "duplex:" + id;
    }

    /**
     * Lists one Consumer per node, each drawing the fixed power for its level. The satisfaction
     * later passed to tick is looked up by these same node ids.
     */
    public List<Consumer> consumers() {
        List<Consumer> consumers = new ArrayList<>();
        for (Topology.Node node : topology.nodes()) {
            consumers.add(new Consumer(node.id(), node.pos(), demandOf(node)));
        }
        return consumers;
    }

    public BeltShape shapeOf(Pos belt) {
        return topology.shapeOf(requireBelt(belt));
    }

    public Dir inputSideOf(Pos belt) {
        return topology.inputSideOf(requireBelt(belt));
    }

    /**
     * The null check runs before the belt lookup, and the method returns false without changing
     * anything when the lane reports no room.
     */
    public boolean insertAtEntry(Pos belt, Item item) {
        Objects.requireNonNull(item, "item");
        Lane lane = laneAt(belt);
        if (!lane.hasRoom()) {
            return false;
        }
        lane.insertAtEntry(item);
        return true;
    }

    public List<BeltItem> itemsOn(Pos belt) {
        return laneAt(belt).view();
    }

    public List<Long> serialsOn(Pos belt) {
        return laneAt(belt).serialList();
    }

    /**
     * Whether the position is acceptable is left to Lane; this method only checks the item and
     * that a belt exists.
     */
    public boolean insertAt(Pos belt, Item item, double position) {
        Objects.requireNonNull(item, "item");
        return laneAt(belt).insertAt(item, position);
    }

    /**
     * Only splitters and duplexes buffer an item; a picker moves straight from source to target
     * and has no held slot.
     */
    public Optional<Item> heldBy(String deviceId) {
        return Optional.ofNullable(heldState(deviceId).held());
    }

    /**
     * Refused when something is already held. The device's cooldown is left alone, so a preloaded
     * item goes out on the device's next powered step.
     */
    public boolean holdAt(String deviceId, Item item) {
        Objects.requireNonNull(item, "item");
        HeldState state = heldState(deviceId);
        if (state.held() != null) {
            return false;
        }
        state.hold(item);
        return true;
    }

    /**
     * Counts lane items plus one for each splitter or duplex holding an item; items inside ports
     * are not counted.
     */
    public int itemCount() {
        int count = 0;
        for (Lane lane : lanes.values()) {
            count += lane.size();
        }
        for (SplitterState state : splitterStates.values()) {
            if (state.held != null) {
                count++;
            }
        }
        for (DuplexState state : duplexStates.values()) {
            if (state.held != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * All arguments are checked before any state changes, so a rejected call leaves the network
     * untouched.
     */
    public LogisticsResult tick(double dt, Map<String, Double> satisfaction, Map<Pos, Port> ports) {
        if (dt <= 0.0 || !Double.isFinite(dt)) {
            throw new IllegalArgumentException("dt must be positive and finite: " + dt);
        }
        Objects.requireNonNull(satisfaction, "satisfaction");
        Objects.requireNonNull(ports, "ports");
        for (Map.Entry<String, Double> entry : satisfaction.entrySet()) {
            Double value = entry.getValue();
            // The negated range test also rejects NaN, because NaN fails every comparison.
            if (value == null || !(value >= 0.0 && value <= 1.0)) {
                throw new IllegalArgumentException(
                        "satisfaction of " + entry.getKey() + " must be within 0 and 1: " + value);
            }
        }
        for (Map.Entry<Pos, Port> entry : ports.entrySet()) {
            Objects.requireNonNull(entry.getValue(), "port");
            // A port on an occupied cell is refused because targetAt prefers a lane, so a port
            // under a belt would never receive items.
            if (topology.occupied(entry.getKey())) {
                throw new IllegalArgumentException(
                        "a port cannot share a cell with a belt, picker or splitter: " + entry.getKey());
            }
        }
        // Insertion order keeps the counts in processing order.
        Map<String, Integer> moved = new LinkedHashMap<>();
        Set<String> blocked = new TreeSet<>();
        for (Topology.Node node : order) {
            // A node missing from the map runs at full power.
            double satisfied = satisfaction.getOrDefault(node.id(), 1.0);
            int count = switch (node.kind()) {
                case BELT -> stepBelt(node, dt, satisfied, ports, blocked);
                case PICKER -> stepPicker(node, dt, satisfied, ports, blocked);
                case SPLITTER -> stepSplitter(node, dt, satisfied, ports, blocked);
                case DUPLEX -> stepDuplex(node, dt, satisfied, ports, blocked);
            };
            moved.put(node.id(), count);
        }
        return new LogisticsResult(moved, blocked);
    }

    private int stepBelt(Topology.Node node, double dt, double satisfied, Map<Pos, Port> ports, Set<String> blocked) {
        Lane lane = lanes.get(node.pos());
        int count = 0;
        // An unpowered belt does not move, yet it can still report blocked below when its exit
        // item is waiting.
        if (satisfied > 0.0) {
            BeltUnit unit = topology.belt(node.pos());
            Pos next = unit.flow().step(unit.pos());
            // For example, a level II belt at half power with dt 0.05 advances 3.75 × 0.5 × 0.05 =
            // 0.09375 blocks.
            double distance = LogisticsTable.beltSpeedBlocksPerSecond(unit.level()) * satisfied * dt;
            // The lane calls offer for items reaching its end, passing them to the next cell along
            // the flow.
            count = lane.advance(distance, item -> offer(next, item, ports));
        }
        if (lane.exitWaiting()) {
            blocked.add(node.id());
        }
        return count;
    }

    private int stepPicker(Topology.Node node, double dt, double satisfied, Map<Pos, Port> ports, Set<String> blocked) {
        // Unlike splitters and duplexes, an unpowered picker never reports blocked, since it holds
        // nothing.
        if (satisfied <= 0.0) {
            return 0;
        }
        Picker picker = topology.picker(node.pos());
        PickerState state = pickerStates.get(node.id());
        // Effective seconds of work this tick; every timer counts down by this amount.
        double run = dt * satisfied;
        // wait is the cooldown left from the previous move. It may end slightly negative, and that
        // overshoot is carried into the next cooldown.
        if (state.wait > EPS) {
            state.wait -= run;
            if (state.wait > EPS) {
                return 0;
            }
        }
        Source source = pickerSource(picker, ports);
        Target target = targetAt(picker.outputCell(), ports);
        Item item = source == null ? null : source.peek();
        boolean ready = item != null && target != null && target.accepts(item);
        // Clearing primed and delayLeft means a target that frees up later costs a full pickup
        // delay again.
        if (!ready) {
            state.primed = false;
            state.delayLeft = 0.0;
            // Marked blocked only when an item is waiting; an empty source is plain idleness.
            if (item != null) {
                blocked.add(node.id());
            }
            return 0;
        }
        // The first move after an idle spell waits out the pickup delay.
        if (!state.primed) {
            if (state.delayLeft <= 0.0) {
                // The delay restarts only when none is running, so a delay spread over several
                // ticks keeps its progress. At dt 0.05 and full power, the 0.5 s delay ends on the
                // tenth ready tick.
                state.delayLeft = LogisticsTable.PICKER_DELAY_SECONDS;
            }
            state.delayLeft -= run;
            if (state.delayLeft > EPS) {
                return 0;
            }
            state.delayLeft = 0.0;
            state.primed = true;
        }
        source.take();
        target.put(item);
        // An overshoot of the previous wait shortens the next one.
        state.wait = 1.0 / LogisticsTable.pickerItemsPerSecond(picker.level()) + Math.min(0.0, state.wait);
        // At most one item moves per call. A large overshoot can make the next cooldown negative,
        // so the following ticks each move at once until that debt is spent.
        return 1;
    }

    private int stepSplitter(Topology.Node node, double dt, double satisfied, Map<Pos, Port> ports, Set<String> blocked) {
        SplitterState state = splitterStates.get(node.id());
        // An unpowered splitter that is still holding an item counts as blocked.
        if (satisfied <= 0.0) {
            if (state.held != null) {
                blocked.add(node.id());
            }
            return 0;
        }
        Splitter splitter = topology.splitter(node.pos());
        double run = dt * satisfied;
        // Only an empty splitter waits out its cooldown and pulls a new item; one already holding
        // goes straight to delivery.
        if (state.held == null) {
            if (state.wait > EPS) {
                state.wait -= run;
                if (state.wait > EPS) {
                    return 0;
                }
            }
            // A source exists only when the belt behind the splitter flows in its inDir.
            Source source = splitterSource(splitter);
            Item item = source == null ? null : source.peek();
            if (item == null) {
                return 0;
            }
            // The item moves into held before the output is checked, so a blocked output leaves it
            // buffered rather than on the belt.
            source.take();
            state.held = item;
        }
        // The output cell is chosen from the held item itself, so successive items may leave by
        // different cells.
        Target target = targetAt(splitter.outputCell(state.held), ports);
        if (target != null && target.accepts(state.held)) {
            target.put(state.held);
            state.held = null;
            state.wait = 1.0 / LogisticsTable.splitterItemsPerSecond(splitter.level()) + Math.min(0.0, state.wait);
            return 1;
        }
        blocked.add(node.id());
        return 0;
    }

    private int stepDuplex(Topology.Node node, double dt, double satisfied, Map<Pos, Port> ports, Set<String> blocked) {
        DuplexState state = duplexStates.get(node.id());
        if (satisfied <= 0.0) {
            if (state.held != null) {
                blocked.add(node.id());
            }
            return 0;
        }
        Duplex duplex = topology.duplexAt(node.pos());
        double run = dt * satisfied;
        if (state.held == null) {
            if (state.wait > EPS) {
                state.wait -= run;
                if (state.wait > EPS) {
                    return 0;
                }
            }
            Source source = duplexSource(duplex);
            Item item = source == null ? null : source.peek();
            if (item == null) {
                return 0;
            }
            source.take();
            state.held = item;
        }
        // Tries each output once, starting from state.next.
        List<Pos> outputs = duplex.outputCells();
        for (int turn = 0; turn < outputs.size(); turn++) {
            int side = (state.next + turn) % outputs.size();
            Target target = targetAt(outputs.get(side), ports);
            if (target != null && target.accepts(state.held)) {
                target.put(state.held);
                state.held = null;
                // With two outputs, delivering on side 0 sets next to 1 and delivering on side 1
                // sets it to 0. Items therefore alternate when both sides accept, and fall back to
                // whichever side is free otherwise.
                state.next = 1 - side;
                state.wait = 1.0 / LogisticsTable.duplexItemsPerSecond(duplex.level())
                        + Math.min(0.0, state.wait);
                return 1;
            }
        }
        // Reached only when no output accepts the held item.
        blocked.add(node.id());
        return 0;
    }

    /**
     * Returns true only when the cell has a target and that target accepted the item; otherwise
     * the item stays on the lane.
     */
    private boolean offer(Pos cell, Item item, Map<Pos, Port> ports) {
        Target target = targetAt(cell, ports);
        if (target != null && target.accepts(item)) {
            target.put(item);
            return true;
        }
        return false;
    }

    /**
     * A lane at the cell wins over a port, and null means nothing can receive items there.
     */
    private Target targetAt(Pos cell, Map<Pos, Port> ports) {
        Lane lane = lanes.get(cell);
        if (lane != null) {
            return new LaneEnd(lane);
        }
        Port port = ports.get(cell);
        return port == null ? null : new PortEnd(port);
    }

    private Source pickerSource(Picker picker, Map<Pos, Port> ports) {
        Pos input = picker.inputCell();
        BeltUnit belt = topology.belt(input);
        if (belt != null) {
            // A belt flowing toward the picker's output gives its exit item. A straight belt
            // approaching from another side gives its front item. Any other belt gives no source.
            return switch (PickSide.of(picker, belt, topology.shapeOf(belt))) {
                case FRONT -> new LaneEnd(lanes.get(input));
                case SIDE -> new LaneSide(lanes.get(input));
                case NONE -> null;
            };
        }
        // With no belt at the input cell, a port there becomes the source.
        Port port = ports.get(input);
        return port == null ? null : new PortEnd(port);
    }

    private Source splitterSource(Splitter splitter) {
        Pos back = splitter.backCell();
        BeltUnit belt = topology.belt(back);
        return belt != null && belt.flow() == splitter.inDir() ? new LaneEnd(lanes.get(back)) : null;
    }

    private Source duplexSource(Duplex duplex) {
        // The first back cell holding a belt that flows in the duplex's flow direction is used;
        // later cells are not tried.
        for (Pos back : duplex.backCells()) {
            BeltUnit belt = topology.belt(back);
            if (belt != null && belt.flow() == duplex.flow()) {
                return new LaneEnd(lanes.get(back));
            }
        }
        return null;
    }

    /**
     * Power is fixed per kind and level, and LogisticsTable throws for a level that kind lacks.
     */
    private double demandOf(Topology.Node node) {
        return switch (node.kind()) {
            case BELT -> LogisticsTable.beltPowerW(topology.belt(node.pos()).level());
            case PICKER -> LogisticsTable.pickerPowerW(topology.picker(node.pos()).level());
            case SPLITTER -> LogisticsTable.splitterPowerW(topology.splitter(node.pos()).level());
            case DUPLEX -> LogisticsTable.duplexPowerW(topology.duplexAt(node.pos()).level());
        };
    }

    private BeltUnit requireBelt(Pos pos) {
        BeltUnit belt = topology.belt(pos);
        if (belt == null) {
            throw new IllegalArgumentException("no belt at " + pos);
        }
        return belt;
    }

    private Lane laneAt(Pos pos) {
        Lane lane = lanes.get(pos);
        if (lane == null) {
            throw new IllegalArgumentException("no belt at " + pos);
        }
        return lane;
    }

    /**
     * Splitter ids are checked first, so a raw id used by both a splitter and a duplex resolves to
     * the splitter.
     */
    private HeldState heldState(String id) {
        SplitterState splitter = splitterStates.get(splitterId(id));
        if (splitter != null) {
            return splitter;
        }
        DuplexState duplex = duplexStates.get(duplexId(id));
        if (duplex != null) {
            return duplex;
        }
        throw new IllegalArgumentException("no splitter or duplex with id " + id);
    }

    private long nextSerial() {
        // Pre-increment, so the first serial handed out is 1.
        return ++serialCount;
    }

    /**
     * peek only looks; every caller here peeks first and calls take only to remove that same item.
     */
    private interface Source {

        Item peek();

        void take();
    }

    /**
     * Every caller checks accepts before calling put.
     */
    private interface Target {

        boolean accepts(Item item);

        void put(Item item);
    }

    private record LaneEnd(Lane lane) implements Source, Target {

        @Override
        public Item peek() {
            return lane.exitItem();
        }

        @Override
        public void take() {
            lane.takeExit();
        }

        @Override
        public boolean accepts(Item item) {
            // Ignores the item's kind and asks only whether the lane has room.
            return lane.hasRoom();
        }

        @Override
        public void put(Item item) {
            lane.insertAtEntry(item);
        }
    }

    private record LaneSide(Lane lane) implements Source {

        @Override
        public Item peek() {
            return lane.frontItem();
        }

        @Override
        public void take() {
            lane.takeFront();
        }
    }

    /**
     * A port acts as a source through its output and as a target through accept.
     */
    private record PortEnd(Port port) implements Source, Target {

        @Override
        public Item peek() {
            return port.peekOutput();
        }

        @Override
        public void take() {
            port.takeOutput();
        }

        @Override
        public boolean accepts(Item item) {
            return port.accepts(item);
        }

        @Override
        public void put(Item item) {
            port.accept(item);
        }
    }

    private static final class PickerState {

        private double wait;
        private double delayLeft;
        /**
         * Set once the pickup delay has been served, and cleared whenever a tick finds nothing it
         * can move.
         */
        private boolean primed;
    }

    /**
     * Shared view that lets heldBy and holdAt treat splitters and duplexes alike.
     */
    private interface HeldState {

        Item held();

        void hold(Item item);
    }

    private static final class SplitterState implements HeldState {

        private Item held;
        private double wait;

        @Override
        public Item held() {
            return held;
        }

        @Override
        public void hold(Item item) {
            held = item;
        }
    }

    private static final class DuplexState implements HeldState {

        private Item held;
        private double wait;
        /**
         * Index of the output tried first; it starts at 0.
         */
        private int next;

        @Override
        public Item held() {
            return held;
        }

        @Override
        public void hold(Item item) {
            held = item;
        }
    }

    public static final class Builder {

        private final List<BeltUnit> belts = new ArrayList<>();
        private final List<Picker> pickers = new ArrayList<>();
        private final List<Splitter> splitters = new ArrayList<>();
        private final List<Duplex> duplexes = new ArrayList<>();

        private Builder() {
        }

        public Builder belt(Pos pos, Dir flow, LogisticsLevel level) {
            requireFree(pos);
            BeltUnit unit = new BeltUnit(pos, flow, level);
            // The candidate is validated on a copied list, and belts grows only after validation
            // returns OK, so a refused placement leaves the builder unchanged.
            List<BeltUnit> next = new ArrayList<>(belts);
            next.add(unit);
            require(new Topology(next, pickers, splitters, duplexes).validate(), "belt at " + pos);
            belts.add(unit);
            return this;
        }

        public Builder picker(String id, Pos pos, Dir inDir, Dir outDir, LogisticsLevel level) {
            requireFree(pos);
            Picker picker = new Picker(id, pos, inDir, outDir, level);
            List<Picker> next = new ArrayList<>(pickers);
            next.add(picker);
            require(new Topology(belts, next, splitters, duplexes).validate(), "picker " + id + " at " + pos);
            pickers.add(picker);
            return this;
        }

        public Builder splitter(String id, Pos pos, Dir inDir, Set<Item> leftSet, Set<Item> rightSet,
                                LogisticsLevel level) {
            requireFree(pos);
            Splitter splitter = new Splitter(id, pos, inDir, leftSet, rightSet, level);
            List<Splitter> next = new ArrayList<>(splitters);
            next.add(splitter);
            require(new Topology(belts, pickers, next, duplexes).validate(), "splitter " + id + " at " + pos);
            splitters.add(splitter);
            return this;
        }

        public Builder duplex(String id, Pos anchor, Dir flow, LogisticsLevel level) {
            Duplex duplex = new Duplex(id, anchor, flow, level);
            // A duplex covers several cells, and each one must be free before the topology is
            // validated.
            for (Pos cell : duplex.cells()) {
                requireFree(cell);
            }
            List<Duplex> next = new ArrayList<>(duplexes);
            next.add(duplex);
            require(new Topology(belts, pickers, splitters, next).validate(), "duplex " + id + " at " + anchor);
            duplexes.add(duplex);
            return this;
        }

        public LogisticsNetwork build() {
            return new LogisticsNetwork(new Topology(belts, pickers, splitters, duplexes));
        }

        /**
         * Rejects a cell already used by any placed piece, including every cell of a duplex; all
         * other placement rules are left to Topology.validate.
         */
        private void requireFree(Pos pos) {
            Objects.requireNonNull(pos, "pos");
            for (BeltUnit belt : belts) {
                if (belt.pos().equals(pos)) {
                    throw new IllegalArgumentException("cell is occupied: " + pos);
                }
            }
            for (Picker picker : pickers) {
                if (picker.pos().equals(pos)) {
                    throw new IllegalArgumentException("cell is occupied: " + pos);
                }
            }
            for (Splitter splitter : splitters) {
                if (splitter.pos().equals(pos)) {
                    throw new IllegalArgumentException("cell is occupied: " + pos);
                }
            }
            for (Duplex duplex : duplexes) {
                if (duplex.cells().contains(pos)) {
                    throw new IllegalArgumentException("cell is occupied: " + pos);
                }
            }
        }

        private static void require(PlacementReason reason, String what) {
            if (reason != PlacementReason.OK) {
                throw new IllegalArgumentException(what + " refused: " + reason);
            }
        }
    }
}

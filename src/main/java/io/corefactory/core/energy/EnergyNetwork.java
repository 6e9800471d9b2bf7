package io.corefactory.core.energy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The energy solver and the tick algorithm.
 *
 * <p>A simulation over one immutable snapshot with no shared mutable state: two calls with the same
 * snapshot give the same result.</p>
 *
 * <h2>The order inside one tick</h2>
 * <ol>
 *   <li>split the pylon graph into grids and assign ids (GridRegistry);</li>
 *   <li>each grid's deliverable supply comes from its generators and the capacity of its pylons;</li>
 *   <li>consumers draw from the grids covering them, critical ones first, each grid giving in
 *       proportion to its free supply;</li>
 *   <li>accumulators discharge into the remaining shortfall of consumers on grids they cover, limited
 *       by the tier power and the stored charge;</li>
 *   <li>an accumulator that did not discharge charges from the free supply of the grids it covers;</li>
 *   <li>grid, consumer and accumulator results are built; the charges become the state for the next tick.</li>
 * </ol>
 */
public final class EnergyNetwork {

    /** Effective zero for power comparisons (float dust). */
    private static final double EPS = 1e-9;

    private EnergyNetwork() {}

    /**
     * Runs one tick.
     *
     * @param snapshot network state at the start of the tick
     * @param dt       tick time in seconds; converts between watts and watt-hours
     */
    public static EnergyResult solve(EnergySnapshot snapshot, double dt) {
        // NaN fails dt <= 0.0 and is caught by the isFinite test instead.
        if (dt <= 0.0 || !Double.isFinite(dt)) {
            throw new IllegalArgumentException("dt must be positive and finite: " + dt);
        }

        // 1. Grids and stable ids.
        List<GridGraph.Component> components = GridGraph.components(snapshot);
        // The registry receives each component's pylons as an unordered set.
        List<Set<String>> pylonSets = components.stream()
                .map(component -> Set.copyOf(component.pylonIds())).toList();
        GridRegistry registry = snapshot.grids().assign(pylonSets);
        List<Grid> grids = grids(snapshot, components, registry);
        int gridCount = grids.size();

        // This maps a pylon to its index in grids, not to Grid.id. Every per-grid array below uses
        // that index.
        Map<String, Integer> gridOfPylon = new HashMap<>();
        for (int i = 0; i < gridCount; i++) {
            for (String pylonId : grids.get(i).pylonIds()) {
                gridOfPylon.put(pylonId, i);
            }
        }

        double[] free = new double[gridCount]; // deliverable supply not yet drawn
        double[] drawn = new double[gridCount]; // total watts drawn this tick, for voltage
        double[] storageShare = new double[gridCount]; // watts discharged this tick, for satisfaction
        double[] loadShare = new double[gridCount]; // demand of consumers with coverage, for satisfaction
        for (int i = 0; i < gridCount; i++) {
            free[i] = grids.get(i).deliverableW();
        }

        // 2. Consumers draw from the grids covering them, critical ones first. All grid draws happen
        // before any storage discharge. A consumer without coverage draws nothing.
        List<Consumer> consumers = snapshot.consumers();
        int consumerCount = consumers.size();
        int[][] consumerGrids = new int[consumerCount][];
        double[][] consumerDraws = new double[consumerCount][];
        double[] fromGrids = new double[consumerCount];
        double[] fromStorage = new double[consumerCount];
        for (int c = 0; c < consumerCount; c++) {
            Consumer consumer = consumers.get(c);
            consumerGrids[c] = coveringGrids(snapshot.pylons(), gridOfPylon, consumer.pos());
            consumerDraws[c] = new double[consumerGrids[c].length];
            if (consumerGrids[c].length > 0) {
                // Demand is counted against each covering grid in equal shares, whatever is
                // actually drawn: 300 W over 3 grids adds 100 W to each. A consumer with no
                // coverage adds no load anywhere.
                double share = consumer.demandW() / consumerGrids[c].length;
                for (int grid : consumerGrids[c]) {
                    loadShare[grid] += share;
                }
            }
        }
        // All grid draws finish before any discharge, so storage only covers what the grids could
        // not supply.
        for (int c : drawOrder(consumers)) {
            fromGrids[c] = drawFromGrids(consumers.get(c).demandW(), consumerGrids[c], free, drawn,
                    consumerDraws[c]);
        }

        // 3. Accumulators discharge into the shortfall, not into the whole demand. Each accumulator is
        // limited by its tier power over all consumers it serves and by its stored charge. Losses are
        // applied when charging, so discharged energy is delivered as is.
        List<Accumulator> accumulators = snapshot.accumulators();
        int accumulatorCount = accumulators.size();
        int[][] accumulatorGrids = new int[accumulatorCount][];
        double[] stored = new double[accumulatorCount]; // working stored copy, clamped to capacity
        double[] dischargeUsedW = new double[accumulatorCount]; // W already discharged, capped by the tier power
        double[] discharged = new double[accumulatorCount];
        double[] charged = new double[accumulatorCount];
        // Index a also addresses snapshot.accumulatorStates(), because the snapshot keeps exactly
        // one state per accumulator in the same order.
        for (int a = 0; a < accumulatorCount; a++) {
            Accumulator accumulator = accumulators.get(a);
            accumulatorGrids[a] = coveringGrids(snapshot.pylons(), gridOfPylon, accumulator.pos());
            // Clamped to the current capacity, so a stored value above it is not carried on.
            stored[a] = Math.min(accumulator.level().capacityWh(),
                    snapshot.accumulatorStates().get(a).storedWh());
        }

        // The same order again, so critical consumers also get accumulator energy first.
        for (int c : drawOrder(consumers)) {
            double shortfall = consumers.get(c).demandW() - fromGrids[c];
            // A consumer with no coverage shares no grid with any accumulator, so it gets nothing
            // from storage.
            if (shortfall <= EPS || consumerGrids[c].length == 0) {
                continue;
            }
            // Accumulators are tried in id order, so a lower id drains first.
            for (int a = 0; a < accumulatorCount && shortfall > EPS; a++) {
                if (!intersects(accumulatorGrids[a], consumerGrids[c])) {
                    continue; // an accumulator serves only the grids covering it
                }
                // This is in watts. With power 500 W, 300 W already used and a 400 W shortfall,
                // room is 200 W.
                double room = Math.min(shortfall, accumulators.get(a).level().powerW() - dischargeUsedW[a]);
                if (room <= EPS) {
                    continue; // this accumulator is already at full power - the next one may still fit
                }
                // The energy is capped by the stored charge, and power is then recomputed from it.
                // A nearly empty accumulator therefore delivers less than room.
                double energy = Units.wattHours(room, dt);
                energy = Math.min(energy, stored[a]); // charge limit
                if (energy <= 0.0) {
                    continue;
                }
                double power = Units.watts(energy, dt);
                // The clamp keeps float dust from leaving a negative charge.
                stored[a] = Math.max(0.0, stored[a] - energy);
                discharged[a] += energy;
                dischargeUsedW[a] += power;
                fromStorage[c] += power;
                shortfall -= power;
            }
            // The share is split equally, as in loadShare, so grid satisfaction compares like with
            // like.
            if (fromStorage[c] > 0.0) {
                // Discharged power is spread over the same grids the consumer draws from.
                double share = fromStorage[c] / consumerGrids[c].length;
                for (int grid : consumerGrids[c]) {
                    storageShare[grid] += share;
                }
            }
        }

        // 4. Charging from the free supply of the grids covering the accumulator.
        for (int a = 0; a < accumulatorCount; a++) {
            // Accumulators charge in id order, so a lower id gets the leftover free supply first.
            // A grid that could not meet its demand has no free supply left.
            if (discharged[a] > 0.0 || accumulatorGrids[a].length == 0) {
                continue; // no charging while discharging
            }
            // If the round trip is 0.9 and the room is 90 Wh, up to 100 Wh is taken, which stores
            // 90 Wh.
            AccumulatorLevel level = accumulators.get(a).level();
            // Energy taken from the grids: limited by the tier power and by the room left, the latter
            // grossed up for the 0.9 charge efficiency.
            double room = Math.min(Units.wattHours(level.powerW(), dt),
                    (level.capacityWh() - stored[a]) / EnergyTable.ACCUMULATOR_ROUND_TRIP);
            // Covering grids are drained in ascending index order.
            for (int grid : accumulatorGrids[a]) {
                if (room <= EPS) {
                    break;
                }
                // free is in watts and take is in watt-hours, so both directions convert through
                // dt.
                double take = Math.min(Units.wattHours(free[grid], dt), room);
                if (take <= 0.0) {
                    continue;
                }
                free[grid] = Math.max(0.0, free[grid] - Units.watts(take, dt));
                charged[a] += take;
                room -= take;
            }
            // Only the efficient part of the taken energy is stored, and min absorbs any float
            // overshoot above capacity.
            stored[a] = Math.min(level.capacityWh(), stored[a] + charged[a] * EnergyTable.ACCUMULATOR_ROUND_TRIP);
        }

        // 5. Grid results: voltage, current, satisfaction.
        List<GridResult> gridResults = new ArrayList<>(gridCount);
        double[] voltage = new double[gridCount];
        for (int i = 0; i < gridCount; i++) {
            Grid grid = grids.get(i);
            double gridDrawn = drawn[i];
            double load = loadShare[i];
            // With no load on the grid it is reported as fully satisfied. Storage counts toward
            // satisfaction.
            double satisfaction = load <= EPS
                    ? 1.0 : Math.min(1.0, (gridDrawn + storageShare[i]) / load);
            // Voltage depends only on grid draw. Discharged power does not load the wires.
            voltage[i] = Units.voltageV(gridDrawn, grid.resistanceOhm());
            gridResults.add(new GridResult(grid, gridDrawn, storageShare[i], load, satisfaction,
                    voltage[i], Units.currentA(gridDrawn, voltage[i])));
        }

        // 6. Consumer and accumulator results, carry-over state.
        List<ConsumerResult> consumerResults = new ArrayList<>(consumerCount);
        for (int c = 0; c < consumerCount; c++) {
            Consumer consumer = consumers.get(c);
            double demand = consumer.demandW();
            // min keeps float sums from reporting more absorbed than demanded.
            double absorbed = Math.min(demand, fromGrids[c] + fromStorage[c]);
            // A demand of 0 counts as fully satisfied, which matches ConsumerResult.
            double satisfaction = demand <= 0.0 ? 1.0 : Math.min(1.0, absorbed / demand);
            consumerResults.add(new ConsumerResult(consumer.id(), demand, absorbed, satisfaction,
                    voltageOf(consumerGrids[c], consumerDraws[c], voltage),
                    fromGrids[c], fromStorage[c]));
        }

        List<AccumulatorResult> accumulatorResults = new ArrayList<>(accumulatorCount);
        for (int a = 0; a < accumulatorCount; a++) {
            Accumulator accumulator = accumulators.get(a);
            // activated is true only on the first tick of a discharge run, when the previous state
            // was not discharging.
            boolean discharging = discharged[a] > 0.0;
            boolean wasDischarging = snapshot.accumulatorStates().get(a).discharging();
            AccumulatorState next = new AccumulatorState(
                    accumulator.id(), Math.max(0.0, stored[a]), discharging);
            accumulatorResults.add(new AccumulatorResult(
                    accumulator.id(), charged[a], discharged[a],
                    discharging && !wasDischarging, next));
        }

        return new EnergyResult(gridResults, consumerResults, accumulatorResults, registry);
    }

    /** Builds Grid records: supply from generators, capacity from pylons. */
    private static List<Grid> grids(EnergySnapshot snapshot, List<GridGraph.Component> components,
                                    GridRegistry registry) {
        Map<String, GeneratorOutput> generators = new HashMap<>();
        for (GeneratorOutput generator : snapshot.generators()) {
            generators.put(generator.id(), generator);
        }
        Map<String, Pylon> pylons = new HashMap<>();
        for (Pylon pylon : snapshot.pylons()) {
            pylons.put(pylon.id(), pylon);
        }

        List<Grid> grids = new ArrayList<>(components.size());
        for (GridGraph.Component component : components) {
            // get(0) requires every component to have at least one pylon.
            int id = registry.idOf(component.pylonIds().get(0));

            double supply = 0.0;
            for (String generatorId : component.generatorIds()) {
                // Every generator and pylon id named by a component must be in the snapshot,
                // otherwise the lookup yields null and this throws.
                supply += generators.get(generatorId).outputW();
            }
            double capacity = 0.0;
            for (String pylonId : component.pylonIds()) {
                capacity += pylons.get(pylonId).capacityW();
            }

            grids.add(new Grid(id, GridPalette.colour(id), component.pylonIds(),
                    component.generatorIds(), supply, capacity, Units.resistanceOhm(component.wireBlocks())));
        }
        // Sorted by id so the result order does not depend on the component order.
        grids.sort(Comparator.comparingInt(Grid::id));
        return grids;
    }

    /** Critical consumers first, the rest after them, each group in input (id) order. */
    private static List<Integer> drawOrder(List<Consumer> consumers) {
        // Consumers arrive sorted by id from the snapshot, so each group keeps id order.
        List<Integer> order = new ArrayList<>(consumers.size());
        for (int c = 0; c < consumers.size(); c++) {
            if (consumers.get(c).critical()) {
                order.add(c);
            }
        }
        for (int c = 0; c < consumers.size(); c++) {
            if (!consumers.get(c).critical()) {
                order.add(c);
            }
        }
        return order;
    }

    /**
     * Draws demand from the covering grids in proportion to their free supply. If the free supply is
     * smaller than the demand, every grid gives all of it.
     *
     * @return how much was actually drawn for the consumer in the tick; drawn[] and draws[] are updated
     */
    private static double drawFromGrids(double demandW, int[] covering, double[] free, double[] drawn,
                                        double[] draws) {
        if (demandW <= 0.0 || covering.length == 0) {
            return 0.0;
        }
        double freeTotal = 0.0;
        for (int grid : covering) {
            freeTotal += free[grid];
        }
        // With no free supply on any covering grid, nothing is drawn and draws stays 0.
        if (freeTotal <= 0.0) {
            return 0.0;
        }
        // With demand 300 and free 400 and 200, fraction is 0.5 and the takes are 200 and 100.
        // With demand 900, fraction is 1 and all 600 is taken.
        double fraction = Math.min(1.0, demandW / freeTotal);

        double total = 0.0;
        for (int i = 0; i < covering.length; i++) {
            int grid = covering[i];
            double take = free[grid] * fraction;
            free[grid] = Math.max(0.0, free[grid] - take);
            drawn[grid] += take;
            draws[i] = take;
            total += take;
        }
        // min caps float sums that slightly exceed demand.
        return Math.min(demandW, total);
    }

    /** The voltage the consumer sees is that of the grid that gave it the most. */
    private static double voltageOf(int[] covering, double[] draws, double[] voltage) {
        if (covering.length == 0) {
            return 0.0;
        }
        // On a tie the lowest grid index wins, including when nothing was drawn at all.
        int best = 0;
        for (int i = 1; i < covering.length; i++) {
            if (draws[i] > draws[best]) {
                best = i;
            }
        }
        return voltage[covering[best]];
    }

    /**
     * Grids whose coverage reaches the point, sorted and without repeats, so the draw order is
     * deterministic.
     */
    private static int[] coveringGrids(List<Pylon> pylons, Map<String, Integer> gridOfPylon, Pos pos) {
        // Several pylons of one grid collapse into a single entry, so a grid is never drawn twice
        // for one consumer.
        TreeSet<Integer> found = new TreeSet<>();
        for (Pylon pylon : pylons) {
            if (pylon.covers(pos)) {
                found.add(gridOfPylon.get(pylon.id()));
            }
        }
        return found.stream().mapToInt(Integer::intValue).toArray();
    }

    private static boolean intersects(int[] a, int[] b) {
        for (int x : a) {
            for (int y : b) {
                if (x == y) {
                    return true;
                }
            }
        }
        return false;
    }
}

package io.corefactory.paper.energy;

import io.corefactory.core.energy.Accumulator;
import io.corefactory.core.energy.AccumulatorState;
import io.corefactory.core.energy.Consumer;
import io.corefactory.core.energy.EnergySnapshot;
import io.corefactory.core.energy.GeneratorOutput;
import io.corefactory.core.energy.GridRegistry;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.energy.Pylon;
import io.corefactory.core.energy.Wire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Turns saved values into the shapes the energy solver works with.
 */
public final class EnergySnapshots {
    private EnergySnapshots() {
    }

    public static Pylon pylon(StoredEnergy.StoredPylon pylon) {
        return new Pylon(pylon.id(), pylon.pos(), EnergyLevels.pylonType(pylon.level()));
    }

    public static Accumulator accumulator(StoredEnergy.StoredAccumulator accumulator) {
        return new Accumulator(accumulator.id(), accumulator.pos(), EnergyLevels.accumulatorLevel(accumulator.level()));
    }

    public static AccumulatorState state(StoredEnergy.StoredAccumulator accumulator) {
        // A negative saved charge is loaded as empty.
        return new AccumulatorState(
                accumulator.id(), Math.max(0.0, accumulator.stored()), accumulator.discharging());
    }

    /**
     * Rebuilds the per pylon grid map from saved grid ids and the saved counter, without ever
     * decreasing the counter, so a removed grid's id is not reused.
     */
    public static GridRegistry grids(List<StoredEnergy.StoredPylon> pylons, int nextGridId) {
        Map<String, Integer> byPylon = new HashMap<>();
        // A negative saved counter starts at zero.
        int next = Math.max(0, nextGridId);
        for (StoredEnergy.StoredPylon pylon : pylons) {
            // A negative grid id means the pylon has no grid and is left out of the map.
            if (pylon.grid() >= 0) {
                byPylon.put(pylon.id(), pylon.grid());
                // The counter ends above every loaded id. With grids 2 and 5 and a saved counter
                // of 3, the next id is 6.
                next = Math.max(next, pylon.grid() + 1);
            }
        }
        return new GridRegistry(byPylon, next);
    }

    public static Wire wire(StoredEnergy.StoredWire wire) {
        return new Wire(wire.id(), wire.from(), wire.to());
    }

    /** A consumer's identity: world and block position. */
    public static String consumerId(UUID world, int x, int y, int z) {
        // Two consumers on the same block in the same world get the same id.
        return world + ":" + x + ":" + y + ":" + z;
    }

    /**
     * Assembles a full snapshot from the saved shapes and the registry. Generators and
     * consumers are supplied already built.
     */
    public static EnergySnapshot build(
            List<StoredEnergy.StoredPylon> pylons,
            List<StoredEnergy.StoredAccumulator> accumulators,
            List<StoredEnergy.StoredWire> wires,
            List<Consumer> consumers,
            List<GeneratorOutput> generators,
            GridRegistry grids) {
        // Accumulators are mapped twice in the same order, so index i in both lists is the same
        // accumulator.
        return new EnergySnapshot(
                pylons.stream().map(EnergySnapshots::pylon).toList(),
                generators,
                wires.stream().map(EnergySnapshots::wire).toList(),
                accumulators.stream().map(EnergySnapshots::accumulator).toList(),
                accumulators.stream().map(EnergySnapshots::state).toList(),
                consumers,
                grids);
    }

    public static Consumer consumer(UUID world, Pos pos, double demandW) {
        return new Consumer(consumerId(world, pos.x(), pos.y(), pos.z()), pos, demandW);
    }
}

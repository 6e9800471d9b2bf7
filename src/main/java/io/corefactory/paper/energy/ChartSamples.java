package io.corefactory.paper.energy;

import io.corefactory.core.energy.Accumulator;
import io.corefactory.core.energy.ChartHistory;
import io.corefactory.core.energy.EnergyResult;
import io.corefactory.core.energy.EnergySnapshot;
import io.corefactory.core.energy.GridResult;
import io.corefactory.core.energy.Pylon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What a snapshot measured, gathered per grid for the charts. */
public final class ChartSamples {

    /** A grid's storage: what its accumulators hold now, and what they can hold together. */
    public record Storage(double storedWh, double capacityWh) {}

    private ChartSamples() {}

    /**
     * Every grid's storage: the accumulators covered by one of the grid's pylons, summed.
     */
    public static Map<Integer, Storage> storageByGrid(EnergySnapshot snapshot, EnergyResult result) {
        // Every grid in the result gets an entry, even one with no accumulators, whose capacity is
        // then 0.
        Map<Integer, Storage> byGrid = new HashMap<>();
        List<Accumulator> accumulators = snapshot.accumulators();
        for (GridResult grid : result.grids()) {
            Set<String> pylonIds = Set.copyOf(grid.grid().pylonIds());
            List<Pylon> pylons = snapshot.pylons().stream()
                .filter(pylon -> pylonIds.contains(pylon.id()))
                .toList();
            double stored = 0;
            double capacity = 0;
            // The index i reads both snapshot.accumulators() and result.accumulators(), so the two
            // lists must be the same size and in the same order.
            for (int i = 0; i < accumulators.size(); i++) {
                Accumulator accumulator = accumulators.get(i);
                // An accumulator covered by pylons of two grids is counted in both grids.
                if (pylons.stream().anyMatch(pylon -> pylon.covers(accumulator.pos()))) {
                    stored += result.accumulators().get(i).state().storedWh();
                    capacity += accumulator.level().capacityWh();
                }
            }
            byGrid.put(grid.grid().id(), new Storage(stored, capacity));
        }
        return byGrid;
    }

    /** One grid's five measurements: supply, load, satisfaction, stored and capacity. */
    public static ChartHistory.Sample sample(GridResult grid, Storage storage) {
        // The argument order must match the Sample constructor: supply, load, satisfaction,
        // stored, capacity.
        return new ChartHistory.Sample(
            grid.grid().supplyW(),
            grid.loadW(),
            grid.satisfaction(),
            storage.storedWh(),
            storage.capacityWh());
    }
}

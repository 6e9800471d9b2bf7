/*
 * Writes a small energy grid to a YAML file in a temporary directory through EnergyStore and
 * checks that reading it back gives an equal value. The grid holds two pylons, an accumulator, a
 * charcoal generator, two wires and one chart. Before anything is written, reading must give the
 * empty grid.
 */
package io.corefactory.paper.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.corefactory.core.energy.ChartMode;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.water.Face;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The grid's file: devices, wires and charts written and read back. */
class EnergyGridTest {

    @TempDir
    static Path dir;

    @Test
    void storeRoundTripsASmallGrid() {
        UUID worldId = UUID.randomUUID();
        // Wires refer to devices by id: w1 joins the two pylons and w2 joins the generator g1 to
        // pylon p1.
        StoredEnergy grid = new StoredEnergy(
                List.of(new StoredEnergy.StoredPylon("p1", worldId, new Pos(0, 64, 0), 3, 0),
                        new StoredEnergy.StoredPylon("p2", worldId, new Pos(20, 64, 0), 1)),
                List.of(new StoredEnergy.StoredAccumulator("a1", worldId, new Pos(2, 64, 1), 2, 1234.5, true)),
                List.of(new StoredEnergy.StoredGenerator("g1", worldId, new Pos(-4, 63, 2), GeneratorKind.CHARCOAL,
                        5, 12.5, 99.25, Face.EAST)),
                List.of(new StoredEnergy.StoredWire("w1", "p1", "p2"), new StoredEnergy.StoredWire("w2", "g1", "p1")),
                4,
                List.of(new StoredEnergy.StoredChart("main", worldId, new Pos(1, 70, 1), 0, ChartMode.PRODUCTION)));
        EnergyStore store = new EnergyStore(dir.resolve("energy.yml").toFile(), Logger.getLogger("EnergyGridTest"));
        // Runs before the write, so energy.yml does not exist yet and the store must return
        // StoredEnergy.empty() instead of failing.
        assertEquals(StoredEnergy.empty(), store.read());
        store.write(grid);
        assertEquals(grid, store.read());
    }
}

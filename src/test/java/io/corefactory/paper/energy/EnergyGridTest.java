package io.corefactory.paper.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.ChartMode;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.water.Face;
import io.corefactory.paper.CoreFactoryPlugin;
import io.corefactory.paper.hologram.HologramService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The rules the energy grid rests on: wiring through the listener, the saved file, and device lookup. */
class EnergyGridTest {

    private static final Logger LOG = Logger.getLogger("EnergyGridTest");

    @TempDir
    static Path dir;
    private static Host host;
    private static CoreFactoryCore core;
    private static World world;

    @BeforeAll
    static void boot() throws IOException {
        host = Host.boot(dir.resolve("server"));
        core = ((CoreFactoryPlugin) host.plugin()).core();
        world = host.world();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static DeviceRegistry registry() {
        return new DeviceRegistry(core, new HologramService(false, 0), LOG);
    }

    @Test
    void twoBlockGeneratorIsFoundFromEitherBlock() {
        DeviceRegistry devices = registry();
        Location base = new Location(world, 5, 70, 5);
        GeneratorDevice wind = devices.add(devices.newGenerator("wind", GeneratorKind.WIND, base, Face.NORTH));
        assertEquals(2, wind.height());
        assertSame(wind, devices.at(base).orElseThrow());
        assertSame(wind, devices.at(base.clone().add(0, 1, 0)).orElseThrow());
        assertTrue(devices.at(base.clone().add(0, 2, 0)).isEmpty());
        assertTrue(devices.at(base.clone().add(0, -1, 0)).isEmpty());
        assertSame(wind, devices.byInteraction(wind.interaction()).orElseThrow());
    }

    @Test
    void wireIsRefusedThenMadeThroughTheListener() {
        DeviceRegistry devices = registry();
        EnergyStore store = new EnergyStore(dir.resolve("wired.yml").toFile(), LOG);
        EnergyService energy = new EnergyService(null, devices, store, null, 300, 0, 0, LOG);
        DeviceListener listener = new DeviceListener(core, devices, energy);
        EnergyDevice pylon = energy.addPylon(new Location(world, 10, 64, 10), 1);
        AccumulatorDevice accumulator = energy.addAccumulator(new Location(world, 12, 64, 10), 1);
        GeneratorDevice solar = energy.addGenerator(new Location(world, 14, 64, 10), GeneratorKind.SOLAR, Face.NORTH);
        Player player = host.join("Wirer");
        player.getInventory().setItemInMainHand(
                core.items().component(core.componentDefinitions().get(EnergyService.WIRE_ITEM), 1));

        click(listener, player, accumulator);
        click(listener, player, pylon);
        assertTrue(store.read().wires().isEmpty());
        click(listener, player, solar);

        List<StoredEnergy.StoredWire> wires = store.read().wires();
        assertEquals(1, wires.size());
        assertEquals(pylon.id(), wires.get(0).from());
        assertEquals(solar.id(), wires.get(0).to());
        List<String> told = player.standInMessages();
        assertTrue(told.get(told.size() - 3).startsWith("An accumulator takes no wire"), told.toString());
        assertTrue(told.get(told.size() - 2).startsWith("Wire started at Pylon I"), told.toString());
        assertTrue(told.get(told.size() - 1).startsWith("Wire made: Pylon I"), told.toString());
    }

    private static void click(DeviceListener listener, Player player, EnergyDevice device) {
        listener.onInteractEntity(new PlayerInteractEntityEvent(
                player, Bukkit.getEntity(device.interaction()), EquipmentSlot.HAND));
    }

    @Test
    void storeRoundTripsASmallGrid() {
        UUID worldId = UUID.randomUUID();
        StoredEnergy grid = new StoredEnergy(
                List.of(new StoredEnergy.StoredPylon("p1", worldId, new Pos(0, 64, 0), 3, 0),
                        new StoredEnergy.StoredPylon("p2", worldId, new Pos(20, 64, 0), 1)),
                List.of(new StoredEnergy.StoredAccumulator("a1", worldId, new Pos(2, 64, 1), 2, 1234.5, true)),
                List.of(new StoredEnergy.StoredGenerator("g1", worldId, new Pos(-4, 63, 2), GeneratorKind.CHARCOAL,
                        5, 12.5, 99.25, Face.EAST)),
                List.of(new StoredEnergy.StoredWire("w1", "p1", "p2"), new StoredEnergy.StoredWire("w2", "g1", "p1")),
                4,
                List.of(new StoredEnergy.StoredChart("main", worldId, new Pos(1, 70, 1), 0, ChartMode.PRODUCTION)));
        EnergyStore store = new EnergyStore(dir.resolve("energy.yml").toFile(), LOG);
        assertEquals(StoredEnergy.empty(), store.read());
        store.write(grid);
        assertEquals(grid, store.read());
    }
}

/*
 * Drives logistics networks against the ports of a booted server: a picker moving ingots from a
 * chest into a placed purifier, and a splitter sorting by its filter. It also covers the logistics
 * file round trip, power satisfaction and the placement helpers. The server, its world and the
 * port lookup are built once and shared by every test, so each test uses its own block cells to
 * stay clear of the others. The run helper ticks a network and checks on each tick that no item
 * appears or vanishes between the belts and the port inventories.
 */
package io.corefactory.paper.logistics;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.Dir;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.LogisticsItems;
import io.corefactory.core.logistics.LogisticsLevel;
import io.corefactory.core.logistics.LogisticsNetwork;
import io.corefactory.core.logistics.Port;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.water.Face;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.machine.ItemRefs;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.turret.TurretRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Belts, pickers and splitters meeting real ports, the logistics file, and power satisfaction. */
class LogisticsTest {

    private static final Logger LOG = Logger.getLogger("LogisticsTest");
    /**
     * The same owner is used for the port lookups in run, so the containers these tests place are
     * all reachable through ports.at.
     */
    private static final UUID OWNER = UUID.randomUUID();
    private static final Item IRON = Item.material("IRON_INGOT");
    private static final Item GOLD = Item.material("GOLD_INGOT");

    @TempDir
    static Path dir;
    private static Host host;
    private static World world;
    private static MachineStore machines;
    private static LogisticsPorts ports;

    @BeforeAll
    static void boot() {
        host = server(dir);
        world = host.world();
        // The port lookup is built from the running plugin's own machine store, turret registry,
        // containers and vertical fields, so machines placed through that store appear as ports.
        machines = field(host.plugin(), "machines");
        ports = new LogisticsPorts(machines, new DeviceRegistry(core(), new HologramService(false, 0), LOG),
                ((TurretRuntime) field(host.plugin(), "turrets")).registry(), new ItemRefs(core()),
                field(host.plugin(), "containers"), field(host.plugin(), "vertical"));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static Inventory chest(Pos cell, ItemStack... items) {
        return container(world.getBlockAt(cell.x(), cell.y(), cell.z()), Material.CHEST, items);
    }

    /** Ticks the network for a number of seconds, fully powered, with its ports looked up afresh each tick. */
    private static void run(LogisticsNetwork network, List<Pos> portCells, double seconds, int expectedTotal) {
        // Each tick covers 0.05 s, so seconds * 20 ticks spans the given time; for example, 20
        // seconds gives 400 ticks.
        for (int tick = 0; tick < seconds * 20; tick++) {
            Map<Pos, Port> portMap = new HashMap<>();
            for (Pos cell : portCells) {
                // Cells with no port are left out of the map. Rebuilding the map on every tick
                // lets the network see what earlier ticks put into or took from the inventories.
                ports.at(world.getUID(), cell, OWNER, OWNER).ifPresent(port -> portMap.put(cell, port));
            }
            network.tick(0.05, Map.of(), portMap); // a node left out runs at full power
            // Nothing is lost or made on the way.
            assertEquals(expectedTotal, LogisticsItems.totalItems(network, portMap));
        }
    }

    @Test
    void pickerTakesFromChestOntoBeltThatDeliversIntoMachine() {
        Pos chestCell = new Pos(0, 70, 0);
        Pos machineCell = new Pos(4, 70, 0);
        Inventory chest = chest(chestCell, new ItemStack(Material.IRON_INGOT, 2));
        // The machine's cell is given a block before the purifier is placed there with
        // machines.place.
        world.getBlockAt(4, 70, 0).setType(Material.BARREL);
        ProcessCatalog catalog = field(host.plugin(), "processCatalog");
        PlacedMachine purifier = machines.place(new Location(world, 4, 70, 0),
                catalog.machine("purifier").orElseThrow(), OWNER, Face.NORTH);

        // chest <- picker -> belt -> belt -> purifier, all east.
        LogisticsNetwork network = LogisticsNetwork.builder()
                .picker("p", new Pos(1, 70, 0), Dir.WEST, Dir.EAST, LogisticsLevel.I)
                .belt(new Pos(2, 70, 0), Dir.EAST, LogisticsLevel.I)
                .belt(new Pos(3, 70, 0), Dir.EAST, LogisticsLevel.I)
                .build();
        // The purifier's cell offers a port, but the empty cell just past it does not, so items
        // can only end up in the machine.
        assertTrue(ports.at(world.getUID(), machineCell, OWNER, null).isPresent());
        assertTrue(ports.at(world.getUID(), new Pos(5, 70, 0), OWNER, null).isEmpty());
        // Two ingots must be accounted for on every tick of the 20 seconds, whether in the chest,
        // on a belt or in the machine.
        run(network, List.of(chestCell, machineCell), 20, 2);

        assertEquals(0, count(chest, Material.IRON_INGOT));
        int inMachine = purifier.menu().inputs().stream()
                .filter(stack -> stack.ref() != null && stack.ref().name().equals("IRON_INGOT"))
                .mapToInt(stack -> stack.count()).sum();
        assertEquals(2, inMachine);
        // Both ingots left the belts, so the network holds nothing.
        assertEquals(0, network.itemCount());
    }

    @Test
    void splitterSendsFilteredItemsLeftAndTheRestStraight() {
        SplitterFilter filter = SplitterFilter.empty();
        // Iron goes to the right list first; adding it to the left then moves it rather than
        // listing it twice, as the empty right set shows.
        assertEquals(SplitterFilter.Outcome.ADDED, filter.add(SplitterFilter.Side.RIGHT, IRON));
        assertEquals(SplitterFilter.Outcome.MOVED, filter.add(SplitterFilter.Side.LEFT, IRON));
        assertEquals(SplitterFilter.Outcome.ALREADY_HERE, filter.add(SplitterFilter.Side.LEFT, IRON));
        assertEquals(List.of(IRON), filter.items(SplitterFilter.Side.LEFT));
        assertTrue(filter.rightSet().isEmpty());
        // Building a filter directly with one item on both sides is rejected instead of moved.
        assertThrows(IllegalArgumentException.class, () -> SplitterFilter.of(List.of(IRON), List.of(IRON)));

        // belt -> splitter (east); the left list goes north, the rest straight on.
        Pos belt = new Pos(0, 72, 8);
        Pos splitter = new Pos(1, 72, 8);
        // The splitter faces east, so its left output is the cell reached by turning left from
        // east, and straight on is the cell east of it.
        Pos left = Dir.EAST.turnLeft().step(splitter);
        Pos straight = Dir.EAST.step(splitter);
        Inventory leftChest = chest(left);
        Inventory straightChest = chest(straight);
        LogisticsNetwork network = LogisticsNetwork.builder()
                .belt(belt, Dir.EAST, LogisticsLevel.I)
                .splitter("s", splitter, Dir.EAST, filter.leftSet(), filter.rightSet(), LogisticsLevel.I)
                .build();
        assertTrue(network.insertAtEntry(belt, IRON));
        // Each insert is followed by a run whose expected total counts every item inserted so far:
        // 1 after the iron, 2 after the gold.
        run(network, List.of(left, straight), 2, 1);
        assertTrue(network.insertAtEntry(belt, GOLD));
        // After 10 seconds the gold has left the belts, and the chest counts below show where each
        // ingot went.
        run(network, List.of(left, straight), 10, 2);

        assertEquals(1, count(leftChest, Material.IRON_INGOT));
        assertEquals(0, count(leftChest, Material.GOLD_INGOT));
        assertEquals(1, count(straightChest, Material.GOLD_INGOT));
        assertEquals(0, count(straightChest, Material.IRON_INGOT));
    }

    @Test
    void logisticsFileRoundTrips() {
        UUID w = UUID.randomUUID();
        // One record of each kind, including a carried item a quarter of the way along the belt at
        // (1, 2, 3), so each section of the file is written and read.
        LogisticsFile.State state = new LogisticsFile.State(
                List.of(new LogisticsFile.Belt(w, new Pos(1, 2, 3), Dir.SOUTH, LogisticsLevel.II, OWNER)),
                List.of(new LogisticsFile.Picker("p", w, new Pos(4, 5, 6), Dir.WEST, LogisticsLevel.V, OWNER)),
                List.of(new LogisticsFile.Splitter("s", w, new Pos(7, 8, 9), Dir.NORTH, LogisticsLevel.III,
                        List.of(IRON, Item.component("purified_iron")), List.of(GOLD), IRON, null)),
                List.of(new LogisticsFile.Duplex("d", w, new Pos(-1, 64, -2), Dir.EAST, LogisticsLevel.I, GOLD, OWNER)),
                List.of(new LogisticsFile.Carried(w, new Pos(1, 2, 3), GOLD, 0.25)));
        LogisticsStore store = new LogisticsStore(dir.resolve("data").resolve("logistics.yml").toFile(), LOG);
        // This store has not written anything yet, so reading it must give the empty state.
        assertEquals(LogisticsFile.State.empty(), store.read());
        store.write(state);
        assertEquals(state, store.read());
    }

    @Test
    void satisfactionIsWithinZeroAndOneAndZeroWhenUnloaded() {
        // Node c:a is supplied at 0.5 and the other nodes at 1.0. The loaded belt a gets 0.5, the
        // unloaded belt b gets 0.0 despite full supply, and the loaded picker c gets 1.0.
        Map<String, Double> map = SatisfactionMap.build(List.of(
                new SatisfactionMap.Node("belt:a", "c:a", true),
                new SatisfactionMap.Node("belt:b", "c:b", false),
                new SatisfactionMap.Node("picker:c", "c:c", true)),
                id -> id.equals("c:a") ? 0.5 : 1.0);
        assertEquals(Map.of("belt:a", 0.5, "belt:b", 0.0, "picker:c", 1.0), map);

        // An unloaded belt stands still: its item does not move on.
        Pos belt = new Pos(0, 74, 12);
        LogisticsNetwork network = LogisticsNetwork.builder().belt(belt, Dir.EAST, LogisticsLevel.I).build();
        network.insertAtEntry(belt, IRON);
        List<SatisfactionMap.Node> nodes = new ArrayList<>();
        nodes.add(new SatisfactionMap.Node(LogisticsNetwork.beltId(belt), "c", false));
        // A whole second passes with the belt's only node unloaded and no ports, yet the item
        // stays at position 0.0.
        network.tick(1.0, SatisfactionMap.build(nodes, id -> 1.0), Map.of());
        assertEquals(0.0, network.itemsOn(belt).get(0).position());
    }

    @Test
    void aimAndOrientationAgree() {
        // Looking east at a cell from its west: the face toward the player is the west one.
        assertEquals(new Pos(-1, 0, 0), PlacementAim.entryFace(new double[] {-3, 0.5, 0.5},
                new double[] {1, 0, 0.1}, new Pos(0, 0, 0)));
        assertEquals(new Pos(0, 1, 0), PlacementAim.entryFace(new double[] {0.5, 3, 0.5},
                new double[] {0.1, -1, 0}, new Pos(0, 0, 0)));
        for (Dir dir : Dir.values()) {
            // The yaw turns the model's north side (0, -1) onto the direction's vector.
            double yaw = Math.toRadians(Orientation.northYaw(dir));
            // The vector is taken as (x, z) and must equal (-sin, -cos) of the yaw; a yaw of 0
            // gives (0, -1).
            double[] v = Orientation.vectorOf(dir);
            assertEquals(v[0], -Math.sin(yaw), 1e-9);
            assertEquals(v[1], -Math.cos(yaw), 1e-9);
            // With the same direction on both sides the input is BELT_INTO, and a direction turned
            // left is BELT_SIDE. The result is OTHER when the flag is false or when the direction
            // is opposite.
            assertEquals(SidePlacement.Input.BELT_INTO, SidePlacement.beltInput(dir, dir, true));
            assertEquals(SidePlacement.Input.BELT_SIDE, SidePlacement.beltInput(dir.turnLeft(), dir, true));
            assertEquals(SidePlacement.Input.OTHER, SidePlacement.beltInput(dir.turnLeft(), dir, false));
            assertEquals(SidePlacement.Input.OTHER, SidePlacement.beltInput(dir.opposite(), dir, true));
        }
        // Placed east of what it touches: a picker takes from the west, a splitter is fed from
        // a belt there but delivers west into a machine; a belt end flowing away gives nothing.
        LogisticsIds.Kind picker = LogisticsIds.Kind.PICKER;
        LogisticsIds.Kind splitter = LogisticsIds.Kind.SPLITTER;
        assertEquals(Dir.WEST, SidePlacement.sideDir(picker, Dir.EAST, SidePlacement.Input.OTHER, false, Dir.NORTH).orElseThrow());
        assertEquals(Dir.EAST, SidePlacement.sideDir(splitter, Dir.EAST, SidePlacement.Input.BELT_INTO, true, Dir.NORTH).orElseThrow());
        assertEquals(Dir.WEST, SidePlacement.sideDir(splitter, Dir.EAST, SidePlacement.Input.PORT, false, Dir.NORTH).orElseThrow());
        // The same picker call with the flag set gives no side, and a null direction gives none
        // either.
        assertTrue(SidePlacement.sideDir(picker, Dir.EAST, SidePlacement.Input.OTHER, true, Dir.NORTH).isEmpty());
        assertTrue(SidePlacement.sideDir(picker, null, SidePlacement.Input.PORT, false, Dir.NORTH).isEmpty());
    }
}

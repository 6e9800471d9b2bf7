/*
 * Exercises the energy features end to end on one shared server. Devices are put down from items,
 * wires are drawn between hitboxes, a charcoal generator is fed through its menu, a grid feeds a
 * crusher, a solar panel runs through day and night, and the /cf pylons and /cf grid commands are
 * run. Boot fetches the energy service, its device registry and the machine store by private field
 * name, so each test can check state directly after a player action. Time advances only through
 * host.tick, and energy.yml is read back through a separate EnergyStore to check what was written.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.Play;
import io.corefactory.core.energy.ChartMode;
import io.corefactory.paper.energy.AccumulatorDevice;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyDevice;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.EnergyStore;
import io.corefactory.paper.energy.GeneratorDevice;
import io.corefactory.paper.energy.GeneratorMenu;
import io.corefactory.paper.energy.GeneratorStatus;
import io.corefactory.paper.energy.StoredEnergy;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;

import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 39-44: energy devices placed, wired, opened and broken, the grid ticking, solar panels, outlines and charts. */
class EnergyJobsTest {

    /**
     * One temporary directory for the single server that all tests share.
     */
    @TempDir
    static Path dir;
    /**
     * Shared across tests, so registries and chat history build up; checks read only the latest
     * reply.
     */
    private static Host host;
    private static World world;
    private static EnergyService energy;
    private static DeviceRegistry devices;
    private static MachineStore machines;
    private static Player player;

    @BeforeAll
    static void boot() {
        host = server(dir);
        world = host.world();
        energy = field(host.plugin(), "energy");
        // The registry is read out of the service itself, so lookups see exactly the devices the
        // service tracks.
        devices = field(energy, "devices");
        machines = field(host.plugin(), "machines");
        // Engineer can place every device used here; the newcomer in the first test is the
        // counterpart who cannot.
        player = researcher(host, "Engineer");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Job 39: pylons, accumulators and a two-block wind generator go down from their items; taken or locked spots refuse. */
    @Test
    void devicesArePlacedFromTheirItems() {
        // Clicking the top of the stone at y 63 puts the pylon at y 64; the local use helper
        // builds the stack of two.
        use(player, "pylon_1", 2, stone(world, 0, 63, -10));
        EnergyDevice pylon = devices.at(new Location(world, 0, 64, -10)).orElseThrow();
        assertEquals("pylon_1", pylon.componentId());
        assertEquals(1, hand(player), "one pylon is spent");
        use(player, "accumulator_2", 1, stone(world, 3, 63, -10));
        // assertInstanceOf checks the type and returns the cast device, so its level can be read
        // in one step.
        assertEquals(2, assertInstanceOf(AccumulatorDevice.class,
                devices.at(new Location(world, 3, 64, -10)).orElseThrow()).level());
        use(player, "wind_generator", 1, stone(world, 6, 63, -10));
        EnergyDevice wind = devices.at(new Location(world, 6, 64, -10)).orElseThrow();
        // Both blocks of the wind generator lead to the same object, while the blocks above and
        // below it lead to nothing.
        assertSame(wind, devices.at(new Location(world, 6, 65, -10)).orElseThrow());
        assertTrue(devices.at(new Location(world, 6, 66, -10)).isEmpty()
                && devices.at(new Location(world, 6, 63, -10)).isEmpty(), "two blocks, no more");
        // The hitbox UUID also leads back to the generator; clicks are resolved through this
        // lookup.
        assertSame(wind, devices.byInteraction(wind.interaction()).orElseThrow());

        // Clicking the same stone again aims at y 64, which the pylon already holds, so the item
        // stays in hand.
        use(player, "pylon_1", 1, world.getBlockAt(0, 63, -10));
        assertEquals(1, hand(player));
        assertEquals("A device already stands there.", last(player));

        // A player without the research: pylon_5 is refused, the item is kept and a message is
        // sent.
        Player novice = newcomer(host, "Novice");
        use(novice, "pylon_5", 1, stone(world, 9, 63, -10));
        assertEquals(1, hand(novice));
        assertTrue(devices.at(new Location(world, 9, 64, -10)).isEmpty());
        assertFalse(last(novice).isEmpty(), "the novice is told which research unlocks it");
    }

    /** Job 40: a right-click opens a charcoal generator's menu, which takes charcoal but not coal; a hit breaks it and drops it with its fuel. */
    @Test
    void generatorMenuTakesFuelAndAHitBreaksIt() {
        use(player, "charcoal_generator", 1, stone(world, -10, 63, -10));
        GeneratorDevice generator = (GeneratorDevice) devices.at(new Location(world, -10, 64, -10)).orElseThrow();
        // An empty-handed click on the hitbox opens the menu, identified by its inventory holder.
        interact(player, null, hitbox(generator));
        GeneratorMenu menu = assertInstanceOf(GeneratorMenu.class, player.getOpenInventory().getTopInventory().getHolder());

        // put returns the click event: coal is cancelled and charcoal is allowed.
        assertTrue(put(player, new ItemStack(Material.COAL, 5), GeneratorMenu.FUEL_SLOT).isCancelled(),
                "it burns charcoal, not coal");
        assertFalse(put(player, new ItemStack(Material.CHARCOAL, 10), GeneratorMenu.FUEL_SLOT).isCancelled());
        // The slot is then filled and the cursor cleared directly, so the menu holds the ten
        // charcoal that the accepted click stands for.
        menu.getInventory().setItem(GeneratorMenu.FUEL_SLOT, new ItemStack(Material.CHARCOAL, 10));
        player.getOpenInventory().setCursor(null);
        Player stoker = researcher(host, "Stoker");
        // A second player who opens the same generator sees the same ten, so its viewers share one
        // menu inventory.
        interact(stoker, null, hitbox(generator));
        assertEquals(10, menu.getInventory().getItem(GeneratorMenu.FUEL_SLOT).getAmount(),
                "a second viewer finds the charcoal just put in");
        stoker.closeInventory();
        player.closeInventory();
        // Fuel moves to the generator only once the menu is closed, so both viewers close first.
        assertEquals(10, generator.fuel(), "closing the menu hands its charcoal to the generator");
        host.tick(1);
        assertTrue(generator.burning());
        // One tick lights one charcoal and takes it out of the count: 10 becomes 9.
        assertEquals(9, generator.fuel(), "one charcoal is burning");

        // Breaking drops the generator item and the 9 unburnt charcoal; the piece that was burning
        // is not returned.
        hit(player, hitbox(generator));
        assertTrue(devices.at(generator.block()).isEmpty());
        assertEquals(1, dropped(world, "charcoal_generator"));
        assertEquals(9, dropped(world, stack -> stack.getType() == Material.CHARCOAL));
    }

    /**
     * Job 41: an accumulator takes no wire; a fuelled generator wired to a pylon powers a crusher in its square,
     * and the tick saves energy.yml.
     */
    @Test
    void gridFeedsAMachineAndIsSaved() {
        // The pylon is at x -20, the generator 3 blocks east and the accumulator 3 blocks west,
        // all at y 64 on z 10.
        use(player, "pylon_1", 1, stone(world, -20, 63, 10));
        use(player, "charcoal_generator", 1, stone(world, -17, 63, 10));
        use(player, "accumulator_1", 1, stone(world, -23, 63, 10));
        EnergyDevice pylon = devices.at(new Location(world, -20, 64, 10)).orElseThrow();
        GeneratorDevice generator = (GeneratorDevice) devices.at(new Location(world, -17, 64, 10)).orElseThrow();
        EnergyDevice accumulator = devices.at(new Location(world, -23, 64, 10)).orElseThrow();
        // Reads energy.yml apart from the running service, to see what has reached the disk.
        EnergyStore file = new EnergyStore(data(host, "energy.yml").toFile(), Logger.getLogger("test"));
        ItemStack held = item(EnergyService.WIRE_ITEM, 4);
        // The same stack of four wires is used for every click.
        interact(player, held, hitbox(accumulator));
        assertTrue(last(player).startsWith("An accumulator takes no wire"), last(player));
        interact(player, held, hitbox(pylon));
        assertTrue(last(player).startsWith("Wire started at Pylon I"), last(player));
        // With only one end of the wire set, the file holds no wire yet; the check after ticking
        // shows the finished wire is saved.
        assertTrue(file.read().wires().isEmpty());
        interact(player, held, hitbox(generator));
        assertTrue(last(player).startsWith("Wire made: Pylon I"), last(player));
        // Four units of fuel, added directly rather than through the menu.
        for (int i = 0; i < 4; i++) {
            generator.addFuel();
        }
        // The crusher at (-21, 64, 13) lies one block west and three south of the pylon, inside
        // its square.
        assertFalse(place(player, "crusher", world.getBlockAt(-21, 64, 13)).isCancelled());
        PlacedMachine crusher = machines.at(new Location(world, -21, 64, 13)).orElseThrow();

        // 20 ticks, one second, are enough for the generator to run and for the grid to meet the
        // crusher's full demand.
        host.tick(20);
        assertTrue(generator.producing());
        // A satisfaction of 1.0 means the crusher gets all it asks for; 1e-6 allows for rounding.
        assertEquals(1.0, energy.reading(crusher.block()).satisfaction(), 1e-6);
        assertTrue(energy.gridOf(pylon.id()).isPresent());

        // A further 300 ticks, fifteen seconds, pass before energy.yml is read back, by which
        // point the tick has saved it.
        host.tick(300);
        StoredEnergy saved = file.read();
        StoredEnergy.StoredGenerator stored = saved.generators().stream()
                .filter(each -> each.id().equals(generator.id())).findFirst().orElseThrow();
        assertTrue(stored.totalWh() > 0, "the energy made so far is saved");
        // The wire is stored in click order, from the pylon clicked first to the generator clicked
        // second.
        assertTrue(saved.wires().stream().anyMatch(wire -> wire.from().equals(pylon.id()) && wire.to().equals(generator.id())));
    }

    /** Job 42: a solar panel makes power at noon and none at night. */
    @Test
    void solarPanelRunsByDayOnly() {
        use(player, "solar_panel", 1, stone(world, 20, 63, 30));
        GeneratorDevice panel = (GeneratorDevice) devices.at(new Location(world, 20, 64, 30)).orElseThrow();
        // Time 6000 is noon and 18000 midnight in Minecraft ticks; two ticks let the panel update
        // after each change.
        world.setTime(6000);
        host.tick(2);
        assertTrue(panel.outputW() > 0, "noon");
        assertEquals(GeneratorStatus.RUNNING, panel.status());
        world.setTime(18000);
        host.tick(2);
        // At night the output is exactly zero, and the status names the cause.
        assertEquals(0.0, panel.outputW());
        assertEquals(GeneratorStatus.NIGHT, panel.status());
    }

    /** Job 43: /cf pylons show draws the outlines of the grids near the player for the seconds asked, then stops. */
    @Test
    void pylonsShowDrawsOutlinesForAWhile() {
        Player viewer = host.join("Surveyor");
        // The pylon is added through the service at level 2, with no item; one tick passes so the
        // grid exists before the command runs.
        energy.addPylon(new Location(world, 30, 64, -30), 2);
        viewer.teleport(new Location(world, 30.5, 64, -28.5));
        host.tick(1);
        host.run(viewer, "/cf pylons");
        // Without arguments, the command replies with usage that mentions the show form.
        assertTrue(last(viewer).contains("/cf pylons show"), last(viewer));

        host.run(viewer, "/cf pylons show 1");
        assertEquals("Showing the grid outlines near you for 1 s.", last(viewer));
        // 25 ticks outlast the 1-second show of 20 ticks, so all drawing is done before the
        // particles are counted.
        host.tick(25);
        int drawn = viewer.standInParticles().size();
        // At least one particle reached the viewer, and every one of them is DUST.
        assertTrue(drawn > 0 && viewer.standInParticles().stream().allMatch(Particle.DUST::equals));
        host.tick(40);
        // 40 more ticks add none, so the drawing stopped.
        assertEquals(drawn, viewer.standInParticles().size(), "the outlines stop after a second");
    }

    /** Job 44: /cf grid create, list, mode, info and remove, and a click on the chart turning its mode. */
    @Test
    void chartsAreMadeListedTurnedAndRemoved() {
        Player keeper = host.join("Keeper");
        // A level 1 pylon forms a grid after one tick; its number is read for the replies below.
        EnergyDevice pylon = energy.addPylon(new Location(world, -30, 64, 40), 1);
        keeper.teleport(new Location(world, -29.5, 64, 40.5));
        host.tick(1);
        int grid = energy.gridOf(pylon.id()).orElseThrow();

        host.run(keeper, "/cf grid");
        assertTrue(last(keeper).contains("/cf grid"), last(keeper));
        host.run(keeper, "/cf grid create board");
        // The chart's name is what the later mode and remove commands use to find it.
        assertEquals("Chart board made on grid #" + grid + ".", last(keeper));
        host.run(keeper, "/cf grid list");
        assertTrue(last(keeper).startsWith("board grid #" + grid + " satisfaction"), last(keeper));
        host.run(keeper, "/cf grid mode board storage");
        assertEquals("Chart board shows storage.", last(keeper));
        host.run(keeper, "/cf grid info");
        // The info reply spans several lines, so any line that starts with the grid number passes.
        assertTrue(keeper.standInMessages().stream().anyMatch(line -> line.startsWith("Grid #" + grid)), last(keeper));

        // The chart's clickable entity stands two blocks above the pylon, at y 66.
        Entity board = interactionAt(world, -30, 66, 40);
        interact(keeper, null, board);
        // A click moves the chart to the next mode; from storage it wraps back to the first mode,
        // SATISFACTION.
        assertEquals(ChartMode.SATISFACTION, energy.chart("board").orElseThrow().mode(), "storage turns to the first mode");

        host.run(keeper, "/cf grid remove board");
        assertEquals("Chart board removed.", last(keeper));
        assertTrue(energy.chart("board").isEmpty());
        // Removing the chart also removes its entity.
        assertFalse(board.isValid());
    }

    /** Right-clicks the top of a block holding {@code amount} of {@code id}. */
    private static void use(Player who, String id, int amount, Block clicked) {
        // Written as Play.use because this class declares its own use, which hides the statically
        // imported method of the same name.
        Play.use(who, item(id, amount), clicked, BlockFace.UP);
    }

    private static int hand(Player who) {
        // The count in the main hand, used after placement to check whether items were spent.
        return who.getInventory().getItemInMainHand().getAmount();
    }

    private static Entity hitbox(EnergyDevice device) {
        // Finds the device's hitbox from the UUID it keeps; clicks and hits are aimed at this
        // entity.
        return Bukkit.getEntity(device.interaction());
    }
}

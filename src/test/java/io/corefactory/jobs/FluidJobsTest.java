/*
 * Runs two fluid chains on one server, powered from boot. In the first, a water pump over a pool
 * feeds a purifier through a pipe; in the second, a petroleum drill's pipes carry oil to a
 * refinery and on to a diesel generator. Each test lays its parts in a line along x while the
 * player faces west, then ticks one second at a time until the output appears or a limit runs out.
 * Both tests end by breaking a pipe and reading water.yml or oil.yml back through their stores to
 * check the saved parts.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.process.Stack;
import io.corefactory.core.water.WaterPart;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.oil.OilDevice;
import io.corefactory.paper.oil.OilService;
import io.corefactory.paper.oil.OilStore;
import io.corefactory.paper.research.ResearchRuntime;
import io.corefactory.paper.water.WaterDevice;
import io.corefactory.paper.water.WaterPumpMenu;
import io.corefactory.paper.water.WaterService;
import io.corefactory.paper.water.WaterStore;
import io.corefactory.storage.JdbcDepositStore;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 47-48: a pump network cooling a machine, and oil from a drill through a refinery to a generator. */
class FluidJobsTest {

    /**
     * Passed to the stores when the YAML files are read back.
     */
    private static final Logger LOG = Logger.getLogger("FluidJobsTest");

    @TempDir
    static Path dir;
    private static Host host;
    private static World world;
    private static MachineStore machines;
    private static Player player;

    @BeforeAll
    static void boot() {
        host = server(dir);
        world = host.world();
        machines = field(host.plugin(), "machines");
        // Driller can place every part used here.
        player = researcher(host, "Driller");
        // A wind generator wired to a large pylon covering x and z 35..85.
        power(field(host.plugin(), "energy"), new Location(world, 60, 110, 60), 4, GeneratorKind.WIND,
                new Location(world, 63, 110, 60));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void pumpNetworkCoolsAPurifierAndIsSavedInWaterYml() {
        WaterService water = field(host.plugin(), "water");
        // A cube of water 5 blocks on each side, x and z 50..54 and y 95..99. The pump is put on
        // the water block at y 98 and takes the spot above it, in the pool's top layer.
        for (int x = 50; x <= 54; x++) {
            for (int y = 95; y <= 99; y++) {
                for (int z = 50; z <= 54; z++) {
                    world.getBlockAt(x, y, z).setType(Material.WATER);
                }
            }
        }
        // Yaw 90 faces west, from x 58.5 back along the line of pump (54), pipe (55) and purifier
        // (56).
        player.teleport(new Location(world, 58.5, 100, 52.5, 90f, 0f));
        use(player, "water_pump", world.getBlockAt(54, 98, 52), BlockFace.UP);
        WaterDevice pump = water.at(new Location(world, 54, 99, 52)).orElseThrow();
        // The pipe sits between the pump and the purifier, linking them along z 52.
        use(player, "water_pipe", stone(world, 55, 98, 52), BlockFace.UP);
        PlacedMachine purifier = placeMachine("purifier", 56, 99, 52);
        // A level 1 pump burns coal: twenty are offered, sixteen fit and four come back as the menu closes.
        interact(player, null, interactionAt(world, 54, 99, 52));
        WaterPumpMenu menu = (WaterPumpMenu) player.getOpenInventory().getTopInventory().getHolder();
        // The click offering twenty coal is accepted; the slot is then set to twenty directly and
        // the cursor emptied.
        assertFalse(put(player, new ItemStack(Material.COAL, 20), WaterPumpMenu.FUEL_SLOT).isCancelled());
        menu.getInventory().setItem(WaterPumpMenu.FUEL_SLOT, new ItemStack(Material.COAL, 20));
        player.getOpenInventory().setCursor(null);
        player.closeInventory();
        // burn().items() reports what the pump kept when the menu closed.
        assertEquals(16, pump.burn().items());
        assertEquals(4, count(player.getInventory(), Material.COAL));

        // Watered, the purifier electrolyses without a water bucket and gives no empty bucket back.
        for (int second = 0; second < 60 && amount(purifier.menu().outputs(), "deuterium_cell") == 0; second++) {
            // Ticks one second at a time for up to 60 seconds, stopping as soon as a deuterium
            // cell appears in the outputs.
            host.tick(20);
        }
        assertTrue(pump.running());
        // The failure message lists the outputs, to show what was made instead.
        assertTrue(amount(purifier.menu().outputs(), "deuterium_cell") >= 1, purifier.menu().outputs().toString());
        assertEquals(0, amount(purifier.menu().outputs(), "BUCKET"));

        // Breaking the pipe removes it from the network and drops its item.
        hit(player, interactionAt(world, 55, 99, 52));
        assertTrue(water.at(new Location(world, 55, 99, 52)).isEmpty());
        assertTrue(dropped(world, "water_pipe") > 0);
        // Read straight from water.yml: only the pump remains, so the pipe's removal was saved.
        List<WaterPart> saved = new WaterStore(data(host, "water.yml").toFile(), LOG).read().stream()
                .map(WaterDevice::part).toList();
        assertEquals(List.of(WaterPart.PUMP), saved);
    }

    @Test
    void drillPumpsPetroleumThatTheRefineryTurnsIntoDieselForAGenerator() {
        OilService oil = field(host.plugin(), "oil");
        EnergyService energy = field(host.plugin(), "energy");
        ResearchRuntime research = field(host.plugin(), "research");
        // A petroleum deposit record at x 70, z 70 in this world, written to the research database
        // so the drill placed there finds it; insertIfAbsent leaves an existing record alone.
        new JdbcDepositStore(research.database().orElseThrow()).insertIfAbsent(
                new Deposit(4242, world.getName(), 70, 70, 6, "crude_petroleum_deposit", 1000, 1000));

        // drill(70) - pipe(71) - pipe(72) - refinery(73) - pipe(74) - diesel generator(75), all at y 100.
        player.teleport(new Location(world, 78.5, 100, 70.5, 90f, 0f));
        // The drill sits on the deposit's x and z, while Driller stands at x 78.5 facing west,
        // east of the whole chain.
        placeMachine("petroleum_drill_1", 70, 100, 70);
        use(player, "oil_pipe", stone(world, 71, 99, 70), BlockFace.UP);
        // A pipe clicked with another extends through the face the player looks at.
        interact(player, item("oil_pipe", 1), interactionAt(world, 71, 100, 70));
        // Looking west from x 78.5, Driller sees the pipe's east face, so the new pipe appears at
        // x 72.
        assertTrue(oil.at(new Location(world, 72, 100, 70)).isPresent(), player.standInMessages().toString());
        placeMachine("crude_oil_refinery", 73, 100, 70);
        use(player, "oil_pipe", stone(world, 74, 99, 70), BlockFace.UP);
        // Clicking the stone at y 99 puts the generator at (75, 100, 70), beside the last pipe.
        use(player, "diesel_generator", stone(world, 75, 99, 70), BlockFace.UP);

        boolean producing = false;
        // Up to 120 one-second steps: the chain must pump, refine and burn before the generator at
        // x 75 reports any output.
        for (int second = 0; second < 120 && !producing; second++) {
            host.tick(20);
            producing = energy.generators(world.getUID()).stream()
                    .anyMatch(output -> output.pos().x() == 75 && output.outputW() > 0);
        }
        // Petroleum is still present in the pipe at x 72, between the drill and the refinery.
        assertTrue(oil.available(new Location(world, 72, 100, 70), Fluid.PETROLEUM) > 0);
        assertTrue(producing, "the generator burns the refinery's diesel");

        hit(player, interactionAt(world, 72, 100, 70));
        assertTrue(oil.at(new Location(world, 72, 100, 70)).isEmpty());
        // Only the pipes at x 71 and 74 are left in oil.yml; the drill, refinery and generator are
        // not stored there.
        List<OilPart> saved = new OilStore(data(host, "oil.yml").toFile(), LOG).read(100).stream()
                .map(OilDevice::part).toList();
        assertEquals(List.of(OilPart.PIPE, OilPart.PIPE), saved);
    }

    private static PlacedMachine placeMachine(String id, int x, int y, int z) {
        // Placement must not be cancelled; Driller's messages explain any refusal.
        assertFalse(place(player, id, world.getBlockAt(x, y, z)).isCancelled(), player.standInMessages().toString());
        return machines.at(new Location(world, x, y, z)).orElseThrow();
    }

    private static int amount(List<Stack> stacks, String name) {
        // Sums the counts of the stacks whose ref has the given name, skipping stacks with no ref;
        // no match gives 0.
        return stacks.stream().filter(stack -> stack.ref() != null && stack.ref().name().equals(name))
                .mapToInt(Stack::count).sum();
    }
}

/*
 * Places water and oil devices through a player on a booted server and checks what they refuse.
 * The pump's fuel menu refuses a non-fuel item with a message. Anything non-fuel found in the fuel
 * slot is returned to the player on close instead of being burnt. An oil pipe that would join a
 * petroleum line to a diesel line is refused and not spent.
 */
package io.corefactory.paper.water;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.oil.Fluid;
import io.corefactory.paper.oil.OilService;

import java.nio.file.Path;

import org.bukkit.Bukkit;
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

/** The pump's fuel menu, and oil pipes kept from mixing. */
class WaterListenerTest {

    @TempDir
    static Path dir;
    private static Host host;
    private static World world;
    private static WaterService water;
    private static OilService oil;
    private static Player player;

    @BeforeAll
    static void boot() {
        host = server(dir);
        world = host.world();
        water = field(host.plugin(), "water");
        oil = field(host.plugin(), "oil");
        player = researcher(host, "Plumber");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void pumpMenuRefusesWhatIsNotFuel() {
        // Using the pump item on the top face of the stone at y 63 puts the pump at y 64, where
        // water.at finds it.
        use(player, "water_pump", stone(world, 30, 63, 10), BlockFace.UP);
        WaterDevice pump = water.at(new Location(world, 30, 64, 10)).orElseThrow();
        // Interacting with the pump's interaction entity opens its menu for the player, whose top
        // inventory holder is read next.
        interact(player, null, Bukkit.getEntity(pump.interaction()));
        WaterPumpMenu menu = (WaterPumpMenu) player.getOpenInventory().getTopInventory().getHolder();
        assertTrue(put(player, new ItemStack(Material.DIRT, 3), WaterPumpMenu.FUEL_SLOT).isCancelled());
        assertTrue(last(player).contains("coal or charcoal only"), last(player));

        // What reaches the slot anyway is handed back on close, not burnt.
        player.getOpenInventory().setCursor(null);
        // Setting the slot directly skips the click check, leaving dirt in the slot when the menu
        // closes.
        menu.getInventory().setItem(WaterPumpMenu.FUEL_SLOT, new ItemStack(Material.DIRT, 3));
        player.closeInventory();
        assertEquals(0, pump.burn().items());
        assertEquals(3, count(player.getInventory(), Material.DIRT));
    }

    @Test
    void oilPipeIsRefusedWhereItWouldJoinTwoFluids() {
        use(player, "oil_pipe", stone(world, 40, 63, 20), BlockFace.UP);
        // The two pipes at x 40 and 42 leave a gap at x 41; the supply calls give each a different
        // fluid.
        use(player, "oil_pipe", stone(world, 42, 63, 20), BlockFace.UP);
        Location petroleum = new Location(world, 40, 64, 20);
        Location diesel = new Location(world, 42, 64, 20);
        assertTrue(oil.supply(petroleum, Fluid.PETROLEUM, 1.0) > 0);
        assertTrue(oil.supply(diesel, Fluid.DIESEL, 1.0) > 0);

        // A pipe at x 41 would touch both lines, so it is refused and no pipe appears there.
        ItemStack pipes = use(player, "oil_pipe", stone(world, 41, 63, 20), BlockFace.UP).getItem();
        assertTrue(oil.at(new Location(world, 41, 64, 20)).isEmpty());
        assertEquals("Petroleum and diesel cannot share a pipe.", last(player));
        assertEquals(1, pipes.getAmount(), "a refused pipe is not spent");
    }
}

/*
 * Places crushers and roasters by player clicks on one server and checks a machine's life. It
 * covers menus opened on the block and later on the hitbox entity, and the barrel block that holds
 * the menu's slots. It also covers a recipe run on power and coal, hopper moves into and out of
 * the barrel, and the barrel hidden from nearby players. Each test places at its own coordinates,
 * and the machine store read from the plug-in's machines field holds the machines of every test at
 * once.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.Play;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.machine.MachineSlots;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 35-38: machines placed, opened and broken, running recipes, fed by hoppers, and their hidden barrels. */
class MachineJobsTest {

    @TempDir
    static Path dir;
    private static Host host;
    private static World world;
    private static MachineStore machines;
    private static EnergyService energy;
    private static Player player;

    @BeforeAll
    static void boot() {
        host = server(dir);
        world = host.world();
        // Both read by name from the plug-in's private fields.
        machines = field(host.plugin(), "machines");
        energy = field(host.plugin(), "energy");
        player = researcher(host, "Chemist");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Job 35: a placed crusher gets a hitbox, opens its menu on a right-click, and drops itself when hit or broken. */
    @Test
    void machineIsPlacedOpenedAndBroken() {
        PlacedMachine crusher = place("crusher", 10, 64, -20);
        PlacedMachine roaster = place("roaster", 14, 64, -20);
        // Before its hitbox comes, a right-click on the block opens the menu, not the barrel.
        assertTrue(use(player, (ItemStack) null, crusher.block().getBlock(), BlockFace.UP).isCancelled()
                && player.getOpenInventory().getTopInventory().getHolder() == crusher.menu());
        // Four raw cinnabar go into the first input slot of the menu's layout.
        put(player, item("raw_cinnabar", 4), crusher.menu().layout().inputSlots().get(0));
        player.closeInventory();
        // count reads the barrel block's container, so closing the menu must have copied its slots
        // there.
        assertEquals(4, count(barrel(crusher), "raw_cinnabar"), "a closing menu writes its edits to the barrel");
        // The menu above opened without a hitbox; after 41 ticks the interaction entity exists.
        host.tick(41);
        assertTrue(crusher.interaction() != null && Bukkit.getEntity(crusher.interaction()) != null);

        assertTrue(interact(player, null, hitbox(crusher)).isCancelled());
        assertSame(crusher.menu(), player.getOpenInventory().getTopInventory().getHolder());
        player.closeInventory();

        // The entity is taken before the hit so its validity can still be checked once the machine
        // is gone.
        Entity box = hitbox(crusher);
        hit(player, box);
        assertTrue(machines.at(crusher.block()).isEmpty());
        assertEquals(Material.AIR, crusher.block().getBlock().getType());
        assertFalse(box.isValid(), "the hitbox goes with the machine");

        // The roaster is broken by a plain break event instead of a hit. Each machine is then
        // found exactly once on the ground as an item.
        Bukkit.getPluginManager().callEvent(new BlockBreakEvent(roaster.block().getBlock(), player));
        assertTrue(machines.at(roaster.block()).isEmpty());
        assertEquals(1, dropped(world, "crusher"));
        assertEquals(1, dropped(world, "roaster"));
    }

    /** Job 36: a powered roaster with coal turns crushed cinnabar into a mercury flask and sulfur. */
    @Test
    void roasterRunsItsRecipeOnPowerAndFuel() {
        PlacedMachine roaster = place("roaster", -20, 64, 20);
        // Charcoal power on spots 2 and 4 blocks east of the roaster.
        power(energy, new Location(world, -18, 64, 20), 1, GeneratorKind.CHARCOAL, new Location(world, -16, 64, 20));
        // Waits 41 ticks so the hitbox exists for the right-click that opens the menu.
        host.tick(41);
        interact(player, null, hitbox(roaster));
        shiftIn(item("crushed_cinnabar", 2));
        shiftIn(new ItemStack(Material.COAL, 4));
        player.closeInventory();

        // 260 ticks, 13 seconds, for the recipe to run.
        host.tick(260);
        Inventory barrel = barrel(roaster);
        assertEquals(1, count(barrel, "mercury_flask"));
        assertEquals(1, count(barrel, "sulfur"));
        assertEquals(0, count(barrel, "crushed_cinnabar"));
        assertTrue(energy.reading(roaster.block()).satisfaction() > 0.99);
    }

    /** Job 37: a hopper feeds a roaster's input and fuel slots, is refused what the roaster cannot use, and takes out its products. */
    @Test
    void hopperFeedsAndEmptiesAMachine() {
        PlacedMachine roaster = place("roaster", 20, 64, 20);
        Inventory barrel = barrel(roaster);
        // Hoppers at y 65 above and y 62 below the roaster at y 64.
        Inventory above = container(world.getBlockAt(20, 65, 20), Material.HOPPER);
        Inventory below = container(world.getBlockAt(20, 62, 20), Material.HOPPER);

        // Only the event is fired, so whatever is found afterwards in the barrel or the hopper
        // below was put there by the plug-in's listener.
        assertFalse(move(above, item("crushed_cinnabar", 1), barrel).isCancelled());
        assertFalse(move(above, new ItemStack(Material.COAL, 1), barrel).isCancelled());
        assertTrue(move(above, new ItemStack(Material.DIRT, 1), barrel).isCancelled());
        // Maps a role and index to a barrel slot number for this roaster's machine.
        MachineSlots slots = MachineSlots.of(roaster.machine());
        // Cinnabar is the roaster's second ingredient, so it takes the second input slot.
        assertEquals(1, count(barrel.getItem(slots.barrelIndex(MachineSlots.Role.INPUT, 1)), "crushed_cinnabar"));
        assertEquals(Material.COAL, barrel.getItem(slots.barrelIndex(MachineSlots.Role.FUEL, 0)).getType());

        // Inputs stay in; a product leaves into the hopper below.
        assertTrue(move(barrel, item("crushed_cinnabar", 1), below).isCancelled());
        // A sulfur is set straight into the first output slot, so there is a product to take out.
        barrel.setItem(slots.barrelIndex(MachineSlots.Role.OUTPUT, 0), item("sulfur", 1));
        assertFalse(move(barrel, item("sulfur", 1), below).isCancelled());
        assertEquals(1, count(below, "sulfur"));
    }

    /** Job 38: a near player is sent air for the barrel, and the barrel again once they went away. */
    @Test
    void barrelIsHiddenFromNearPlayersOnly() {
        Player viewer = host.join("Viewer");
        PlacedMachine crusher = place("crusher", -30, 64, -30);
        Block barrel = crusher.block().getBlock();
        // 5 blocks away on both x and z from the crusher at -30, 64, -30.
        viewer.teleport(new Location(world, -25, 64, -25));
        host.tick(41);
        // The last block change sent to the viewer for the barrel's position is air.
        assertEquals(Material.AIR, viewer.standInBlockChanges().get(barrel).getMaterial());

        Location far = new Location(world, 45, 64, 45);
        // The teleport event is fired by hand, as the server would, before the move; one tick
        // later the barrel is sent again.
        Bukkit.getPluginManager().callEvent(new PlayerTeleportEvent(viewer, viewer.getLocation(), far));
        viewer.teleport(far);
        host.tick(1);
        assertEquals(Material.BARREL, viewer.standInBlockChanges().get(barrel).getMaterial());
    }

    /**
     * Fails the test if the placement was cancelled or no machine is stored at the spot.
     */
    private static PlacedMachine place(String id, int x, int y, int z) {
        assertFalse(Play.place(player, id, world.getBlockAt(x, y, z)).isCancelled());
        return machines.at(new Location(world, x, y, z)).orElseThrow();
    }

    /** Shift-clicks a stack from the first hotbar slot into the open menu. */
    private static void shiftIn(ItemStack stack) {
        player.getInventory().setItem(0, stack);
        // Raw slots in an open view count the top inventory first, then the 27 main-inventory
        // slots, then the hotbar. For example, a 27-slot top gives 54, hotbar slot 0.
        int raw = player.getOpenInventory().getTopInventory().getSize() + 27;
        click(player, raw, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY);
    }

    private static InventoryMoveItemEvent move(Inventory from, ItemStack item, Inventory to) {
        // The final true marks the source inventory as the one that started the move.
        InventoryMoveItemEvent event = new InventoryMoveItemEvent(from, item, to, true);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private static Inventory barrel(PlacedMachine placed) {
        // The machine's block is a container, and its inventory holds the machine's slots.
        return ((Container) placed.block().getBlock().getState()).getInventory();
    }

    private static Entity hitbox(PlacedMachine placed) {
        // Looks up the hitbox by the UUID the machine keeps; Bukkit.getEntity gives null when no
        // such entity exists.
        return Bukkit.getEntity(placed.interaction());
    }
}

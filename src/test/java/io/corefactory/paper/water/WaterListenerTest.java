package io.corefactory.paper.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.research.ResearchTree;
import io.corefactory.paper.CoreFactoryPlugin;
import io.corefactory.paper.oil.OilService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** A pump feeding a machine through a pipe, the pump's fuel menu, and oil pipes kept from mixing. */
class WaterListenerTest {

    @TempDir
    static Path dir;
    private static Host host;
    private static CoreFactoryCore core;
    private static World world;
    private static WaterService water;
    private static OilService oil;
    private static Player player;

    @BeforeAll
    static void boot() throws IOException, ReflectiveOperationException {
        host = Host.boot(dir.resolve("server"));
        CoreFactoryPlugin plugin = (CoreFactoryPlugin) host.plugin();
        core = plugin.core();
        world = host.world();
        water = field(plugin, "water");
        oil = field(plugin, "oil");
        player = host.join("Plumber");
        core.research().load(player.getUniqueId()).join();
        for (ResearchTree.Node node : core.research().tree().nodes()) {
            core.research().grant(player.getUniqueId(), node.id());
        }
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void pumpInAPoolFeedsAMachineThroughAPipe() {
        // A pool of 125 source blocks; the pump stands in its edge, the pipe and a purifier beside it.
        for (int x = 20; x <= 24; x++) {
            for (int y = 59; y <= 63; y++) {
                for (int z = 0; z <= 4; z++) {
                    world.getBlockAt(x, y, z).setType(Material.WATER);
                }
            }
        }
        click("water_pump", world.getBlockAt(24, 62, 2));
        WaterDevice pump = water.at(new Location(world, 24, 63, 2)).orElseThrow();
        click("water_pipe", stone(25, 62, 2));
        assertTrue(water.at(new Location(world, 25, 63, 2)).isPresent());
        Block machine = world.getBlockAt(26, 63, 2);
        machine.setType(Material.BARREL);
        ItemStack purifier = item("purifier", 1);
        BlockPlaceEvent placed = new BlockPlaceEvent(machine, machine.getState(), stone(26, 62, 2), purifier, player,
                true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(placed);
        assertFalse(placed.isCancelled());

        // A level 1 pump burns coal: twenty are offered, sixteen fit and four come back.
        WaterPumpMenu menu = open(pump);
        player.getOpenInventory().setCursor(new ItemStack(Material.COAL, 20));
        assertFalse(clickFuelSlot().isCancelled());
        menu.getInventory().setItem(WaterPumpMenu.FUEL_SLOT, new ItemStack(Material.COAL, 20));
        player.getOpenInventory().setCursor(null);
        player.closeInventory();
        assertEquals(16, pump.burn().items());
        assertEquals(4, count(Material.COAL));

        boolean arrived = false;
        for (int tick = 0; tick < 40 && !arrived; tick++) {
            host.tick(1);
            arrived = water.canSupply(machine.getLocation(), 300);
        }
        assertTrue(pump.running());
        assertTrue(arrived, "the purifier gets its water through the pipe");
    }

    @Test
    void pumpMenuRefusesWhatIsNotFuel() {
        click("water_pump", stone(30, 63, 10));
        WaterDevice pump = water.at(new Location(world, 30, 64, 10)).orElseThrow();
        WaterPumpMenu menu = open(pump);
        player.getOpenInventory().setCursor(new ItemStack(Material.DIRT, 3));
        assertTrue(clickFuelSlot().isCancelled());
        assertTrue(last().contains("coal or charcoal only"), last());

        // What reaches the slot anyway is handed back on close, not burnt.
        player.getOpenInventory().setCursor(null);
        menu.getInventory().setItem(WaterPumpMenu.FUEL_SLOT, new ItemStack(Material.DIRT, 3));
        player.closeInventory();
        assertEquals(0, pump.burn().items());
        assertEquals(3, count(Material.DIRT));
    }

    @Test
    void oilPipeIsRefusedWhereItWouldJoinTwoFluids() {
        click("oil_pipe", stone(40, 63, 20));
        click("oil_pipe", stone(42, 63, 20));
        Location petroleum = new Location(world, 40, 64, 20);
        Location diesel = new Location(world, 42, 64, 20);
        assertTrue(oil.supply(petroleum, Fluid.PETROLEUM, 1.0) > 0);
        assertTrue(oil.supply(diesel, Fluid.DIESEL, 1.0) > 0);

        ItemStack pipes = click("oil_pipe", stone(41, 63, 20));
        assertTrue(oil.at(new Location(world, 41, 64, 20)).isEmpty());
        assertEquals("Petroleum and diesel cannot share a pipe.", last());
        assertEquals(1, pipes.getAmount(), "a refused pipe is not spent");
    }

    /** Right-clicks the top of a block with one item of {@code id}; returns the stack held. */
    private static ItemStack click(String id, Block clicked) {
        ItemStack held = item(id, 1);
        player.getInventory().setItemInMainHand(held);
        Bukkit.getPluginManager().callEvent(
                new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held, clicked, BlockFace.UP, EquipmentSlot.HAND));
        return held;
    }

    private static WaterPumpMenu open(WaterDevice pump) {
        player.getInventory().setItemInMainHand(null);
        Bukkit.getPluginManager().callEvent(
                new PlayerInteractEntityEvent(player, Bukkit.getEntity(pump.interaction()), EquipmentSlot.HAND));
        return (WaterPumpMenu) player.getOpenInventory().getTopInventory().getHolder();
    }

    private static InventoryClickEvent clickFuelSlot() {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent click = new InventoryClickEvent(view, WaterPumpMenu.FUEL_SLOT, ClickType.LEFT,
                InventoryAction.PLACE_ALL);
        Bukkit.getPluginManager().callEvent(click);
        return click;
    }

    private static Block stone(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.STONE);
        return block;
    }

    private static ItemStack item(String id, int amount) {
        return core.items().component(core.componentDefinitions().get(id), amount);
    }

    private static int count(Material type) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            count += stack != null && stack.getType() == type ? stack.getAmount() : 0;
        }
        return count;
    }

    private static String last() {
        List<String> told = player.standInMessages();
        return told.isEmpty() ? "" : told.get(told.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}

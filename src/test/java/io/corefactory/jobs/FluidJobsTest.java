package io.corefactory.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.process.Stack;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.WaterPart;
import io.corefactory.paper.CoreFactoryPlugin;
import io.corefactory.paper.energy.EnergyDevice;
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

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 47-48: a pump network cooling a machine, and oil from a drill through a refinery to a generator. */
class FluidJobsTest {

    private static final Logger LOG = Logger.getLogger("FluidJobsTest");

    @TempDir
    static Path dir;
    private static Host host;
    private static CoreFactoryPlugin plugin;
    private static CoreFactoryCore core;
    private static World world;
    private static MachineStore machines;
    private static Player player;

    @BeforeAll
    static void boot() throws IOException, ReflectiveOperationException {
        host = Host.boot(dir.resolve("server"));
        plugin = (CoreFactoryPlugin) host.plugin();
        core = plugin.core();
        world = host.world();
        machines = field("machines");
        player = host.join("Driller");
        core.research().load(player.getUniqueId()).join();
        core.research().tree().nodes().forEach(node -> core.research().grant(player.getUniqueId(), node.id()));
        // A wind generator wired to a large pylon covering x and z 35..85.
        EnergyService energy = field("energy");
        EnergyDevice pylon = energy.addPylon(new Location(world, 60, 110, 60), 4);
        EnergyDevice wind = energy.addGenerator(new Location(world, 63, 110, 60), GeneratorKind.WIND, Face.NORTH);
        UUID wirer = UUID.randomUUID();
        energy.clickWire(wirer, pylon, false);
        energy.clickWire(wirer, wind, false);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void pumpNetworkCoolsAPurifierAndIsSavedInWaterYml() throws ReflectiveOperationException {
        WaterService water = field("water");
        for (int x = 50; x <= 54; x++) {
            for (int y = 95; y <= 99; y++) {
                for (int z = 50; z <= 54; z++) {
                    world.getBlockAt(x, y, z).setType(Material.WATER);
                }
            }
        }
        player.teleport(new Location(world, 58.5, 100, 52.5, 90f, 0f));
        click("water_pump", world.getBlockAt(54, 98, 52), BlockFace.UP);
        WaterDevice pump = water.at(new Location(world, 54, 99, 52)).orElseThrow();
        click("water_pipe", stone(55, 98, 52), BlockFace.UP);
        PlacedMachine purifier = placeMachine("purifier", 56, 99, 52);
        // Coal into the pump's fuel slot, handed over as the menu closes.
        interact(null, interactionAt(54, 99, 52));
        WaterPumpMenu menu = (WaterPumpMenu) player.getOpenInventory().getTopInventory().getHolder();
        menu.getInventory().setItem(WaterPumpMenu.FUEL_SLOT, new ItemStack(Material.COAL, 8));
        player.closeInventory();

        // Watered, the purifier electrolyses without a water bucket and gives no empty bucket back.
        for (int second = 0; second < 60 && count(purifier.menu().outputs(), "deuterium_cell") == 0; second++) {
            host.tick(20);
        }
        assertTrue(pump.running());
        assertTrue(count(purifier.menu().outputs(), "deuterium_cell") >= 1, purifier.menu().outputs().toString());
        assertEquals(0, count(purifier.menu().outputs(), "BUCKET"));

        hit(interactionAt(55, 99, 52));
        assertTrue(water.at(new Location(world, 55, 99, 52)).isEmpty());
        assertTrue(dropped("water_pipe"));
        List<WaterPart> saved = new WaterStore(data("water.yml"), LOG).read().stream().map(WaterDevice::part).toList();
        assertEquals(List.of(WaterPart.PUMP), saved);
    }

    @Test
    void drillPumpsPetroleumThatTheRefineryTurnsIntoDieselForAGenerator() throws ReflectiveOperationException {
        OilService oil = field("oil");
        EnergyService energy = field("energy");
        ResearchRuntime research = field("research");
        new JdbcDepositStore(research.database().orElseThrow()).insertIfAbsent(
                new Deposit(4242, world.getName(), 70, 70, 6, "crude_petroleum_deposit", 1000, 1000));

        // drill(70) - pipe(71) - pipe(72) - refinery(73) - pipe(74) - diesel generator(75), all at y 100.
        player.teleport(new Location(world, 78.5, 100, 70.5, 90f, 0f));
        placeMachine("petroleum_drill_1", 70, 100, 70);
        click("oil_pipe", stone(71, 99, 70), BlockFace.UP);
        // A pipe clicked with another extends through the face the player looks at.
        interact("oil_pipe", interactionAt(71, 100, 70));
        assertTrue(oil.at(new Location(world, 72, 100, 70)).isPresent(), player.standInMessages().toString());
        placeMachine("crude_oil_refinery", 73, 100, 70);
        click("oil_pipe", stone(74, 99, 70), BlockFace.UP);
        click("diesel_generator", stone(75, 99, 70), BlockFace.UP);

        boolean producing = false;
        for (int second = 0; second < 120 && !producing; second++) {
            host.tick(20);
            producing = energy.generators(world.getUID()).stream()
                    .anyMatch(output -> output.pos().x() == 75 && output.outputW() > 0);
        }
        assertTrue(oil.available(new Location(world, 72, 100, 70), Fluid.PETROLEUM) > 0);
        assertTrue(producing, "the generator burns the refinery's diesel");

        hit(interactionAt(72, 100, 70));
        assertTrue(oil.at(new Location(world, 72, 100, 70)).isEmpty());
        List<OilPart> saved = new OilStore(data("oil.yml"), LOG).read(100).stream().map(OilDevice::part).toList();
        assertEquals(List.of(OilPart.PIPE, OilPart.PIPE), saved);
    }

    private static PlacedMachine placeMachine(String id, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.BARREL);
        BlockPlaceEvent placed = new BlockPlaceEvent(block, block.getState(), stone(x, y - 1, z), item(id), player,
                true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(placed);
        assertFalse(placed.isCancelled(), player.standInMessages().toString());
        return machines.at(block.getLocation()).orElseThrow();
    }

    private static void click(String id, Block clicked, BlockFace face) {
        ItemStack held = item(id);
        player.getInventory().setItemInMainHand(held);
        Bukkit.getPluginManager().callEvent(
                new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held, clicked, face, EquipmentSlot.HAND));
    }

    private static void interact(String id, UUID entity) {
        player.getInventory().setItemInMainHand(id == null ? null : item(id));
        Bukkit.getPluginManager().callEvent(
                new PlayerInteractEntityEvent(player, Bukkit.getEntity(entity), EquipmentSlot.HAND));
    }

    private static void hit(UUID entity) {
        player.getInventory().setItemInMainHand(null);
        Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(player, Bukkit.getEntity(entity),
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
    }

    /** The interaction entity standing in a block, which a player clicks or hits. */
    private static UUID interactionAt(int x, int y, int z) {
        return world.getEntities().stream().filter(entity -> entity instanceof Interaction
                && entity.getLocation().getBlockX() == x && entity.getLocation().getBlockY() == y
                && entity.getLocation().getBlockZ() == z).findFirst().orElseThrow().getUniqueId();
    }

    private static boolean dropped(String id) {
        return world.getEntities().stream().anyMatch(entity -> entity instanceof Item drop
                && id.equals(core.items().componentId(drop.getItemStack()).orElse(null)));
    }

    private static ItemStack item(String id) {
        return core.items().component(core.componentDefinitions().get(id), 1);
    }

    private static Block stone(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.STONE);
        return block;
    }

    private static int count(List<Stack> stacks, String name) {
        return stacks.stream().filter(stack -> stack.ref() != null && stack.ref().name().equals(name))
                .mapToInt(Stack::count).sum();
    }

    private static java.io.File data(String file) {
        return new java.io.File(plugin.getDataFolder(), file);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws ReflectiveOperationException {
        Field field = CoreFactoryPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(plugin);
    }
}

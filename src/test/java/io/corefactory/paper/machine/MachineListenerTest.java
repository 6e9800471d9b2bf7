package io.corefactory.paper.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.research.ResearchTree;
import io.corefactory.paper.CoreFactoryPlugin;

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
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Placing machines from their items and upgrading them with kits, as a player does it. */
class MachineListenerTest {

    @TempDir
    static Path dir;
    private static Host host;
    private static CoreFactoryCore core;
    private static World world;
    private static MachineStore machines;
    private static Player player;

    @BeforeAll
    static void boot() throws IOException, ReflectiveOperationException {
        host = Host.boot(dir.resolve("server"));
        CoreFactoryPlugin plugin = (CoreFactoryPlugin) host.plugin();
        core = plugin.core();
        world = host.world();
        Field field = CoreFactoryPlugin.class.getDeclaredField("machines");
        field.setAccessible(true);
        machines = (MachineStore) field.get(plugin);
        player = host.join("Builder");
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
    void machineIsRefusedWhereItsFootprintIsTaken() {
        assertFalse(place("ore_drill_4", 8, 64, 8).isCancelled());
        assertTrue(machines.at(new Location(world, 8, 65, 8)).isPresent(), "a tall drill holds the block above");

        // The drill's top block is taken, and so is a spot whose upper block is not free.
        BlockPlaceEvent onTop = place("crusher", 8, 65, 8);
        assertTrue(onTop.isCancelled());
        assertEquals("A device already stands there.", last());
        world.getBlockAt(10, 65, 8).setType(Material.STONE);
        assertTrue(place("ore_drill_4", 10, 64, 8).isCancelled());
        assertTrue(last().startsWith("This machine is two blocks tall"), last());
        assertTrue(machines.at(new Location(world, 10, 64, 8)).isEmpty());
    }

    @Test
    void upgradeKitIsRefusedAboveTheTopLevel() {
        assertFalse(place("crusher", 12, 64, 8).isCancelled());
        PlacedMachine crusher = machines.at(new Location(world, 12, 64, 8)).orElseThrow();
        Interaction hitbox = world.spawn(new Location(world, 12.5, 64, 8.5), Interaction.class);
        crusher.setInteraction(hitbox.getUniqueId());

        ItemStack skip = kit(3);
        click(hitbox, skip);
        assertEquals(1, crusher.level());
        assertEquals(2, skip.getAmount(), "a refused kit is kept");
        click(hitbox, kit(2));
        assertEquals(2, crusher.level());

        machines.upgrade(crusher, 5);
        ItemStack top = kit(5);
        click(hitbox, top);
        assertEquals(5, crusher.level());
        assertEquals(2, top.getAmount());
        assertEquals("This machine is already at its highest level, 5.", last());
    }

    /** Puts the item's block down and fires the placement, as the server does for a player. */
    private static BlockPlaceEvent place(String id, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        Block below = block.getRelative(BlockFace.DOWN);
        below.setType(Material.STONE);
        ItemStack item = core.items().component(core.componentDefinitions().get(id), 1);
        player.getInventory().setItemInMainHand(item);
        block.setType(Material.BARREL);
        BlockPlaceEvent event = new BlockPlaceEvent(block, block.getState(), below, item, player, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(Material.AIR);
        }
        return event;
    }

    private static ItemStack kit(int level) {
        return core.items().component(core.componentDefinitions().get("machine_upgrade_" + level), 2);
    }

    private static void click(Interaction hitbox, ItemStack held) {
        player.getInventory().setItemInMainHand(held);
        Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, hitbox, EquipmentSlot.HAND));
    }

    private static String last() {
        List<String> told = player.standInMessages();
        return told.isEmpty() ? "" : told.get(told.size() - 1);
    }
}

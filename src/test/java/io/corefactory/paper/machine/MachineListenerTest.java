/*
 * Places machines from their items through a player on a booted server and checks the results in
 * the machine store and the player's last message. Placement must be refused where a device
 * already stands or where a two-block-tall machine's upper block is not free. Upgrade kits, used
 * on a machine's hitbox entity, are accepted only for the next level and refused at the top level,
 * with the kit left unspent when refused.
 */
package io.corefactory.paper.machine;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.Play;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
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
    private static World world;
    private static MachineStore machines;
    private static Player player;

    @BeforeAll
    static void boot() {
        host = server(dir);
        world = host.world();
        machines = field(host.plugin(), "machines");
        player = researcher(host, "Builder");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void machineIsRefusedWhereItsFootprintIsTaken() {
        assertFalse(place("ore_drill_4", 8, 64, 8).isCancelled());
        // ore_drill_4 placed at y 64 also claims the block at y 65.
        assertTrue(machines.at(new Location(world, 8, 65, 8)).isPresent(), "a tall drill holds the block above");

        // The drill's top block is taken, and so is a spot whose upper block is not free.
        BlockPlaceEvent onTop = place("crusher", 8, 65, 8);
        assertTrue(onTop.isCancelled());
        assertEquals("A device already stands there.", last(player));
        // A stone block fills (10, 65, 8), so a drill at (10, 64, 8) would have no room for its
        // upper block.
        world.getBlockAt(10, 65, 8).setType(Material.STONE);
        assertTrue(place("ore_drill_4", 10, 64, 8).isCancelled());
        assertTrue(last(player).startsWith("This machine is two blocks tall"), last(player));
        // The refused drill left no machine record behind.
        assertTrue(machines.at(new Location(world, 10, 64, 8)).isEmpty());
    }

    @Test
    void upgradeKitIsRefusedAboveTheTopLevel() {
        assertFalse(place("crusher", 12, 64, 8).isCancelled());
        PlacedMachine crusher = machines.at(new Location(world, 12, 64, 8)).orElseThrow();
        Interaction hitbox = world.spawn(new Location(world, 12.5, 64, 8.5), Interaction.class);
        // Binding the spawned Interaction entity as the crusher's hitbox lets interact reach the
        // machine.
        crusher.setInteraction(hitbox.getUniqueId());

        ItemStack skip = item("machine_upgrade_3", 2);
        // A level 3 kit on a level 1 crusher skips a level, so it is refused and the stack keeps
        // both items.
        interact(player, skip, hitbox);
        assertEquals(1, crusher.level());
        assertEquals(2, skip.getAmount(), "a refused kit is kept");
        interact(player, item("machine_upgrade_2", 2), hitbox);
        assertEquals(2, crusher.level());

        // The crusher is set straight to level 5, where a level 5 kit is refused with the
        // top-level message.
        machines.upgrade(crusher, 5);
        ItemStack top = item("machine_upgrade_5", 2);
        interact(player, top, hitbox);
        assertEquals(5, crusher.level());
        assertEquals(2, top.getAmount());
        assertEquals("This machine is already at its highest level, 5.", last(player));
    }

    /**
     * Places the item with the given id at the block (x, y, z) as the shared player.
     */
    private static BlockPlaceEvent place(String id, int x, int y, int z) {
        return Play.place(player, id, world.getBlockAt(x, y, z));
    }
}

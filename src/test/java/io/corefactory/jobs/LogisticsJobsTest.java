/*
 * Runs one server whose grid is powered in boot by a wind generator. Checks that belts, pickers,
 * splitters and vertical belts placed by player clicks move items between chests, and break back
 * into items. The logistics and vertical services are read from the plug-in's private fields, so
 * devices can be looked up by location. The two tests build at separate spots, x 10 to 14 and x
 * 20, so their devices stay apart.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.Play;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.paper.logistics.LogisticsDevice;
import io.corefactory.paper.logistics.LogisticsService;
import io.corefactory.paper.logistics.SplitterFilter;
import io.corefactory.paper.logistics.SplitterMenu;
import io.corefactory.paper.vertical.VerticalMenu;
import io.corefactory.paper.vertical.VerticalService;
import io.corefactory.paper.vertical.VerticalStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 45-46: belts, pickers and splitters placed by clicks, and vertical belt towers. */
class LogisticsJobsTest {

    @TempDir
    static Path dir;
    private static Host host;
    private static World world;
    private static LogisticsService logistics;
    private static VerticalService vertical;
    private static Player player;

    @BeforeAll
    static void boot() {
        host = server(dir);
        world = host.world();
        // field reads a private field of the plug-in by name. Both services are shared by the two
        // tests.
        logistics = field(host.plugin(), "logistics");
        vertical = field(host.plugin(), "vertical");
        player = researcher(host, "Belter");
        // A wind generator wired to a large pylon powers the belts.
        power(field(host.plugin(), "energy"), new Location(world, 10, 110, 10), 4, GeneratorKind.WIND,
                new Location(world, 13, 110, 10));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void beltsPickerAndSplitterPlacedByClicksMoveItemsAndBreak() throws IOException {
        // chest(10) <- picker(11) -> belt(12) -> belt(13) -> chest(14), all flowing east; the player looks west.
        Inventory from = chest(10, 100, 0, new ItemStack(Material.IRON_INGOT, 3));
        // The target chest starts empty; only the source holds the three ingots.
        Inventory to = chest(14, 100, 0);
        // Yaw 90 faces west, towards negative x, with level pitch.
        player.teleport(new Location(world, 16.5, 100, 0.5, 90f, 0f));
        // The UP face of stone at y 99 puts the belt at y 100, level with the chests.
        use(player, "belt_1", stone(world, 12, 99, 0), BlockFace.UP);
        use(player, "belt_1", stone(world, 13, 99, 0), BlockFace.UP);
        // The picker is clicked onto the source chest's east face, at x 11. Two are held so the
        // spend of one can be checked.
        use(player, item("picker_1", 2), world.getBlockAt(10, 100, 0), BlockFace.EAST);
        // Three devices, two belts and one picker. The player's messages serve as the failure
        // text.
        assertEquals(3, logistics.all().size(), player.standInMessages().toString());
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount(), "one picker is spent");
        // 400 ticks, 20 seconds, for all three ingots to travel.
        host.tick(400);
        assertEquals(0, count(from, Material.IRON_INGOT));
        assertEquals(3, count(to, Material.IRON_INGOT));

        // A splitter clicked onto the end of a belt, then its filter menu opened with a bare hand.
        use(player, "belt_1", stone(world, 12, 99, 4), BlockFace.UP);
        LogisticsDevice belt = logistics.at(new Location(world, 12, 100, 4)).orElseThrow();
        host.tick(20);
        // Standing east of the new belt and facing west, the splitter clicked onto the belt lands
        // one block further east, at x 13.
        player.teleport(new Location(world, 15.5, 100, 4.5, 90f, 0f));
        interact("splitter_1", belt.interaction());
        LogisticsDevice splitter = logistics.at(new Location(world, 13, 100, 4)).orElseThrow();
        host.tick(20);
        // null is a bare hand, which opens the splitter's filter menu instead of placing anything.
        interact(null, splitter.interaction());
        SplitterMenu menu = assertInstanceOf(SplitterMenu.class, player.getOpenInventory().getTopInventory().getHolder());
        // Puts a gold ingot into the first slot of the left filter list.
        put(player, new ItemStack(Material.GOLD_INGOT), SplitterFilter.slots(SplitterFilter.Side.LEFT)[0]);
        assertTrue(last(player).startsWith("Added to the left list"), last(player));
        // The file is read before the menu closes, so the filter was written to logistics.yml as
        // soon as it was added.
        assertTrue(Files.readString(data(host, "logistics.yml")).contains("GOLD_INGOT"));
        // Clears the cursor before the menu is closed.
        player.getOpenInventory().setCursor(null);
        player.closeInventory();
        assertTrue(menu.getInventory().getViewers().isEmpty());

        // A bare-handed hit breaks the belt and drops its item.
        hit(player, Bukkit.getEntity(belt.interaction()));
        assertTrue(logistics.at(new Location(world, 12, 100, 4)).isEmpty());
        assertTrue(dropped(world, "belt_1") > 0);
    }

    @Test
    void verticalBeltsStackCarryUpAndTurnThroughTheirMenu() {
        Inventory bottom = chest(20, 100, 20, new ItemStack(Material.COPPER_INGOT, 2));
        // Pitch 90 looks straight down from y 104 onto the column.
        player.teleport(new Location(world, 20.5, 104, 20.5, 0f, 90f));
        // The chest sits at y 100, so clicking its top face places the first vertical belt at y
        // 101.
        use(player, "vertical_belt_1", world.getBlockAt(20, 100, 20), BlockFace.UP);
        UUID first = vertical.at(new Location(world, 20, 101, 20)).orElseThrow().interaction();
        // Looking down onto the belt with another in hand stacks it on top.
        interact("vertical_belt_1", first);
        assertTrue(vertical.at(new Location(world, 20, 102, 20)).isPresent(), player.standInMessages().toString());
        // The top chest goes at y 103, just above the second belt at y 102.
        Inventory top = chest(20, 103, 20);
        host.tick(200);
        assertEquals(0, count(bottom, Material.COPPER_INGOT));
        assertEquals(2, count(top, Material.COPPER_INGOT));

        interact(null, first);
        assertInstanceOf(VerticalMenu.class, player.getOpenInventory().getTopInventory().getHolder());
        // Raw slot 15 of the tower menu flips the tower's direction, as the reply confirms.
        click(player, 15, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        assertEquals("The tower now carries down.", last(player));
        player.closeInventory();

        // Breaking the lower belt at y 101 leaves the one at y 102 in place.
        hit(player, Bukkit.getEntity(first));
        assertTrue(vertical.at(new Location(world, 20, 101, 20)).isEmpty());
        assertTrue(dropped(world, "vertical_belt_1") > 0);
        // A fresh VerticalStore reads vertical.yml, so the check covers the saved file, not the
        // live service.
        List<VerticalStore.Saved> saved = new VerticalStore(data(host, "vertical.yml").toFile(), Logger.getGlobal())
                .read().belts();
        assertEquals(List.of(102), saved.stream().map(belt -> belt.pos().y()).toList());
    }

    /** Right-clicks an interaction entity holding one {@code id}, or a bare hand for null. */
    private static void interact(String id, UUID entity) {
        Play.interact(player, id == null ? null : item(id, 1), Bukkit.getEntity(entity));
    }

    private static Inventory chest(int x, int y, int z, ItemStack... items) {
        // Makes a chest at x, y, z through container with the given stacks and returns its
        // inventory.
        return container(world.getBlockAt(x, y, z), Material.CHEST, items);
    }
}

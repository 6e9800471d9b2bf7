/*
 * Boots one server with the plug-in and finds the first deposit of a solid ore that the world's
 * seed plans along chunk row z 40, trying chunk x 40, 50, 60 and so on. It fills that deposit's
 * centre chunk with the rock the ore replaces, LOW layers high from bottom, and only then loads
 * the chunk so the plug-in can lay host blocks into it. The static deposit, ore and bottom fields
 * fix the box that both the seeding check and patchBlock scan. Every test shares the same world
 * and player, so patch blocks broken in one test are gone for the others.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DepositPlanner;
import io.corefactory.core.deposit.DepositPool;
import io.corefactory.core.deposit.DepositSettings;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.process.Stack;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.scanner.DepositMap;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Jobs 30-34: deposits seeded as a chunk loads, mining patches and ore blocks, /cf geology deposits,
 * the deposit scanner with its map and waypoints, and an ore drill mining a deposit.
 */
class GeologyJobsTest {

    /**
     * Height, in blocks, of the rock band that boot fills above bottom. The seeding check and
     * patchBlock scan the same band, so changing this changes all three together.
     */
    private static final int LOW = 6;

    /**
     * JUnit fills this static temporary directory before boot runs, and boot hands it to
     * server(dir).
     */
    @TempDir
    static Path dir;
    /**
     * Shared by every test in the class: set once in boot, and the host is stopped in stop.
     */
    private static Host host;
    private static CoreFactoryCore core;
    private static World world;
    private static Player player;
    /** A solid deposit far from spawn, whose centre chunk is filled with the stone its ore replaces, then loaded. */
    private static Deposit deposit;
    /**
     * The loaded ore definition whose id equals deposit.ore(). It supplies the host block, the
     * replaced rock, the drop and the minimum height.
     */
    private static OreDefinition ore;
    /**
     * Lowest y of the filled band: the ore's minY, raised to the world floor when it lies below
     * it. For example, minY -80 with a floor of -64 gives -64.
     */
    private static int bottom;

    @BeforeAll
    static void boot() {
        host = server(dir);
        core = core();
        world = host.world();
        player = newcomer(host, "Miner");
        player.setOp(true);

        // Where the world's deposits lie is fixed by its seed: take the first solid one beyond spawn.
        List<String> solid = DepositPool.solid(List.copyOf(core.ores()), "crude_petroleum_deposit");
        // Stops at the first chunk x (40, 50, 60, ...) whose planned deposits include one with a
        // solid ore. Only that first match is kept.
        for (int cx = 40; deposit == null; cx += 10) {
            deposit = DepositPlanner.planChunk(world.getSeed(), world.getName(), cx, 40, solid,
                    "crude_petroleum_deposit", DepositSettings.defaults()).stream()
                    .filter(found -> solid.contains(found.ore())).findFirst().orElse(null);
        }
        // orElseThrow fails boot if no loaded ore carries the deposit's id.
        ore = core.ores().stream().filter(each -> each.id().equals(deposit.ore())).findFirst().orElseThrow();
        bottom = Math.max(ore.minY(), world.getMinHeight());
        // Only the first entry of the ore's replace collection is used as the filler rock.
        Material rock = Material.matchMaterial(ore.replace().iterator().next());
        // A shift right by 4 turns block coordinates into chunk coordinates, rounding down. For
        // example, centre x 100 gives chunk 6 and -17 gives chunk -2.
        int cx = deposit.centreX() >> 4, cz = deposit.centreZ() >> 4;
        // Covers the whole 16 by 16 footprint of the centre chunk, from x cx*16 to cx*16+15, for
        // every y from bottom to bottom+LOW-1.
        for (int x = cx * 16; x < cx * 16 + 16; x++) {
            for (int z = cz * 16; z < cz * 16 + 16; z++) {
                for (int y = bottom; y < bottom + LOW; y++) {
                    world.getBlockAt(x, y, z).setType(rock);
                }
            }
        }
        // The load comes after the fill, so the seeding finds the rock already in place to lay
        // host blocks into.
        world.standInLoadChunk(cx, cz);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Job 30: loading the chunk lays the deposit's host blocks in its rock, only on the deposit's disc. */
    @Test
    void depositIsSeededWhenItsChunkLoads() {
        // Blocks of this material inside the filled box are the ones the seeding laid.
        Material host = Material.matchMaterial(ore.host());
        int laid = 0;
        int cx = deposit.centreX() >> 4, cz = deposit.centreZ() >> 4;
        for (int x = cx * 16; x < cx * 16 + 16; x++) {
            for (int z = cz * 16; z < cz * 16 + 16; z++) {
                for (int y = bottom; y < bottom + LOW; y++) {
                    // Each laid block is checked against the deposit's disc by x and z only; the y
                    // is ignored.
                    if (world.getBlockAt(x, y, z).getType() == host) {
                        assertTrue(deposit.contains(x, z));
                        laid++;
                    }
                }
            }
        }
        assertTrue(laid > 0, "host blocks are laid");
        // The seeding also leaves a byte entry under corefactory:deposits in the chunk's
        // persistent data. Only the key's presence is checked.
        assertTrue(world.getChunkAt(cx, cz).getPersistentDataContainer()
                .has(new NamespacedKey("corefactory", "deposits"), PersistentDataType.BYTE), "the chunk is marked");
    }

    /** Job 31: a patch block pays the deposit's ore into the inventory, a re-placed one does not; ore blocks drop. */
    @Test
    void minePatchesAndOreBlocks() {
        // The first host block patchBlock finds; if earlier breaks removed some, it finds the next
        // one.
        Block patch = patchBlock();
        Material host = patch.getType();
        // isDropItems false means a listener suppressed the normal block drop. breakBlock then
        // sets the block to air because the event was not cancelled.
        assertFalse(breakBlock(patch).isDropItems(), "the vanilla drop is replaced");
        // A one-item stack of the ore's drop, matched with isSimilar so the amount paid does not
        // matter.
        ItemStack paid = core.createComponentItem(ore.drop(), 1).orElseThrow();
        assertTrue(Arrays.stream(player.getInventory().getContents()).anyMatch(paid::isSimilar), "the deposit's ore is paid");

        // A host block the player puts back on the patch is theirs, not the deposit's.
        patch.setType(host);
        // setType fires no event, so the place event is called by hand. It marks the block as
        // placed by the player.
        Bukkit.getPluginManager().callEvent(new BlockPlaceEvent(patch, patch.getState(),
                patch.getRelative(BlockFace.DOWN), new ItemStack(host), player, true, EquipmentSlot.HAND));
        // The re-placed block now breaks with its normal drop kept.
        assertTrue(breakBlock(patch).isDropItems());

        // A custom ore block becomes its host block and breaks into its drop.
        Block spot = world.getBlockAt(2, 70, 2);
        place(player, core.createOreItem(ore.id(), 1).orElseThrow(), spot);
        // Placing the ore item leaves the ore's host material in the world, the same material as
        // the patch block.
        assertEquals(host, spot.getType());
        // breakBlock clears nothing when the event is cancelled. The air and the nearby item
        // entity checked next therefore come from the listener itself.
        assertTrue(breakBlock(spot).isCancelled());
        assertEquals(Material.AIR, spot.getType());
        assertTrue(world.getNearbyEntities(spot.getLocation(), 2, 2, 2).stream().anyMatch(Item.class::isInstance));
        assertTrue(player.standInMessages().contains("Achievement unlocked: Prospector"));
    }

    /** Job 32: /cf geology deposits lists the seeded deposit, nearest first; a radius out of range shows usage. */
    @Test
    void geologyDepositsCommand() {
        // The +0.5 puts the player in the middle of the centre block, at y 100.
        player.teleport(new Location(world, deposit.centreX() + 0.5, 100, deposit.centreZ() + 0.5));
        host.run(player, "/cf geology deposits");
        List<String> told = tail(player, 2);
        // With no radius given the command uses 64 blocks. Exactly one deposit lies within that of
        // the centre.
        assertEquals("Deposits within 64 blocks of you in world: 1", told.get(0));
        // plain strips & colour codes from the ore's name. The line reads "here" because the
        // player stands on the centre.
        assertTrue(told.get(1).startsWith(" - " + plain(ore.name()) + ": here, "), told.get(1));
        // 600 is outside the accepted radius, so the reply is the usage, whose heading is the
        // first of the last two lines.
        host.run(player, "/cf geology deposits 600");
        assertEquals("Geology commands:", tail(player, 2).get(0));
    }

    /** Job 33: the scanner lists and surveys the deposit, cycles its filter; /cf deposits sets a waypoint. */
    @Test
    void scannerMapAndWaypoint() {
        ItemStack scanner = core.createComponentItem("ore_density_scanner", 1).orElseThrow();
        player.getInventory().setItemInMainHand(scanner);
        // 70 blocks east of the centre, so the deposit reads as 70 m to the west.
        Location away = new Location(world, deposit.centreX() + 70.5, 100, deposit.centreZ() + 0.5);
        player.teleport(away);
        // Standing upright, a right click lists deposits. While sneaking, a left click surveys and
        // a right click cycles the filter.
        player.setSneaking(false);
        // The interact event comes back cancelled, so the scanner consumed the click.
        assertTrue(interact(Action.RIGHT_CLICK_AIR).isCancelled());
        List<String> told = tail(player, 2);
        // The scanner reaches 96 blocks, further than the command's 64, so the deposit 70 m away
        // is listed.
        assertEquals("Deposits within 96 blocks, filter: all ores", told.get(0));
        assertTrue(told.get(1).startsWith(" - " + plain(ore.name()) + ": 70 m W"), told.get(1));

        // The first survey right after the list is refused with an action-bar note.
        player.setSneaking(true);
        interact(Action.LEFT_CLICK_AIR);
        assertEquals("Scanner recharging", lastActionBar(), "a scan waits for the cooldown");
        // 61 ticks, a little over three seconds at 20 ticks a second, before the survey is tried
        // again.
        host.tick(61);
        interact(Action.LEFT_CLICK_AIR);
        assertEquals(" - " + plain(ore.name()) + ": centre " + deposit.centreX() + ", " + deposit.centreZ()
                + ", radius " + deposit.radius() + " blocks", last(player));

        // The listing above held exactly one deposit line after its heading. Raw slot 0 of the map
        // opened here is therefore this deposit.
        host.run(player, "/cf deposits");
        DepositMap map = assertInstanceOf(DepositMap.class, player.getOpenInventory().getTopInventory().getHolder());
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), 0, ClickType.LEFT,
                InventoryAction.PICKUP_ALL));
        assertEquals("Waypoint set to " + plain(ore.name()) + ", 70 m W. It lasts two minutes.", last(player));
        assertNotEquals(map.getInventory(), player.getOpenInventory().getTopInventory(), "the map closes");
        // After 70 ticks the player has not moved, so the action bar shows the same 70 m W.
        host.tick(70);
        assertEquals("Waypoint " + plain(ore.name()) + ": 70 m W", lastActionBar());
        // Moving onto the centre and waiting 5 ticks produces the arrival message.
        player.teleport(new Location(world, deposit.centreX() + 0.5, 100, deposit.centreZ() + 0.5));
        host.tick(5);
        assertEquals("You are inside " + plain(ore.name()) + ".", last(player));

        // A right click while still sneaking changes the filter instead of listing.
        interact(Action.RIGHT_CLICK_AIR);
        assertTrue(last(player).startsWith("Scanner filter set to "), last(player));
        // Leaves the shared player upright for the other tests.
        player.setSneaking(false);
    }

    /** Job 34: a powered ore drill on the deposit mines its ore into the drill's outputs. */
    @Test
    void oreDrillMinesTheDeposit() {
        int x = deposit.centreX(), z = deposit.centreZ();
        Block block = world.getBlockAt(x, 90, z);
        // Placed at y 90 straight above the deposit's centre; not cancelled means the drill was
        // accepted.
        assertFalse(place(player, "ore_drill_1", block).isCancelled());
        // The plug-in's private machines field is read to find the drill stored at that block.
        PlacedMachine placed = ((MachineStore) field(host.plugin(), "machines")).at(block.getLocation()).orElseThrow();

        // x & 15 is the offset within the chunk, 0 to 15. For example, offset 3 with +1 reaches 7
        // at 4 blocks, and offset 12 with -1 reaches 8.
        int inward = (x & 15) < 8 ? 1 : -1; // both stay in the loaded chunk
        // Charcoal power is set up on two spots, 2 and 4 blocks from the drill along x.
        power(field(host.plugin(), "energy"), new Location(world, x + 2 * inward, 90, z), 1, GeneratorKind.CHARCOAL,
                new Location(world, x + 4 * inward, 90, z));
        // 400 ticks, 20 seconds, for the drill to mine.
        host.tick(400);
        // Total item count over every output stack of the drill's menu.
        int mined = placed.menu().outputs().stream().mapToInt(Stack::count).sum();
        assertTrue(mined > 0, "the drill put ore in its outputs");
        // Compares only the first output stack's reference name with the ore's drop id, ignoring
        // case.
        assertTrue(placed.menu().outputs().get(0).ref().name().equalsIgnoreCase(ore.drop()), "the deposit's ore");
    }

    // ---- helpers ----

    /** A host block the seeding laid. */
    private static Block patchBlock() {
        Material host = Material.matchMaterial(ore.host());
        int cx = deposit.centreX() >> 4, cz = deposit.centreZ() >> 4;
        // Scans the same box boot filled, in x, then z, then y order, and returns the first host
        // block. If none is left it throws.
        for (int x = cx * 16; x < cx * 16 + 16; x++) {
            for (int z = cz * 16; z < cz * 16 + 16; z++) {
                for (int y = bottom; y < bottom + LOW; y++) {
                    if (world.getBlockAt(x, y, z).getType() == host) {
                        return world.getBlockAt(x, y, z);
                    }
                }
            }
        }
        throw new AssertionError("no patch block");
    }

    /** Fires the break as the server does, and breaks the block unless a listener cancelled it. */
    private static BlockBreakEvent breakBlock(Block block) {
        // Each break replaces whatever the player held in the main hand with an iron pickaxe,
        // including a scanner from another test.
        player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(event);
        // Only an uncancelled break clears the block here. A cancelled one keeps its block unless
        // a listener changed it.
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
        return event;
    }

    /**
     * Fires an interact with the main-hand item and no clicked block or face. The caller reads
     * isCancelled from the returned event.
     */
    private static PlayerInteractEvent interact(Action action) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, player.getInventory().getItemInMainHand(),
                null, null);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private static String plain(String coloured) {
        // Removes & followed by 0-9, a-f, k-o or r. For example, "&6Gold &lOre" becomes "Gold
        // Ore".
        return coloured.replaceAll("&[0-9a-fk-or]", "");
    }

    private static String lastActionBar() {
        // The newest action-bar text, or an empty string when none has been sent.
        List<String> bars = player.standInActionBars();
        return bars.isEmpty() ? "" : bars.get(bars.size() - 1);
    }
}

/*
 * Drives the TNT features end to end as players use them: crafting gates, placing and breaking,
 * ignition, thrown napalm, fuse links, /cf configuration, PIN locks, pistons, fallout and blast
 * damage to machines. One server, core, world and pair of players are booted once in boot and
 * shared by every test, so placed TNT and cleared blocks from one test stay in the world for the
 * others. The private helpers act as a player by firing the same Bukkit events the server would
 * (place, interact, look, keypad, workbench). The tests then read the outcome back through
 * CoreFactoryCore, block types and the players' latest messages.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.Play;
import io.corefactory.api.PlacedTnt;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.paper.lock.LockKeypad;
import io.corefactory.paper.machine.MachineStore;
import io.papermc.paper.event.server.ServerResourcesReloadedEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 15-24: the TNT engine as players use it on the stand-in server. */
class TntJobsTest {

    /**
     * JUnit creates one directory for the whole class; the server is started in it, and job21
     * reads the saved placed-tnt.yml from there.
     */
    @TempDir
    static Path dir;
    private static Host host;
    private static CoreFactoryCore core;
    private static World world;
    /** An operator who has researched everything. */
    private static Player bomber;
    /** A plain player with no research. */
    private static Player novice;

    @BeforeAll
    static void boot() {
        host = server(dir);
        core = core();
        world = host.world();
        bomber = researcher(host, "Bomber");
        // Operator status lets the bomber run the /cf configuration commands that job20 shows the
        // novice is refused.
        bomber.setOp(true);
        novice = newcomer(host, "Novice");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void job15CraftingIsGatedByResearchAndRestoredAfterAReload() {
        NamespacedKey key = new NamespacedKey("corefactory", "tnt_nuke_davy_crockett");
        // The cast only holds because this recipe is registered as shapeless; getRecipe returning
        // null would fail here with a NullPointerException.
        ShapelessRecipe recipe = (ShapelessRecipe) Bukkit.getRecipe(key);
        ItemStack[] matrix = {item("nuclear_casing", 1), item("plutonium_pit", 1)};
        // Each RecipeChoice is a Predicate<ItemStack>, so anyMatch(choice) checks that at least
        // one matrix item satisfies every ingredient of the recipe.
        for (RecipeChoice choice : recipe.getChoiceList()) {
            assertTrue(List.of(matrix).stream().anyMatch(choice), "the workbench matrix fits the recipe");
        }
        assertEquals("nuke_davy_crockett", core.tntIdOf(recipe.getResult()).orElseThrow());

        // The workbench helper fires PrepareItemCraftEvent after filling in the result, so a null
        // result here means the listener cleared it for this player.
        CraftingInventory bench = workbench(novice, recipe, matrix);
        assertNull(bench.getResult(), "a result the novice has not researched is hidden");
        assertTrue(last(novice).contains("Nuclear Fission"), last(novice));
        // Hiding the result is not the only gate: the craft event itself must also be cancelled
        // for the unresearched player.
        CraftItemEvent craft = new CraftItemEvent(recipe, novice.getOpenInventory(), 0, ClickType.LEFT,
                InventoryAction.PICKUP_ALL);
        Bukkit.getPluginManager().callEvent(craft);
        assertTrue(craft.isCancelled());
        novice.closeInventory();
        assertEquals("nuke_davy_crockett", core.tntIdOf(workbench(bomber, recipe, matrix).getResult()).orElseThrow());
        // Closing the view keeps the next workbench call from opening on top of this one.
        bomber.closeInventory();

        // A data-pack reload drops plug-in recipes; the listener puts them back.
        Bukkit.removeRecipe(key);
        // Firing the reload event after removing the recipe stands in for a data-pack reload, and
        // the listener must register the recipe again.
        Bukkit.getPluginManager().callEvent(new ServerResourcesReloadedEvent(ServerResourcesReloadedEvent.Cause.COMMAND));
        assertNotNull(Bukkit.getRecipe(key));
    }

    @Test
    void job16PlacedTntIsRecordedAndBreaksBackIntoItsItem() {
        Block block = place(bomber, "standard_tnt", 10, 64, 10);
        PlacedTnt placed = core.placedAt(block.getLocation()).orElseThrow();
        assertEquals(bomber.getUniqueId(), placed.owner());
        // The display id is only checked for presence, not for any particular value.
        assertNotNull(placed.displayId(), "custom textures show the TNT with an item display");

        // This Play.place overload takes the component id and the target block directly instead of
        // going through the local place helper, so the cancellation can be checked.
        BlockPlaceEvent casing = Play.place(bomber, "nuclear_casing", world.getBlockAt(12, 64, 10));
        assertTrue(casing.isCancelled(), "a plain component is not a block");
        assertEquals("This item cannot be placed.", last(bomber));

        BlockBreakEvent broken = new BlockBreakEvent(block, bomber);
        Bukkit.getPluginManager().callEvent(broken);
        // isDropItems false means the vanilla TNT drop is suppressed; the item found below is
        // dropped by the plugin instead.
        assertFalse(broken.isDropItems(), "the vanilla TNT drop is replaced");
        assertTrue(core.placedAt(block.getLocation()).isEmpty());
        assertTrue(itemsNear(block.getLocation()).stream()
                .anyMatch(item -> "standard_tnt".equals(core.tntIdOf(item.getItemStack()).orElse(null))));
    }

    @Test
    void job17LitTntDetonatesThroughItsMechanicAndTheGateStopsTheUnresearched() {
        // Radius 6 around (20, 63, 20) lays stone from x and z 14 to 26.
        floor(20, 63, 20, 6);
        Block tnt = place(bomber, "standard_tnt", 20, 64, 20);
        interact(bomber, new ItemStack(Material.FLINT_AND_STEEL), tnt, false);
        assertEquals(Material.AIR, tnt.getType(), "lit TNT turns into primed TNT");
        assertTrue(core.placedAt(tnt.getLocation()).isEmpty());
        assertTrue(world.getEntities().stream().anyMatch(TNTPrimed.class::isInstance));
        // A hundred ticks covers the fuse and the blast.
        host.tick(100);
        // The centre and a block two away, (22, 63, 20), are cleared, while the floor corner (26,
        // 63, 26), about 8.5 blocks away horizontally, is expected to survive.
        assertEquals(Material.AIR, world.getBlockAt(20, 63, 20).getType(), "the blast cleared the floor under it");
        assertEquals(Material.AIR, world.getBlockAt(22, 63, 20).getType());
        assertEquals(Material.STONE, world.getBlockAt(26, 63, 26).getType(), "the corner is out of reach");

        Block nuke = place(bomber, "nuke_davy_crockett", 24, 64, 14);
        interact(novice, new ItemStack(Material.FLINT_AND_STEEL), nuke, false);
        assertEquals(Material.TNT, nuke.getType(), "the novice has not researched nuclear fission");
        assertTrue(last(novice).contains("Nuclear Fission"), last(novice));
        // The nuke is broken so it does not stay lit-able in the shared world for later tests.
        breakBlock(bomber, nuke);
    }

    @Test
    void job18ThrownNapalmBurnsWhereItLands() {
        floor(30, 63, 8, 6);
        ItemStack napalm = core.createTntItem("napalm_tnt", 1).orElseThrow();
        // Dropped three blocks above the floor laid at y 63, so the item has to fall before it
        // lands.
        Item thrown = world.dropItemNaturally(new Location(world, 30.5, 66, 8.5), napalm);
        // Dropping into the world does not tell the plugin a player threw it; this event does.
        Bukkit.getPluginManager().callEvent(new PlayerDropItemEvent(bomber, thrown));
        host.tick(40);
        assertFalse(thrown.isValid(), "the charge is used up where it lands");
        long fires = 0;
        // Scans the 12 by 12 square around the drop at y 64, one above the floor, and needs more
        // than 10 of those 144 cells on fire.
        for (int x = 25; x <= 36; x++) {
            for (int z = 3; z <= 14; z++) {
                if (world.getBlockAt(x, 64, z).getType() == Material.FIRE) {
                    fires++;
                }
            }
        }
        assertTrue(fires > 10, "fire spread over the floor: " + fires);
    }

    @Test
    void job19FuseLinkerLinksTntAndIgnitionRelaysAlongTheLinks() {
        // Radius 8 lays floor from x 4 to 20, under the spare at 6, the relay at 12 and the charge
        // at 18.
        floor(12, 63, 30, 8);
        Block relay = place(bomber, "fuse_linked_tnt", 12, 64, 30);
        Block charge = place(bomber, "standard_tnt", 18, 64, 30);
        Block spare = place(bomber, "standard_tnt", 6, 64, 30);
        ItemStack linker = item("fuse_linker", 1);
        // The first click selects the relay and the second links it to the clicked TNT; the same
        // two-click pattern links the relay to the spare.
        interact(bomber, linker, relay, false);
        assertEquals("Linked TNT selected. Right-click a second custom TNT to link them.", last(bomber));
        interact(bomber, linker, charge, false);
        assertTrue(bomber.standInMessages().contains("[CoreFactory] Fuse link created between two TNT blocks."));
        assertEquals("Achievement unlocked: Daisy Chain", last(bomber));
        interact(bomber, linker, relay, false);
        interact(bomber, linker, spare, false);
        assertEquals(2, placedAt(relay).links().size());

        // /cf unlink on the spare, then a shift-click, each clear that TNT's links on both ends.
        look(bomber, spare);
        host.run(bomber, "/cf unlink");
        assertEquals("All fuse links removed from this TNT.", last(bomber));
        assertEquals(List.of(charge.getLocation()), placedAt(relay).links());
        interact(bomber, linker, relay, false);
        interact(bomber, linker, spare, false);
        // The third click is made sneaking, which clears the spare's links instead of selecting
        // it.
        interact(bomber, linker, spare, true);
        assertEquals("All fuse links removed from this TNT.", last(bomber));
        assertEquals(1, placedAt(relay).links().size());

        // Only the relay is lit; the charge can go off only through the remaining link.
        interact(bomber, new ItemStack(Material.FLINT_AND_STEEL), relay, false);
        assertEquals(Material.TNT, relay.getType(), "the relay itself does not explode");
        // 120 ticks leaves time for the relay's fuse plus the linked charge's own fuse and blast.
        host.tick(120);
        assertTrue(core.placedAt(charge.getLocation()).isEmpty(), "the linked charge went off");
        assertEquals(Material.AIR, world.getBlockAt(18, 63, 30).getType());
        assertEquals(Material.TNT, spare.getType(), "the unlinked spare is untouched");
    }

    /** A marker lit while too deep in a chain to detonate stays placed, so it drops no charge back. */
    @Test
    void anchorRefusedByTheChainLimitDropsNoSecondCharge() {
        Block marker = place(bomber, "marker_tnt", 40, 64, 40);
        // Setting the depth one above the configured maximum makes the marker count as too deep in
        // a chain to detonate.
        placedAt(marker).setChainDepth(core.settings().maxChainDepth() + 1);
        interact(bomber, new ItemStack(Material.FLINT_AND_STEEL), marker, false);
        assertEquals(Material.TNT, marker.getType());
        // The marker stays placed, so nothing may have been dropped around it.
        assertTrue(itemsNear(marker.getLocation()).isEmpty());
    }

    @Test
    void job20LookedAtTntIsConfiguredByCommand() {
        Block tnt = place(bomber, "teleport_tnt", 36, 64, 20);
        look(bomber, tnt);
        // "north" becomes the unit vector (0, 0, -1), printed with two decimals.
        host.run(bomber, "/cf aim north");
        assertEquals("Direction set to 0.00, 0.00, -1.00.", last(bomber));
        host.run(bomber, "/cf target 5 70 -3");
        assertEquals("Teleport target set to 5, 70, -3.", last(bomber));
        PlacedTnt placed = placedAt(tnt);
        assertEquals(new Vector(0, 0, -1), placed.direction());
        assertEquals(new Location(world, 5, 70, -3), placed.target());

        // Counting messages first lets only the lines printed by /cf info be joined below.
        int before = bomber.standInMessages().size();
        host.run(bomber, "/cf info");
        String info = String.join("\n", bomber.standInMessages().subList(before, bomber.standInMessages().size()));
        assertTrue(info.contains("Teleport TNT") && info.contains("teleport") && info.contains("5, 70, -3"), info);
        // The header is expected as the first of the player's last eight messages.
        assertEquals("--- Teleport TNT ---", tail(bomber, 8).get(0));
        host.run(bomber, "/cf count");
        // The count covers every placed custom TNT in the shared world, including those left by
        // other tests, so it is compared with the core's own list rather than a fixed number.
        assertEquals("Placed custom TNT: " + core.placedTnts().size() + ".", last(bomber));
        look(novice, tnt);
        host.run(novice, "/cf aim");
        // The direction check below proves the refused command changed nothing.
        assertFalse(last(novice).startsWith("Direction set"), "aiming needs corefactory.configure");
        assertEquals(new Vector(0, 0, -1), placed.direction());
    }

    @Test
    void job21NuclearTntTakesAPinLockAndLocksOutWrongGuesses() throws IOException {
        floor(40, 63, 40, 2);
        Block nuke = place(bomber, "nuke_davy_crockett", 40, 64, 40);
        // An empty hand with a sneaking right-click opens the lock keypad on the nuclear TNT.
        bomber.getInventory().setItemInMainHand(null);
        interact(bomber, null, nuke, true);
        // The PIN is entered twice; the first entry only asks for confirmation.
        keypad(bomber, "1234");
        assertEquals("Enter the same 4 digits again to confirm.", last(bomber));
        keypad(bomber, "1234");
        assertEquals("Nuclear TNT locked. It will not detonate until it is unlocked.", last(bomber));
        assertTrue(placedAt(nuke).lock().locked());
        String saved = Files.readString(data(host, "placed-tnt.yml"));
        // (?s) lets the dot match newlines and \b needs a word boundary before "lock:", so the
        // file only has to contain a lock key somewhere.
        assertTrue(saved.contains("nuke_davy_crockett") && saved.matches("(?s).*\\block:.*"),
                "the lock is saved with the placed TNT");

        BlockBreakEvent broken = new BlockBreakEvent(nuke, bomber);
        Bukkit.getPluginManager().callEvent(broken);
        assertTrue(broken.isCancelled());
        assertEquals("This nuclear TNT is locked.", last(bomber));

        // Lighting it asks for the PIN instead; a wrong one counts, the right one unlocks.
        interact(bomber, new ItemStack(Material.FLINT_AND_STEEL), nuke, false);
        assertEquals(Material.TNT, nuke.getType());
        keypad(bomber, "9999");
        // One wrong guess leaves two, so three wrong guesses reach the lockout.
        assertEquals("Wrong PIN. 2 attempts left before a lockout.", last(bomber));
        keypad(bomber, "1234");
        assertEquals("Nuclear TNT unlocked.", last(bomber));
        assertFalse(placedAt(nuke).lock().locked());

        // Re-locked by its owner, then three wrong guesses by another player lock everyone out.
        bomber.closeInventory();
        interact(bomber, null, nuke, true);
        keypad(bomber, "4321");
        keypad(bomber, "4321");
        assertTrue(placedAt(nuke).lock().locked());
        // Each non-sneaking, empty-handed click by the novice reopens the keypad for one wrong
        // guess; the third causes the lockout.
        for (int i = 0; i < 3; i++) {
            interact(novice, null, nuke, false);
            keypad(novice, "0000");
        }
        assertTrue(last(novice).startsWith("Too many wrong PINs."), last(novice));
        // The lockout applies to the owner too, and the TNT stays locked.
        interact(bomber, new ItemStack(Material.FLINT_AND_STEEL), nuke, false);
        assertTrue(last(bomber).startsWith("Too many wrong PINs."), last(bomber));
        assertTrue(placedAt(nuke).lock().locked());
    }

    @Test
    void job22PistonsCannotMovePlacedTnt() {
        Block tnt = place(bomber, "standard_tnt", 44, 64, 30);
        // The piston sits one block west of the TNT, pushing it east or pulling it west.
        Block piston = world.getBlockAt(43, 64, 30);
        BlockPistonExtendEvent push = new BlockPistonExtendEvent(piston, List.of(tnt), BlockFace.EAST);
        Bukkit.getPluginManager().callEvent(push);
        assertTrue(push.isCancelled());
        BlockPistonRetractEvent pull = new BlockPistonRetractEvent(piston, List.of(tnt), BlockFace.WEST);
        Bukkit.getPluginManager().callEvent(pull);
        assertTrue(pull.isCancelled());
        // A piston moving an ordinary block above the TNT must not be cancelled, so only placed
        // TNT is protected.
        BlockPistonExtendEvent plain = new BlockPistonExtendEvent(piston, List.of(world.getBlockAt(44, 65, 30)),
                BlockFace.EAST);
        Bukkit.getPluginManager().callEvent(plain);
        assertFalse(plain.isCancelled());
    }

    @Test
    void job23NuclearFalloutIrradiatesAndTheSuitAndGeigerCounterAnswer() {
        floor(-20, 63, -20, 3);
        Player bare = host.join("Bare");
        Player suited = host.join("Suited");
        // Both players stand 22.5 blocks from the blast, one south and one east, so their doses
        // differ only by the suit.
        bare.teleport(new Location(world, -20.5, 64, 2.5));
        suited.teleport(new Location(world, 2.5, 64, -20.5));
        suited.getInventory().setItem(EquipmentSlot.HEAD, item("radioactive_helmet", 1));
        suited.getInventory().setItem(EquipmentSlot.CHEST, item("radioactive_chestplate", 1));
        suited.getInventory().setItem(EquipmentSlot.LEGS, item("radioactive_leggings", 1));
        suited.getInventory().setItem(EquipmentSlot.FEET, item("radioactive_boots", 1));
        bare.getInventory().setItemInMainHand(item("geiger_counter", 1));

        Block nuke = place(bomber, "nuke_davy_crockett", -20, 64, -20);
        interact(bomber, new ItemStack(Material.FLINT_AND_STEEL), nuke, false);
        // The bomber is moved away so only the two test players are measured near the blast.
        bomber.teleport(new Location(world, 40.5, 64, 40.5));
        // 260 ticks covers the fuse, the blast and enough fallout time to build up a dose.
        host.tick(260);
        assertEquals(1, core.radiation().fallout().zones().size());
        double bareDose = core.radiation().fallout().doseOf(bare.getUniqueId());
        double suitedDose = core.radiation().fallout().doseOf(suited.getUniqueId());
        assertTrue(bareDose > 0 && suitedDose < bareDose, bareDose + " / " + suitedDose);
        assertFalse(bare.standInActionBars().isEmpty(), "the held Geiger counter reads out");
        assertTrue(suited.standInActionBars().isEmpty());
    }

    @Test
    void job24BlastsDestroyDevicesAndDropThem() {
        floor(30, 63, 44, 3);
        // Reads the plugin's machine store from its machines field so the test can look machines
        // up by location.
        MachineStore machines = field(host.plugin(), "machines");
        Block crusher = world.getBlockAt(30, 64, 44);
        assertFalse(Play.place(bomber, "crusher", crusher).isCancelled());
        assertTrue(machines.at(crusher.getLocation()).isPresent());

        // The TNT is two blocks east of the crusher, within reach of the blast.
        Block tnt = place(bomber, "standard_tnt", 32, 64, 44);
        interact(bomber, new ItemStack(Material.FLINT_AND_STEEL), tnt, false);
        host.tick(100);
        assertTrue(machines.at(crusher.getLocation()).isEmpty(), "the blast broke the crusher");
        // The dropped crusher is recognised as the component item, not as plain vanilla loot.
        assertTrue(itemsNear(crusher.getLocation()).stream()
                .anyMatch(item -> "crusher".equals(core.items().componentId(item.getItemStack()).orElse(null))));
    }

    // ----- acting as a player --------------------------------------------------------------

    private static PlacedTnt placedAt(Block block) {
        // orElseThrow fails the calling test if no placed TNT is recorded at the block.
        return core.placedAt(block.getLocation()).orElseThrow();
    }

    /** Puts the TNT item down on a stone block, as the server does for a player. */
    private static Block place(Player player, String id, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        // The placement must go through; a cancelled event fails the test here.
        assertFalse(Play.place(player, core.createTntItem(id, 1).orElseThrow(), block).isCancelled());
        return block;
    }

    private static void breakBlock(Player player, Block block) {
        Bukkit.getPluginManager().callEvent(new BlockBreakEvent(block, player));
        // Firing the break event does not remove the block, so it is set to air here as the server
        // would.
        block.setType(Material.AIR);
    }

    private static void interact(Player player, ItemStack held, Block block, boolean sneaking) {
        player.setSneaking(sneaking);
        use(player, held, block, BlockFace.UP);
        // Sneaking is reset so the next interaction starts from a standing player.
        player.setSneaking(false);
    }

    /** Stands the player three blocks south of the block, looking at its centre. */
    private static void look(Player player, Block block) {
        // The player stands 3.5 blocks south of the block's corner, which puts them three blocks
        // south of its centre on the same x.
        Location eye = new Location(world, block.getX() + 0.5, block.getY(), block.getZ() + 3.5);
        player.teleport(eye);
        // The vector runs from the eye to the block centre; its y part is negative when the centre
        // is below the eye.
        Vector to = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(player.getEyeLocation().toVector());
        // A downward vector gives a positive pitch, which in Minecraft means looking down.
        float pitch = (float) Math.toDegrees(-Math.asin(to.getY() / to.length()));
        // Yaw 180 faces north, towards negative z, where the block lies.
        player.teleport(new Location(world, eye.getX(), eye.getY(), eye.getZ(), 180f, pitch));
    }

    /** Presses the digits, then OK, on the keypad the player has open. */
    private static void keypad(Player player, String pin) {
        InventoryView view = player.getOpenInventory();
        assertTrue(view.getTopInventory().getHolder() instanceof LockKeypad, "a keypad is open");
        // Indexed by digit value: '0' presses slot 26, '1' slot 5 and so on up to '9' at slot 25.
        int[] slots = {26, 5, 6, 7, 14, 15, 16, 23, 24, 25};
        for (char digit : pin.toCharArray()) {
            // The PIN must hold only the digits 0 to 9; any other character indexes outside the
            // table.
            click(view, slots[digit - '0']);
        }
        // Slot 22 is the OK button pressed after the digits.
        click(view, 22);
    }

    private static void click(InventoryView view, int slot) {
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(view, slot, ClickType.LEFT, InventoryAction.PICKUP_ALL));
    }

    /** Opens a workbench holding the matrix with the recipe's result, as the server does before PrepareItemCraftEvent. */
    private static CraftingInventory workbench(Player player, ShapelessRecipe recipe, ItemStack[] matrix) {
        // Slot 0 is the result slot, so the matrix fills slots 1 onwards.
        CraftingInventory bench = new CraftingInventory(null, 9);
        for (int i = 0; i < matrix.length; i++) {
            bench.setItem(i + 1, matrix[i]);
        }
        // The result is put in before the event so the listener has something to clear or keep; a
        // clone keeps the recipe's own result untouched.
        bench.setResult(recipe.getResult().clone());
        bench.standInSetRecipe(recipe);
        InventoryView view = player.openInventory(bench);
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(bench, view, false));
        return bench;
    }

    private static void floor(int cx, int y, int cz, int r) {
        // Lays a square of stone with side 2r + 1 centred on (cx, cz); r = 6 gives 13 by 13.
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                world.getBlockAt(x, y, z).setType(Material.STONE);
            }
        }
    }

    /** Items over or under the spot, as they fall wherever the blast left no floor. */
    private static List<Item> itemsNear(Location at) {
        // Searches 3 blocks out sideways and 64 up and down.
        return world.getNearbyEntities(at, 3, 64, 3).stream()
                .filter(Item.class::isInstance).map(Item.class::cast).toList();
    }
}

/*
 * Drives the plug-in's admin and platform features end to end on one server that is booted once
 * for the whole class. Commands run as an operator, as a player without op or as the console. The
 * tests then check chat lines, inventories, open screens, registered recipes, entities and chunk
 * tickets. Every test shares the host, core, world and the two players created in boot. Time moves
 * only through host.tick, so scheduled and repeating work runs only where a test ticks. The
 * helpers at the end turn items into plain names, find slots and holograms, and build a small pack
 * zip.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.Play;
import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.CoreFactoryApi;
import io.corefactory.api.CoreFactoryProvider;
import io.corefactory.api.DetonationContext;
import io.corefactory.api.Mechanic;
import io.corefactory.api.PackVersion;
import io.corefactory.api.event.TntDetonateEvent;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.paper.CoreFactoryPlugin;
import io.corefactory.paper.achievement.Achievement;
import io.corefactory.paper.achievement.AchievementTracker;
import io.corefactory.paper.gui.CatalogGui;
import io.corefactory.paper.gui.RecipeGui;
import io.corefactory.paper.hologram.Hologram;
import io.corefactory.paper.hologram.HologramService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Platform and admin jobs 2, 3, 6 and 8 to 14 of the job list, on one stand-in server with the plug-in. */
class PlatformJobsTest {

    /**
     * Because the field is static, JUnit makes one directory for the whole class and hands it to
     * server() in boot.
     */
    @TempDir
    static Path dir;
    private static Host host;
    private static CoreFactoryPlugin plugin;
    private static CoreFactoryCore core;
    private static World world;
    private static Player admin;
    private static Player guest;

    /**
     * Runs once before any test. Admin is made operator so that operator-only commands succeed,
     * while guest keeps no op and is used to check refusals.
     */
    @BeforeAll
    static void boot() {
        host = server(dir);
        // The cast expects the host's plug-in to be CoreFactory. Its core is the instance that the
        // API test expects CoreFactoryProvider to return.
        plugin = (CoreFactoryPlugin) host.plugin();
        core = plugin.core();
        world = host.world();
        admin = researcher(host, "Admin");
        admin.setOp(true);
        guest = newcomer(host, "Guest");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    // Job 2: /cf reload re-reads config.yml and tnts.yml, the recipes and the achievements.
    @Test
    void reloadReadsEditedFiles() throws IOException {
        Path tnts = data(host, "tnts.yml");
        Path config = data(host, "config.yml");
        String tntsBefore = Files.readString(tnts);
        String configBefore = Files.readString(config);
        // The definition count is taken first so the reload reply can be checked against before +
        // 1.
        int before = core.definitions().size();
        try {
            // The appended entry is indented two spaces, so it only parses as a new TNT if the
            // file ends inside the map of TNT types. Its shapeless TNT-plus-dirt recipe is what
            // should register the key tnt_dud_tnt.
            Files.writeString(tnts, tntsBefore + "  dud_tnt: {name: \"&7Dud\", mechanic: standard, radius: 1.0,"
                    + " recipe: {type: shapeless, ingredients: [TNT, DIRT]}}\n");
            // Changing the give message from Gave to Handed lets the later /cf give reply prove
            // that config.yml was read again, not only tnts.yml.
            Files.writeString(config, configBefore.replace("given: '&7Gave", "given: '&7Handed"));
            // The guest tries first and gets a syntax error rather than a permission message, and
            // dud_tnt must still be unknown afterwards.
            host.run(guest, "/cf reload");
            assertTrue(last(guest).startsWith("Incorrect argument for command"), last(guest));
            assertTrue(core.definition("dud_tnt").isEmpty());

            host.run(admin, "/cf reload");
            // With the one added entry, the reply must count before + 1 TNT types.
            assertTrue(last(admin).startsWith("Configuration reloaded: " + (before + 1) + " TNT types"), last(admin));
            assertNotNull(Bukkit.getRecipe(new NamespacedKey("corefactory", "tnt_dud_tnt")));
            assertTrue(achievementIds().contains("craft_dud_tnt"));
            host.run(admin, "/cf give dud_tnt");
            assertEquals("Handed 1x Dud to Admin.", last(admin));
        } finally {
            // Both files are restored and reloaded even when an assertion failed, so the tests
            // that follow see the original set; after that, the dud TNT and its craft achievement
            // must be gone.
            Files.writeString(tnts, tntsBefore);
            Files.writeString(config, configBefore);
            host.run(admin, "/cf reload");
        }
        assertTrue(core.definition("dud_tnt").isEmpty());
        assertFalse(achievementIds().contains("craft_dud_tnt"));
    }

    // A TNT whose id no recipe key can hold loses only its recipe; the other TNT's recipe still registers.
    @Test
    void reloadSkipsTheRecipeOfAnIdNoKeyCanHold() {
        Map<String, Object> recipe = Map.of("type", "shapeless", "ingredients", List.of("TNT", "DIRT"));
        try {
            // The id "Dud TNT" holds a space and capitals, which a NamespacedKey key does not
            // allow. The expected count of 2 shows that the TNT itself still loads and only its
            // recipe is dropped, while dud_tnt's recipe registers.
            assertEquals(2, core.reload(Map.of(), Map.of("tnts", Map.of("Dud TNT", Map.of("recipe", recipe),
                    "dud_tnt", Map.of("recipe", recipe))), Map.of()));
            assertNotNull(Bukkit.getRecipe(new NamespacedKey("corefactory", "tnt_dud_tnt")));
        } finally {
            // The direct reload fed only these two entries, so /cf reload brings back the
            // definitions from the data files.
            host.run(admin, "/cf reload");
        }
    }

    // Job 3: onLoad installed the bundled pack; /cf pack reports it and /cf pack update replaces an older one.
    @Test
    void resourcePackIsInstalledAndUpdated() throws IOException {
        Path installed = data(host, "pack/pack.zip");
        byte[] bundled;
        try (InputStream in = plugin.getResource("resource-pack/CoreFactory-ResourcePack.zip")) {
            bundled = in.readAllBytes();
        }
        // The pack installed at load must be byte-for-byte the zip bundled in the plug-in jar.
        assertArrayEquals(bundled, Files.readAllBytes(installed));
        host.run(admin, "/cf pack");
        assertEquals(List.of("Resource pack: 1.0.0 (build 1) bundled, 1.0.0 (build 1) installed", "Up to date."),
                tail(admin, 2));

        // The installed pack is overwritten with a zip holding only a version entry reading 0.9.0
        // build 4, so the installed pack is now older than the bundled 1.0.0 build 1.
        Files.write(installed, zip(PackVersion.properties("0.9.0", 4, 69)));
        host.run(admin, "/cf pack");
        assertEquals("Outdated. It is replaced on the next start, or run /cf pack update.", last(admin));
        host.run(admin, "/cf pack update");
        // The update reply reports the old installed version first and then the change; the file
        // must again match the bundled bytes.
        assertEquals(List.of("Resource pack: 1.0.0 (build 1) bundled, 0.9.0 (build 4) installed",
                "Resource pack updated from 0.9.0 (build 4) to 1.0.0 (build 1)."), tail(admin, 2));
        assertArrayEquals(bundled, Files.readAllBytes(installed));
    }

    // Job 6: another plug-in reaches the engine through CoreFactoryProvider: items, a mechanic of its own,
    // a detonation it can veto, block changes and a later task.
    @Test
    void publicApiForOtherPlugins() {
        CoreFactoryApi api = CoreFactoryProvider.get();
        // The provider must hand out the very same engine object, not a wrapper.
        assertSame(core, api);
        ItemStack item = api.createTntItem("marker_tnt", 3).orElseThrow();
        assertEquals(3, item.getAmount());
        assertEquals("marker_tnt", api.tntIdOf(item).orElseThrow());
        // A plain TNT stack has no id, so a CoreFactory TNT is recognised by its item data, not by
        // its material.
        assertTrue(api.tntIdOf(new ItemStack(Material.TNT)).isEmpty());

        // The final callback of the custom mechanic appends the TNT id here, so the test can see
        // when the delayed task ran.
        List<String> done = new ArrayList<>();
        api.registerMechanic(new Mechanic() {
            @Override
            public String id() {
                return "marker";
            }

            @Override
            public String summary() {
                return "Leaves a gold block above the blast.";
            }

            @Override
            public void detonate(DetonationContext ctx) {
                BlockChangeSet changes = new BlockChangeSet();
                Location at = ctx.origin();
                // The mechanic only places one gold block one above the origin, through a change
                // set.
                changes.set(at.getBlockX(), at.getBlockY() + 1, at.getBlockZ(), Material.GOLD_BLOCK.createBlockData());
                // Once the changes are applied, a task is scheduled 5 ticks later.
                ctx.api().submitBlockChanges(ctx.world(), changes,
                        () -> ctx.api().scheduleLater(5, () -> done.add(ctx.tnt().id())));
            }
        });
        assertEquals("Leaves a gold block above the blast.", api.mechanic("marker").orElseThrow().summary());
        // A one-element array lets the listener read a flag the test flips after registration.
        boolean[] veto = {true};
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onDetonate(TntDetonateEvent event) {
                event.setCancelled(veto[0]);
            }
        }, plugin);

        // The origin sits at the block centre. getBlockY() of 70.5 is 70, so the gold block goes
        // to (20, 71, 20), which is the block checked as above.
        Location origin = new Location(world, 20.5, 70.5, 20.5);
        Block above = world.getBlockAt(20, 71, 20);
        api.detonate("marker_tnt", origin, null, new Vector(0, 1, 0), 0);
        host.tick(20);
        // Even after 20 ticks the vetoed detonation has left the block as air.
        assertEquals(Material.AIR, above.getType(), "a cancelled detonation does nothing");
        veto[0] = false;
        api.detonate("marker_tnt", origin, null, new Vector(0, 1, 0), 0);
        host.tick(3);
        assertEquals(Material.GOLD_BLOCK, above.getType());
        // At tick 3 the gold is placed but the task is 5 ticks later, so nothing is recorded yet.
        // By tick 13 it has run and recorded marker_tnt.
        assertEquals(List.of(), done);
        host.tick(10);
        assertEquals(List.of("marker_tnt"), done);
    }

    // Job 8: /cf (bare) and /cf help print the usage; /cf list prints every TNT, component and ore id.
    @Test
    void helpAndList() {
        int before = guest.standInMessages().size();
        host.run(guest, "/cf");
        // The number of lines printed by the bare /cf becomes the expected length of /cf help's
        // output.
        int usage = guest.standInMessages().size() - before;
        assertEquals("CoreFactory commands:", guest.standInMessages().get(before));
        host.run(guest, "/cf help");
        // The help lines are the messages after the usage block, so both commands must print the
        // same number of lines.
        List<String> help = guest.standInMessages().subList(before + usage, guest.standInMessages().size());
        assertEquals(usage, help.size());
        assertTrue(help.contains("/cf give <id> [player] [amount] - give a TNT, component or ore block"), help.toString());
        assertTrue(help.contains("/cf count | /cf reload"));

        host.run(host.console(), "/cf list");
        List<String> told = host.console().standInMessages();
        // /cf list prints its three lines last: TNT, Components and Ore blocks.
        List<String> list = told.subList(told.size() - 3, told.size());
        assertTrue(list.get(0).startsWith("TNT: standard_tnt, chain_reaction_tnt,"), list.get(0));
        // Splitting on ", " leaves the "TNT: " prefix on the first id, so the piece count equals
        // the number of definitions.
        assertEquals(core.definitions().size(), list.get(0).split(", ").length);
        assertTrue(list.get(1).startsWith("Components: ") && list.get(1).contains("fuse_linker"), list.get(1));
        assertTrue(list.get(2).startsWith("Ore blocks: uraninite_ore,") && list.get(2).contains("crude_petroleum_deposit"));
    }

    // Job 9: /cf give hands out TNT, components and ore blocks (1..64), suggests ids, and is for operators.
    @Test
    void giveItems() {
        // Tab completion narrows the ids for an operator; the same prefix gives nothing for the
        // guest at the end.
        assertEquals(List.of("standard_tnt"), host.commands().standInSuggest(admin, "cf give standard_t"));
        host.run(admin, "/cf give standard_tnt Guest 100");
        // Asking for 100 gives 64. told keeps the "[CoreFactory] " prefix, which last leaves off.
        assertEquals("[CoreFactory] Gave 64x Standard TNT to Guest.", told(admin).getLast());
        // An amount of 0 still gives one Geiger counter, as the check below expects, so amounts
        // are held to 1..64.
        host.run(host.console(), "/cf give geiger_counter Guest 0");
        host.run(host.console(), "/cf give uraninite_ore Guest 5");
        List<ItemStack> held = items(guest);
        assertTrue(held.stream().anyMatch(i -> core.tntIdOf(i).equals(Optional.of("standard_tnt"))
                && i.getAmount() == 64));
        assertTrue(held.stream().anyMatch(i -> core.items().componentId(i).equals(Optional.of("geiger_counter"))
                && i.getAmount() == 1));
        // The ore block is found by its display name and the amount of 5, since it is neither a
        // TNT nor a component.
        assertTrue(held.stream().anyMatch(i -> i.getAmount() == 5 && name(i).contains("Uraninite")), names(held).toString());

        // A misspelt id gets an error plus the closest known id.
        host.run(admin, "/cf give standrd_tnt");
        assertEquals(List.of("Unknown TNT or component: standrd_tnt",
                "Did you mean standard_tnt? Press Tab after /cf give to see every id."), tail(admin, 2));
        host.run(admin, "/cf give standard_tnt Nobody");
        assertEquals("No online player named Nobody.", last(admin));
        // A give by the guest must leave its item count unchanged.
        int before = items(guest).size();
        host.run(guest, "/cf give standard_tnt");
        assertEquals(before, items(guest).size());
        assertTrue(host.commands().standInSuggest(guest, "cf give standard_t").isEmpty());
    }

    // Job 10: /cf gui opens the catalogue; a left click gives one to an operator, a right click opens the recipe.
    @Test
    void catalogueGivesAndShowsRecipes() {
        host.run(admin, "/cf gui");
        Inventory top = admin.getOpenInventory().getTopInventory();
        assertInstanceOf(CatalogGui.class, top.getHolder());
        // Standard TNT is only looked up after clicking the Other TNT entry, whose click is
        // expected to bring it into view.
        click(admin, slotOf(top, "Other TNT"), ClickType.LEFT);
        int slot = slotOf(top, "Standard TNT");
        click(admin, slot, ClickType.LEFT);
        assertTrue(items(admin).stream().anyMatch(i -> core.tntIdOf(i).equals(Optional.of("standard_tnt"))));

        // A right click on the same slot replaces the catalogue with a recipe screen that shows
        // the result in slot 25; slot 40 leads back.
        click(admin, slot, ClickType.RIGHT);
        Inventory recipe = admin.getOpenInventory().getTopInventory();
        assertInstanceOf(RecipeGui.class, recipe.getHolder());
        assertEquals("Standard TNT", name(recipe.getItem(25)));
        click(admin, 40, ClickType.LEFT);
        assertInstanceOf(CatalogGui.class, admin.getOpenInventory().getTopInventory().getHolder(), "back to the catalogue");

        // Without the give permission a left click only explains itself.
        host.run(guest, "/cf gui");
        int before = items(guest).size();
        // The guest left-clicks an entry on its own catalogue; it gets nothing and a message
        // instead.
        click(guest, slotOf(guest.getOpenInventory().getTopInventory(), "Davy Crockett"), ClickType.LEFT);
        assertEquals(before, items(guest).size());
        assertTrue(last(guest).startsWith("Only administrators can take items from the catalogue."), last(guest));
    }

    // Job 11: /cf recipe shows a crafting recipe, or the machine process that makes an item; ingredients link on.
    @Test
    void recipeScreens() {
        assertTrue(host.commands().standInSuggest(guest, "cf recipe chain_").contains("chain_reaction_tnt"));
        host.run(guest, "/cf recipe chain_reaction_tnt");
        Inventory shown = guest.getOpenInventory().getTopInventory();
        assertInstanceOf(RecipeGui.class, shown.getHolder());
        assertEquals("Chain Reaction TNT", name(shown.getItem(25)));
        // Slot 4 describes the kind of recipe, and slots 11 to 13 hold the first grid row.
        assertEquals("Shapeless: any arrangement", name(shown.getItem(4)));
        // Clicking slot 11 plus the index of Standard TNT hits that ingredient; at index 1 this is
        // slot 12, which must open the standard TNT recipe.
        List<String> grid = names(Arrays.stream(new int[] {11, 12, 13}).mapToObj(shown::getItem).toList());
        assertTrue(grid.contains("Standard TNT"), grid.toString());

        // The standard TNT ingredient has a recipe of its own, which opens on a click.
        click(guest, 11 + grid.indexOf("Standard TNT"), ClickType.LEFT);
        assertEquals("Standard TNT", name(guest.getOpenInventory().getTopInventory().getItem(25)));

        host.run(guest, "/cf recipe yellowcake");
        // Yellowcake has no crafting recipe, so slot 4 names the machine that makes it.
        assertTrue(name(guest.getOpenInventory().getTopInventory().getItem(4)).startsWith("Made in: "),
                name(guest.getOpenInventory().getTopInventory().getItem(4)));
        host.run(guest, "/cf recipe nothing_here");
        // An unknown id prints two lines, with the error first.
        assertEquals("Unknown TNT or component: nothing_here", tail(guest, 2).get(0));
    }

    // Job 12: /cf book gives the guide books, to oneself or to another player.
    @Test
    void guideBook() {
        host.run(guest, "/cf book");
        assertEquals("Gave the CoreFactory guide to Guest.", last(guest));
        List<ItemStack> books = items(guest).stream().filter(i -> i.getType() == Material.WRITTEN_BOOK).toList();
        assertFalse(books.isEmpty());
        BookMeta meta = (BookMeta) books.get(0).getItemMeta();
        assertEquals("CoreFactory Guide", meta.getTitle());
        // All pages are joined as plain text so words can be searched across page breaks.
        String pages = meta.pages().stream().map(PlatformJobsTest::plain).reduce("", String::concat);
        assertTrue(pages.contains("Fuse linker") && pages.contains("Science"), pages.substring(0, 200));

        // The console names a player, and the book goes to Admin.
        host.run(host.console(), "/cf book Admin");
        assertTrue(items(admin).stream().anyMatch(i -> i.getType() == Material.WRITTEN_BOOK));
    }

    // Job 13: /cf holograms hides and shows device holograms; a chunk load respawns them, still hidden.
    @Test
    void deviceHolograms() {
        // Chunk (6, 6) covers blocks 96 to 111 on x and z, so the accumulator at (100, 100) lies
        // in it.
        world.getChunkAt(6, 6).load();
        use(admin, "accumulator_1", stone(world, 100, 63, 100), BlockFace.UP);
        TextDisplay display = hologramNear(100, 100);
        assertNotNull(display, "an accumulator shows a hologram");
        assertTrue(display.isVisibleByDefault());

        // The guest is refused with a syntax error, and the display stays visible.
        host.run(guest, "/cf holograms off");
        assertTrue(last(guest).startsWith("Incorrect argument for command"), last(guest));
        assertTrue(display.isVisibleByDefault());
        host.run(admin, "/cf holograms off");
        assertEquals("Device holograms are now off", last(admin));
        assertFalse(display.isVisibleByDefault());
        host.run(admin, "/cf holograms");
        assertEquals("Device holograms are off", last(admin));

        // The display is not saved with its chunk; within a second of the chunk's next load it is back, still hidden.
        // (The chunk keeper's ticket is let go first, as with chunks.keep-loaded off.)
        world.removePluginChunkTicket(6, 6, plugin);
        assertTrue(world.getChunkAt(6, 6).unload());
        // After the unload the old display is no longer valid, so hologramNear can only find a new
        // one.
        assertFalse(display.isValid());
        world.getChunkAt(6, 6).load();
        host.tick(20);
        TextDisplay again = hologramNear(100, 100);
        assertNotNull(again);
        // The respawned display keeps the off setting, and turning holograms on shows it again.
        assertFalse(again.isVisibleByDefault());
        host.run(admin, "/cf holograms on");
        assertTrue(again.isVisibleByDefault());
    }

    // Text set back while a hologram's chunk is unloaded is the text its display shows when the chunk loads.
    @Test
    void hologramShowsTheLastTextSetWhileItsChunkWasUnloaded() {
        // Chunk (7, 7) covers blocks 112 to 127, which holds the hologram at (115.5, 115.5).
        world.getChunkAt(7, 7).load();
        HologramService holograms = field(plugin, "holograms");
        Hologram hologram = holograms.create(new Location(world, 115.5, 64, 115.5), List.of("Idle")).orElseThrow();
        assertTrue(world.getChunkAt(7, 7).unload());
        // Both texts are set while the chunk is unloaded; the display spawned on load must show
        // the last one, Idle.
        hologram.setLines(List.of("Working"));
        hologram.setLines(List.of("Idle"));
        world.getChunkAt(7, 7).load();
        assertEquals("Idle", plain(hologramNear(115, 115).text()));
        // The hologram is removed so it does not linger for later tests.
        holograms.remove(hologram);
    }

    // Job 14: every 100 ticks the chunks holding devices get a plug-in ticket, and lose it when the device goes.
    @Test
    void deviceChunksStayLoaded() {
        // Chunk (12, 12) covers blocks 192 to 207, so the crusher at (200, 200) lies in it.
        world.getChunkAt(12, 12).load();
        Block crusher = world.getBlockAt(200, 64, 200);
        assertFalse(place(admin, "crusher", crusher).isCancelled(), last(admin));
        // Ticketing runs every 100 ticks, so a full period passes before the ticket is checked.
        host.tick(100);
        assertTrue(world.getPluginChunkTickets(12, 12).contains(plugin));
        // unload returns false while the plug-in ticket holds the chunk.
        assertFalse(world.getChunkAt(12, 12).unload(), "the ticket holds the chunk");

        BlockBreakEvent broken = new BlockBreakEvent(crusher, admin);
        // A break event is fired by hand, so the crusher is removed through the plug-in's own
        // handler.
        Bukkit.getPluginManager().callEvent(broken);
        assertFalse(broken.isCancelled());
        host.tick(100);
        // After the next 100-tick pass the chunk has no tickets left and unloads.
        assertTrue(world.getPluginChunkTickets(12, 12).isEmpty());
        assertTrue(world.getChunkAt(12, 12).unload());
    }

    // ---- helpers ----

    private static List<String> achievementIds() {
        // Reads the plug-in's achievements member and lists the ids in its catalogue, so reload
        // effects can be checked.
        return ((AchievementTracker) field(plugin, "achievements")).catalog().all().stream().map(Achievement::id).toList();
    }

    private static List<ItemStack> items(Player player) {
        // Empty slots come back as null or air and are dropped, so the list holds only real
        // stacks.
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(i -> i.getType() != Material.AIR).toList();
    }

    private static String plain(Component component) {
        // A null component becomes "", which is what name() returns for unnamed items.
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String name(ItemStack item) {
        // Items without meta or without a display name give "", so they never match a searched
        // name.
        return item == null || item.getItemMeta() == null ? "" : plain(item.getItemMeta().displayName());
    }

    private static List<String> names(List<ItemStack> stacks) {
        return stacks.stream().map(PlatformJobsTest::name).toList();
    }

    private static int slotOf(Inventory inventory, String name) {
        // Scans the slots in order and returns the first whose display name matches exactly. If
        // none matches, it fails and lists every name shown.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (name.equals(name(inventory.getItem(slot)))) {
                return slot;
            }
        }
        throw new AssertionError(name + " is not shown: " + names(Arrays.asList(inventory.getContents())));
    }

    private static void click(Player player, int slot, ClickType type) {
        // A right click is sent as PICKUP_HALF and every other click as PICKUP_ALL.
        Play.click(player, slot, type,
                type == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL);
    }

    private static byte[] zip(String properties) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // The zip holds only the version entry, which is enough for the pack command to read a
            // version from it.
            out.putNextEntry(new ZipEntry(PackVersion.ENTRY));
            out.write(properties.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static TextDisplay hologramNear(int x, int z) {
        for (Entity entity : world.getEntities()) {
            // Matches a valid text display at the centre of block (x, z) within 0.01, so 100
            // matches 100.5 on both axes. Height is ignored, and the first match wins; with no
            // match it returns null.
            if (entity instanceof TextDisplay display && entity.isValid()
                    && Math.abs(entity.getLocation().getX() - x - 0.5) < 0.01
                    && Math.abs(entity.getLocation().getZ() - z - 0.5) < 0.01) {
                return display;
            }
        }
        return null;
    }
}

/*
 * Boots the plug-in through Host in a temporary folder and checks what it writes to disk, what it
 * logs and what its core reports at start, across a restart, and with region and claim plug-ins
 * present. A handler on the "CoreFactory" logger collects every record from listen to unlisten, so
 * messages(level) can read whatever the boots in a test logged. A test clears that list when only
 * later records should count. Tests that boot twice use the same folder and stop the first Host
 * before starting the second, so the second start reads what the first one saved.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.api.CoreFactoryProvider;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.paper.CoreFactoryPlugin;
import io.corefactory.paper.achievement.AchievementDatapack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Platform jobs 1, 4, 5 and 7 of the job list, and a restart: each starts its own stand-in server, some twice. */
class PlatformStartJobsTest {

    /**
     * JUnit fills this instance field with a new empty folder for each test, so no server folder,
     * database or log state carries over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Logger.getLogger returns the one logger registered under this name, so the handler attached
     * to it sees the records that the assertions below read.
     */
    private final Logger log = Logger.getLogger("CoreFactory");
    /**
     * Grows across every boot in a test until a test clears it; messages(level) filters it in
     * arrival order.
     */
    private final List<LogRecord> logged = new ArrayList<>();
    private Handler handler;

    @BeforeEach
    void listen() {
        // The handler is kept so unlisten can detach it; left attached, it would keep filling the
        // list of a test that has already finished.
        handler = capture(log, logged);
    }

    @AfterEach
    void unlisten() {
        // Runs even when a test fails, so handlers from earlier tests never pile up on the shared
        // logger.
        log.removeHandler(handler);
    }

    // Job 1: without WorldEdit the plug-in disables itself; with it, onEnable saves the data files, merges new
    // defaults into a player's edited file (keeping the edit and a .bak), parses everything and logs its last line.
    @Test
    void bootstrapAndConfigFiles() throws IOException {
        // A server with no other plug-in registered, so the WorldEdit check in onEnable has
        // nothing to find.
        Server bare = new Server(dir.resolve("bare").toFile());
        // Static Bukkit calls made while the plug-in enables reach this server.
        Bukkit.setServer(bare);
        CoreFactoryPlugin alone = new CoreFactoryPlugin();
        alone.standInInit("CoreFactory", bare, dir.resolve("bare/plugins/CoreFactory").toFile());
        bare.getPluginManager().standInRegister(alone);
        bare.getPluginManager().enablePlugin(alone);
        // Enabling leaves the plug-in disabled instead of throwing.
        assertFalse(alone.isEnabled());
        assertTrue(messages(Level.SEVERE).get(0).startsWith("WorldEdit or FastAsyncWorldEdit is required"));
        // No config.yml shows that the plug-in stopped before saving any data file.
        assertFalse(Files.exists(dir.resolve("bare/plugins/CoreFactory/config.yml")));
        // A failed start leaves the provider unset.
        assertNull(CoreFactoryProvider.get());

        // The data folder that Host.boot uses under "server"; it is created first so the edited
        // file can be placed in it before the start.
        Path data = dir.resolve("server/plugins/CoreFactory");
        Files.createDirectories(data);
        // Holds only standard_tnt, with radius 9.0. The start must keep this edit while it adds
        // every other default.
        String edited = "tnts:\n  standard_tnt: {name: \"&cStandard TNT\", mechanic: standard, radius: 9.0,"
                + " recipe: {type: shapeless, ingredients: [TNT, GUNPOWDER, GUNPOWDER]}}\n";
        Files.writeString(data.resolve("tnts.yml"), edited);
        // Drops the SEVERE record from the bare start, so the warning search and info.get(size -
        // 1) below see only this boot's records.
        logged.clear();
        Host host = Host.boot(dir.resolve("server"));
        try {
            for (String file : List.of("config.yml", "tnts.yml", "items.yml", "materials.yml", "processes.yml",
                    "ores.yml", "research.yml")) {
                assertTrue(Files.isRegularFile(data.resolve(file)), file);
            }
            // The backup holds the player's text exactly as written, before the merge.
            assertEquals(edited, Files.readString(data.resolve("tnts.yml.bak")));
            assertTrue(messages(Level.WARNING).stream().anyMatch(m -> m.startsWith(
                    "tnts.yml has entries that differ from this version's defaults: standard_tnt.")), logged.toString());
            CoreFactoryCore core = ((CoreFactoryPlugin) host.plugin()).core();
            // 9.0 here shows that the player's value beat the default during the merge.
            assertEquals(9.0, core.definition("standard_tnt").orElseThrow().radius());
            assertEquals(7, core.research().tree().nodes().size());
            assertEquals(10, core.ores().size());
            assertFalse(core.processes().processes().isEmpty());
            List<String> info = messages(Level.INFO);
            // The last INFO record is the closing line of onEnable.
            assertEquals("CoreFactory enabled: 31 TNT types, 0 placed.", info.get(info.size() - 1));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving this server running.
            host.stop();
        }
    }

    // Job 4: the first start writes the achievements datapack, and an achievement is told in chat; the next
    // start's world loads the pack, and an achievement is then the player's advancement instead.
    @Test
    void achievementsDatapack() throws IOException {
        Path server = dir.resolve("server");
        Host first = Host.boot(server);
        Path pack = server.resolve("world/datapacks/CoreFactory-achievements");
        assertEquals("{\"pack\":{\"description\":\"CoreFactory achievements, written by the plugin. Replaced on every"
                + " start.\",\"min_format\":88,\"max_format\":88}}\n", Files.readString(pack.resolve("pack.mcmeta")));
        assertTrue(Files.isRegularFile(pack.resolve("data/corefactory/advancement/root.json")));
        assertTrue(Files.isRegularFile(pack.resolve("data/corefactory/advancement/achievements/place_machine.json")));
        // Null on this first start: the server does not know the advancement in the pack it has
        // just written, which is why the achievement is told in chat below.
        assertNull(Bukkit.getAdvancement(AchievementDatapack.root()));
        assertTrue(messages(Level.INFO).stream().anyMatch(m -> m.startsWith("Achievements are in the datapack")));
        Player alice = researcher(first, "Alice");
        // last(alice) is the failure message, so a cancelled place shows her latest chat line.
        assertFalse(place(alice, "crusher", first.world().getBlockAt(4, 64, 4)).isCancelled(), last(alice));
        assertTrue(alice.standInMessages().contains("Achievement unlocked: First Machine"), alice.standInMessages().toString());
        // The stop saves achievements.yml, which is read next.
        first.stop();
        assertTrue(Files.readString(server.resolve("plugins/CoreFactory/achievements.yml")).contains("place_machine"));

        Host second = Host.boot(server);
        try {
            // Non-null now, because the world loaded the pack on this start.
            assertNotNull(Bukkit.getAdvancement(AchievementDatapack.root()));
            Player bob = researcher(second, "Bob");
            assertFalse(place(bob, "crusher", second.world().getBlockAt(8, 64, 4)).isCancelled(), last(bob));
            Advancement placed = Bukkit.getAdvancement(new NamespacedKey("corefactory", "achievements/place_machine"));
            assertTrue(bob.getAdvancementProgress(placed).isDone());
            Advancement every = Bukkit.getAdvancement(new NamespacedKey("corefactory", "achievements/place_every_machine"));
            // A single machine awards only the first criterion of the every-machine advancement.
            assertEquals(List.of("step_1"), List.copyOf(bob.getAdvancementProgress(every).getAwardedCriteria()));
            // With the advancement in use, no chat line is sent.
            assertTrue(bob.standInMessages().stream().noneMatch(m -> m.startsWith("Achievement unlocked")),
                    bob.standInMessages().toString());
        } finally {
            second.stop();
        }
    }

    // Job 5: research is stored in the SQLite file storage.sqlite-file names, together with the deposits,
    // and is there again after a restart.
    @Test
    void researchIsStoredInSqlite() throws IOException, SQLException {
        Path server = dir.resolve("server");
        Path data = server.resolve("plugins/CoreFactory");
        Files.createDirectories(data);
        // Written before the first boot, so the start picks SQLite and a database path relative to
        // the data folder. The test opens that same path below.
        Files.writeString(data.resolve("config.yml"), "storage:\n  type: sqlite\n  sqlite-file: db/progress.db\n");
        Host first = Host.boot(server);
        UUID alice = first.join("Alice").getUniqueId();
        // Granting metallurgy also records automation, as the set checked below shows.
        first.run(first.console(), "/cf research grant metallurgy Alice");
        // Deposits are scattered over 160-block cells, six cells in ten: new land of nine cells gets some.
        for (int x = 10; x < 40; x++) {
            for (int z = 10; z < 40; z++) {
                first.world().getChunkAt(x, z);
            }
        }
        // The stop has to come before the file is opened, so everything is written first.
        first.stop();
        // Stopping clears the provider.
        assertNull(CoreFactoryProvider.get());

        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("db/progress.db"))) {
            Set<String> nodes = new HashSet<>();
            try (ResultSet rows = db.createStatement().executeQuery(
                    "SELECT node_id FROM corefactory_research_unlocks WHERE player_id = '" + alice + "'")) {
                while (rows.next()) {
                    nodes.add(rows.getString(1));
                }
            }
            assertEquals(Set.of("automation", "metallurgy"), nodes);
            try (ResultSet rows = db.createStatement().executeQuery("SELECT COUNT(*) FROM corefactory_deposits")) {
                // Only a count above zero is checked, because the deposits are scattered.
                assertTrue(rows.next() && rows.getInt(1) > 0, "the new chunks' deposits are in the database");
            }
        }

        Host second = Host.boot(server);
        try {
            CoreFactoryCore core = ((CoreFactoryPlugin) second.plugin()).core();
            // Loading is asynchronous. join waits for it, and without it isFinished could read an
            // empty record.
            core.research().load(alice).join();
            assertTrue(core.research().isFinished(alice, "metallurgy"));
            assertTrue(core.research().isFinished(alice, "automation"));
            // Petroleum was never granted, so only the stored nodes came back.
            assertFalse(core.research().isFinished(alice, "petroleum"));
        } finally {
            second.stop();
        }
    }

    // A restart in the same folder finds the world and the plug-in's saved state again: the placed TNT, the items
    // put into a machine's menu, a pylon with its hit box, and a player who joined only before the restart.
    @Test
    void restartFindsTheWorldAndPlayersAgain() throws IOException {
        Path server = dir.resolve("server");
        Host first = Host.boot(server);
        World world = first.world();
        // Bob joins only before the restart, so the grant below has to find him by name from saved
        // state.
        first.join("Bob");
        Player alice = researcher(first, "Alice");
        // The TNT item comes from the core; the cancel check catches a refused placement.
        assertFalse(place(alice, core().createTntItem("teleport_tnt", 1).orElseThrow(), world.getBlockAt(2, 64, 2))
                .isCancelled(), last(alice));
        assertFalse(place(alice, "roaster", world.getBlockAt(6, 64, 2)).isCancelled(), last(alice));
        // Places a pylon on the stone top face at y 63, so the pylon stands at y 64.
        use(alice, item("pylon_1", 1), stone(world, 10, 63, 2), BlockFace.UP);
        first.tick(41);
        interact(alice, null, interactionAt(world, 6, 64, 2));
        alice.getInventory().setItem(0, item("crushed_cinnabar", 4));
        // Raw slots run from the menu, then 27 main slots, then the hotbar, so size + 27 is hotbar
        // slot 0, where the cinnabar is. For a 27-slot menu that is raw slot 54. A shift-click
        // moves the stack into the menu.
        click(alice, alice.getOpenInventory().getTopInventory().getSize() + 27, ClickType.SHIFT_LEFT,
                InventoryAction.MOVE_TO_OTHER_INVENTORY);
        // Closing the menu before the stop puts the four items into the state that the restart
        // must find.
        alice.closeInventory();
        first.stop();

        Host second = Host.boot(server);
        try {
            world = second.world();
            second.run(second.console(), "/cf count");
            // One placed TNT survives the restart.
            assertEquals("Placed custom TNT: 1.", last(second.console()));
            second.run(second.console(), "/cf research grant automation Bob");
            // Automation has no earlier node, so zero are added.
            assertEquals("Finished automation and 0 earlier node(s) for Bob.", last(second.console()));
            alice = second.join("Alice");
            second.tick(41);
            interactionAt(world, 10, 64, 2);
            // Reopens the roaster menu through its hit box in the new world.
            interact(alice, null, interactionAt(world, 6, 64, 2));
            // All four items were restored into the menu.
            assertEquals(4, count(alice.getOpenInventory().getTopInventory(), "crushed_cinnabar"));
        } finally {
            second.stop();
        }
    }

    // Job 7: with WorldGuard and GriefPrevention installed, a blast leaves a TNT-denied region and a claim whole.
    @Test
    void blastsRespectRegionsAndClaims() throws IOException {
        WorldGuardPlugin worldGuard = new WorldGuardPlugin();
        // Initialized with no server and no folder, then passed to Host.boot so the platform finds
        // them as installed.
        worldGuard.standInInit("WorldGuard", null, null);
        GriefPrevention griefPrevention = new GriefPrevention();
        griefPrevention.standInInit("GriefPrevention", null, null);
        Host host = Host.boot(dir.resolve("server"), worldGuard, griefPrevention);
        try {
            assertTrue(messages(Level.INFO).contains("WorldGuard found: blasts respect region TNT flags."));
            assertTrue(messages(Level.INFO).contains("GriefPrevention found: blasts stay out of claims."));
            World world = host.world();
            // Covers x 23..30, which holds stone 23..25 of the row. The claim below covers x
            // 10..17, which holds 15..17.
            ProtectedCuboidRegion bunker = new ProtectedCuboidRegion("bunker",
                    BlockVector3.at(23, 0, 10), BlockVector3.at(30, 100, 30));
            bunker.setFlag(Flags.TNT, StateFlag.State.DENY);
            // The region is added to the world's region container, so the blast's flag check can
            // find it.
            WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world)).addRegion(bunker);
            griefPrevention.dataStore.addClaim(new Claim(new Location(world, 10, 0, 10), new Location(world, 17, 0, 30),
                    UUID.randomUUID()), true);

            // An eleven-block stone row through the blast centre at x 20.5, z 20.5.
            for (int x = 15; x <= 25; x++) {
                world.getBlockAt(x, 64, 20).setType(Material.STONE);
            }
            ((CoreFactoryPlugin) host.plugin()).core().detonate("standard_tnt", new Location(world, 20.5, 64.5, 20.5),
                    null, new Vector(0, 1, 0), 0);
            // Forty ticks let the detonation finish before the row is read.
            host.tick(40);
            StringBuilder row = new StringBuilder();
            for (int x = 15; x <= 25; x++) {
                // '#' marks stone that survived, '.' anything else.
                row.append(world.getBlockAt(x, 64, 20).getType() == Material.STONE ? '#' : '.');
            }
            // x 15..17 claimed, 18..22 open, 23..25 in the region.
            assertEquals("###.....###", row.toString());
        } finally {
            host.stop();
        }
    }

    private List<String> messages(Level level) {
        // Keeps the order in which the records were logged, so callers can take the first or last
        // message of a level.
        return logged.stream().filter(record -> record.getLevel() == level).map(LogRecord::getMessage).toList();
    }
}

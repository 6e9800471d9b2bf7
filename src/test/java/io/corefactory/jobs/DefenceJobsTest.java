/*
 * Drives the defence features the way a player would, on one server booted once: items are
 * right-clicked onto stone, hitbox entities are clicked or hit, chat commands are run and dialog
 * buttons are pressed. The tests then check chat replies, device state and the YAML files the
 * devices are saved to. All four tests share the static host, plugin, world and player set up in
 * boot, and each test works at its own coordinates so their devices do not meet. Time moves only
 * when a test calls host.tick, so every shot, launch and flight is driven by an explicit number of
 * ticks.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.api.event.TntDetonateEvent;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.turret.RoundType;
import io.corefactory.paper.CoreFactoryPlugin;
import io.corefactory.paper.artillery.ArtilleryDevice;
import io.corefactory.paper.artillery.ArtilleryIds;
import io.corefactory.paper.artillery.ArtilleryRuntime;
import io.corefactory.paper.artillery.ArtilleryService;
import io.corefactory.paper.artillery.CommandCenter;
import io.corefactory.paper.turret.TurretDevice;
import io.corefactory.paper.turret.TurretKind;
import io.corefactory.paper.turret.TurretMenu;
import io.corefactory.paper.turret.TurretRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 49–52: turrets, the turret command, artillery pieces and the Command Center, as players use them. */
class DefenceJobsTest {

    /**
     * Static, so one temporary directory serves the single server that every test shares.
     */
    @TempDir
    static Path dir;
    /**
     * Set once in boot and reused by every test, so chat history, inventory and position carry
     * over from one test to the next; assertions therefore read only the newest replies.
     */
    private static Host host;
    private static CoreFactoryPlugin plugin;
    private static World world;
    private static Player player;

    @BeforeAll
    static void boot() {
        host = server(dir);
        plugin = (CoreFactoryPlugin) host.plugin();
        world = host.world();
        player = researcher(host, "Gunner");
        // Gunner needs this permission for the /cf turret commands in the second test. Every
        // device placed below lies inside the powered square set up next: turrets at x, z (0, 6)
        // and (-12, -12), artillery at (-8, 8) and (16, -4), and the center at (10, -10).
        player.standInGrant("corefactory.turret");
        // Five fuelled charcoal generators (125 kW) wired to a pylon that covers x and z -25..25.
        power(field(plugin, "energy"), new Location(world, 0, 100, 0), 4, GeneratorKind.CHARCOAL,
                new Location(world, 2, 100, -2), new Location(world, 4, 100, -2), new Location(world, 6, 100, -2),
                new Location(world, 8, 100, -2), new Location(world, 10, 100, -2));
    }

    @AfterAll
    static void stop() {
        // Shuts down the shared server after the last test.
        host.stop();
    }

    @Test
    void turretIsPlacedLoadedUpgradedOpenedAndShootsACreeper() throws IOException {
        // field reads the plugin's private turret runtime by name, which gives the test direct
        // access to its registry and service.
        TurretRuntime turrets = field(plugin, "turrets");
        ItemStack item = item("machine_gun_turret", 2);
        // Clicking the top of the stone at y 99 puts the turret on the block above it, y 100,
        // which is where the registry lookup finds it.
        useOn(item, 0, 99, 6);
        TurretDevice turret = turrets.registry().at(new Location(world, 0, 100, 6)).orElseThrow();
        // The stack of two drops to one, so placing a turret costs exactly one item.
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount(), "one turret item was used");

        // The turret is clicked through a separate entity whose UUID the device keeps; clicks go
        // to that entity, not to the block.
        Entity hitbox = Bukkit.getEntity(turret.interaction());
        // Right-clicking the hitbox with rounds loads them, and all 40 fit, as the reply shows.
        interact(player, item("round_regular", 40), hitbox);
        assertEquals("Loaded 40 rounds. Now 40/" + turret.magazine().capacity() + " Regular.", last(player));
        // The level 2 upgrade item raises the turret from level 1 to 2 and replies with the new
        // level.
        interact(player, item("turret_upgrade_2", 1), hitbox);
        assertEquals("The turret is now level 2.", last(player));
        assertEquals(2, turret.level());
        interact(player, null, Bukkit.getEntity(turret.interaction()));   // the upgrade rebuilt the hitbox
        // An empty-handed click opens the turret menu, which is recognised by the holder of its
        // inventory.
        assertInstanceOf(TurretMenu.class, player.getOpenInventory().getTopInventory().getHolder());

        // The creeper stands 8 blocks along z from the turret's block centre at (0.5, 6.5).
        Creeper creeper = world.spawn(new Location(world, 0.5, 100, 14.5), Creeper.class);
        double health = creeper.getHealth();
        // 100 ticks, five seconds of server time, give the upgraded turret time to find the
        // creeper and fire.
        host.tick(100);
        // Death also counts as a hit, since the turret may kill the creeper within the hundred
        // ticks.
        assertTrue(creeper.getHealth() < health || creeper.isDead(), "the creeper was hit");
        assertTrue(turret.magazine().count() < 40, "rounds were spent");
        // The turret's id appearing in turrets.yml shows that it was saved by the end of the run.
        assertTrue(Files.readString(data(host, "turrets.yml")).contains(turret.id()));
    }

    @Test
    void turretCommandSetsWhatTheOwnersTurretFiresAt() throws IOException {
        TurretRuntime turrets = field(plugin, "turrets");
        // The turret is placed and loaded through the service rather than from items, so the test
        // starts from a known owner, Gunner, and 64 regular rounds.
        TurretDevice turret = turrets.service().place(new Location(world, -12, 100, -12), player.getUniqueId(), 0,
                TurretKind.MACHINE_GUN, 1);
        turrets.service().load(turret, RoundType.REGULAR, 64);
        // A second player who may use the command but does not own the turret.
        Player stranger = host.join("Stranger");
        stranger.standInGrant("corefactory.turret");
        stranger.teleport(new Location(world, -16.5, 100, -11.5, -90, 10));   // looking at the turret
        player.teleport(new Location(world, -11.5, 100, -7.5));   // near the turret, looking at nothing

        // The stranger's attempt is refused with the ownership message and changes nothing.
        host.run(stranger, "/cf turret friendlyfire on");
        assertEquals("Only the owner of this turret can change it.", last(stranger));
        // Gunner, 4 blocks south of the turret and looking at nothing, still gets a reply naming
        // the setting.
        host.run(player, "/cf turret target creeper off");
        assertEquals("This turret now spares creeper.", last(player));
        // Marks Stranger by name as a target, whatever the friendly-fire switch says.
        host.run(player, "/cf turret player Stranger target");
        assertEquals("This turret now targets Stranger, even with friendly fire off.", last(player));
        // Its reply is not checked here; the "team: not counted" info line below confirms it took
        // effect.
        host.run(player, "/cf turret team ignore");
        host.run(player, "/cf turret friendlyfire on");
        assertEquals("Friendly fire is on: this turret fires at players who are not your friends.", last(player));

        Creeper creeper = world.spawn(new Location(world, -11.5, 100, -17.5), Creeper.class);
        // Health of the creeper, the stranger and the owner, in that order, taken before the
        // turret gets 60 ticks to act.
        double[] health = {creeper.getHealth(), stranger.getHealth(), player.getHealth()};
        host.tick(60);
        assertEquals(health[0], creeper.getHealth(), "the creeper is spared");
        assertTrue(stranger.getHealth() < health[1], "the stranger is shot");
        // Gunner stands 4 blocks away with friendly fire on, yet takes no damage.
        assertEquals(health[2], player.getHealth(), "the owner is never a target");

        host.run(player, "/cf turret info");
        // The info command answers with eight lines. The last eight messages are checked by index:
        // 0 is the name and level, 4 the friendly-fire and team line, and 6 and 7 the mob and
        // player settings.
        List<String> info = player.standInMessages().subList(player.standInMessages().size() - 8,
                player.standInMessages().size());
        assertEquals("Machine Gun Turret, level 1 of 5", info.get(0));
        assertEquals("Friendly fire: on, team: not counted", info.get(4));
        assertEquals(List.of("Mobs set here: CREEPER off", "Players: Stranger target"), info.subList(6, 8));
        // Removed so that the railgun can take the same spot.
        turrets.service().remove(turret);

        TurretDevice railgun = turrets.service().place(new Location(world, -12, 100, -12), player.getUniqueId(), 0,
                TurretKind.RAILGUN, 1);
        host.run(player, "/cf turret info");
        // A different kind reports its own top level: 3, against 5 for the machine gun.
        assertEquals("Rail Gun, level 1 of 3", tail(player, 8).get(0));
        turrets.service().remove(railgun);
    }

    @Test
    void artilleryPieceIsPlacedSwitchedAndBroken() throws IOException {
        // The artillery runtime is fetched by name and cast, and its service gives access to the
        // registry.
        ArtilleryService artillery = ((ArtilleryRuntime) field(plugin, "artillery")).service();
        // Stone one block above the target spot, at y 101, fills the second block the piece needs,
        // so the first placement is refused.
        world.getBlockAt(-8, 101, 8).setType(Material.STONE);
        useOn(item("artillery_1", 1), -8, 99, 8);
        assertEquals("This piece is taller than one block: the air above the spot must be free.", last(player));
        world.getBlockAt(-8, 101, 8).setType(Material.AIR);
        // With the air cleared, the same click places the piece at y 100.
        useOn(item("artillery_1", 1), -8, 99, 8);
        ArtilleryDevice piece = artillery.registry().at(new Location(world, -8, 100, 8)).orElseThrow();
        // The only item was spent, which leaves the hand empty.
        assertTrue(player.getInventory().getItemInMainHand().getType().isAir(), "the item was used");

        Entity hitbox = Bukkit.getEntity(piece.interaction());
        Player stranger = host.join("Passer");
        // An empty-handed click from a player who is neither the owner nor a friend is refused.
        interact(stranger, null, hitbox);
        assertEquals("Only the owner or a friend of the owner can switch this piece.", last(stranger));
        // The toggle is checked against the state before the click, so the test holds whether
        // pieces start on or off.
        boolean was = piece.on();
        interact(player, null, hitbox);
        assertEquals(!was, piece.on());
        assertEquals(piece.on() ? "The piece is switched on." : "The piece is switched off.", last(player));
        // The file already holds the piece's id after the switch.
        Path saved = data(host, "artillery.yml");
        assertTrue(Files.readString(saved).contains(piece.id()));

        // A hit from the owner breaks the piece: its registry entry, its hitbox entity and its
        // saved record all go, and the item drops.
        hit(player, hitbox);
        assertTrue(artillery.registry().byId(piece.id()).isEmpty());
        assertFalse(hitbox.isValid());
        assertTrue(dropped(world, "artillery_1") > 0, "the piece dropped");
        // Reading the same file again, with no ticks in between, shows the removal was written at
        // once.
        assertFalse(Files.readString(saved).contains(piece.id()));
    }

    @Test
    void commandCenterAimsOnItsMapWallAndItsPieceShellsTheTarget() throws IOException {
        ArtilleryRuntime artillery = field(plugin, "artillery");
        // The command center has to stand at (10, 100, -10), where lookAtWall expects its wall.
        useOn(item("artillery_1", 1), 16, 99, -4);
        ArtilleryDevice piece = artillery.service().registry().at(new Location(world, 16, 100, -4)).orElseThrow();
        useOn(item("command_center", 1), 10, 99, -10);
        // Centers are kept in their own registry inside the artillery runtime, apart from the
        // pieces.
        CommandCenter center = artillery.commandCenters().centers().at(new Location(world, 10, 100, -10)).orElseThrow();

        // The dialogs: the connected piece switched on and renamed, a shell chosen, the piece loaded.
        interact(player, null, Bukkit.getEntity(center.interaction()));
        // The machine list shows the one piece, followed by Back and Close.
        press("View Artillery Machines", Map.of());
        assertEquals(List.of("Artillery I at 16, 100, -4", "Back", "Close"), player.standInDialog().standInLabels());
        // Opens the first listed piece; its dialog takes the typed name together with the Turn ON
        // press.
        press("0", Map.of());
        press("Turn ON", Map.of("name", "Bertha"));
        assertTrue(piece.on());
        assertEquals("Bertha", piece.name());
        // Two Backs return from the piece to the list, then from the list to the main dialog.
        press("Back", Map.of());
        press("Back", Map.of());
        press("Choose Shell", Map.of());
        press("Explosive", Map.of());
        // Tier II is the second charge tier, index 1 of ChargeTier.values().
        press("Tier II", Map.of());
        assertEquals(ArtilleryShell.EXPLOSIVE, center.shell());
        assertEquals(ChargeTier.values()[1], center.tier());
        press("Back", Map.of());
        press("View Artillery Machines", Map.of());
        press("0", Map.of());
        // Gunner is given one explosive shell and one tier II charge, as the items that
        // ArtilleryIds maps to the chosen shell and tier, before loading.
        player.getInventory().addItem(item(ArtilleryIds.shellItemOf(ArtilleryShell.EXPLOSIVE), 1),
                item(ArtilleryIds.chargeItemOf(ChargeTier.values()[1]), 1));
        press("Load", Map.of());
        // Load moves one of each into the piece's magazine, which holds at most 16 of each.
        assertEquals("Loaded one shell and one charge: 1 shells and 1 charges, 16 at most each.", last(player));

        // The map wall: COORDS, then typed coordinates, then the green tick.
        interact(player, null, Bukkit.getEntity(center.interaction()));
        // Set Target raises the map wall; one tick later it stands as 25 maps, a wall of 5 by 5.
        press("Set Target", Map.of());
        host.tick(1);
        assertEquals(25, center.wallMaps().size(), "the map wall went up");
        // Pixel (30, 10) puts the eye at x = 13 - 30.5 × 5/128 ≈ 11.81 and y = 106 - 10.5 × 5/128
        // ≈ 105.59; the left click there opens the dialog for typed coordinates.
        lookAtWall(30, 10);
        leftClick();
        // The typed target (12, -120) lies far outside the powered square; one tick passes before
        // the next click.
        press("Go to", Map.of("x", 12, "z", -120));
        host.tick(1);
        // Pixel (110, 121) gives x ≈ 8.68 and y ≈ 101.25, near the bottom of the wall, and the
        // click there confirms the aim.
        lookAtWall(110, 121);
        leftClick();
        assertEquals(12, center.aimX());
        assertEquals(-120, center.aimZ());
        // The center passes its aim to the connected piece, whose x now matches.
        assertEquals(12, piece.aimX());

        // A stone pad around the target (five times the scatter); the launch, the flight, the landing.
        for (int x = -28; x <= 52; x++) {
            // The pad reaches 40 blocks on each side of (12, -120) at y 99, so wherever the shell
            // lands on it, the block under a blast at y 100 is known to have been stone.
            for (int z = -160; z <= -80; z++) {
                world.getBlockAt(x, 99, z).setType(Material.STONE);
            }
        }
        // Collects the origin of every TNT detonation event, both to count landings and to find
        // where the shell came down.
        List<Location> blasts = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void onDetonate(TntDetonateEvent event) {
                blasts.add(event.getOrigin());
            }
        }, plugin);
        interact(player, null, Bukkit.getEntity(center.interaction()));
        // Launch takes the loaded shell at once; the failure message includes Gunner's chat, so
        // any refusal shows in the test output.
        press("Launch", Map.of());
        assertEquals(0, piece.magazineShells(), "the shell left the magazine: " + player.standInMessages());
        // 600 ticks, thirty seconds, cover the flight to a target about 116 blocks from the piece.
        host.tick(600);
        assertEquals(1, blasts.size(), "the shell landed once");
        Location blast = blasts.get(0);
        // The blast sits at y 100, one block above the pad.
        assertEquals(100, blast.getY());
        // Math.hypot gives the horizontal distance to (12, -120); a distance under 32 keeps the
        // landing well inside the pad.
        assertTrue(Math.hypot(blast.getX() - 12, blast.getZ() + 120) < 32, "near the target: " + blast);
        // The pad block under the blast was stone and is now air.
        assertTrue(blast.clone().add(0, -1, 0).getBlock().getType().isAir(), "a crater where it landed");
    }

    // --- helpers ----------------------------------------------------------------------------------

    /** A right click with the item on the top face of a stone block. */
    private static void useOn(ItemStack item, int x, int y, int z) {
        // The block at (x, y, z) is clicked on its top face, so the device lands at y + 1; that is
        // why callers pass 99 for devices looked up at 100.
        use(player, item, stone(world, x, y, z), BlockFace.UP);
    }

    private static void press(String button, Map<String, Object> inputs) {
        // Presses a button in whatever dialog Gunner has open, with the given form inputs; it acts
        // on Gunner only.
        player.standInDialog().standInPress(player, button, inputs);
    }

    /** Puts the player's eye straight in front of a pixel of the 5×5 map wall of the center at (10, 100, -10). */
    private static void lookAtWall(int px, int py) {
        // The wall is 5 blocks wide for 128 pixels, so each pixel is 5/128 of a block. x falls
        // from 13 as px rises and y falls from 106 as py rises, and the + 0.5 aims at the pixel's
        // centre.
        double x = 13 - (px + 0.5) * 5 / 128.0;
        double y = 106 - (py + 0.5) * 5 / 128.0;
        // Subtracting the eye height puts the eye, not the feet, at y; at z -15, yaw 0 and pitch 0
        // face straight along +z toward the wall.
        player.teleport(new Location(world, x, y - player.getEyeHeight(), -15, 0, 0));
    }

    private static void leftClick() {
        // A left click into the air with no item, block or face, sent straight through the plugin
        // manager to every registered listener.
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, null, null, null));
    }
}

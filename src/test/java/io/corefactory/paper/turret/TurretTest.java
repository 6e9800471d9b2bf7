/*
 * Boots a server with a GriefPrevention plugin that holds one claim, powers a turret area with a
 * wind generator and pylon, and tests TurretService devices in two ways. Menu access is checked
 * against FriendAccess over a separate friend store: the owner and the owner's friend may use the
 * turret, a stranger may not. A loaded turret inside the powered area holds fire at a creeper
 * standing in the claim and targets it once the creeper is moved just outside. Each test removes
 * its turret so it cannot act during the other test's ticks.
 */
package io.corefactory.paper.turret;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.turret.RoundType;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.friends.FriendStore;
import io.corefactory.paper.friends.Friends;

import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Who may use a turret, and a turret sparing what stands in a claim its owner has no trust in. */
class TurretTest {

    private static final Logger LOG = Logger.getLogger("TurretTest");

    @TempDir
    static Path dir;
    private static Host host;
    private static World world;
    private static Friends friends;
    private static TurretService service;

    @BeforeAll
    static void boot() {
        GriefPrevention claims = new GriefPrevention();
        // The claims plugin is set up before server(dir, claims) boots the host with it, and
        // before addClaim is used below.
        claims.standInInit("GriefPrevention", null, null);
        host = server(dir, claims);
        world = host.world();
        // The claim covers x from -20 to 0 and z from 10 to 20 and belongs to a random player. A
        // turret owned by another random player is not trusted there.
        claims.dataStore.addClaim(new Claim(new Location(world, -20, 0, 10), new Location(world, 0, 0, 20),
                UUID.randomUUID()), false);
        service = ((TurretRuntime) field(host.plugin(), "turrets")).service();
        // The friend list comes from its own file in the temp directory, separate from the
        // plugin's state, and is passed to the menu check through FriendAccess.
        friends = new Friends(new FriendStore(dir.resolve("friends.yml").toFile(), LOG));
        // A wind generator wired to a pylon that covers the turret spot.
        power(field(host.plugin(), "energy"), new Location(world, 0, 100, 0), 1, GeneratorKind.WIND,
                new Location(world, 3, 100, 0));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void aStrangerIsRefusedAndAFriendLetIn() {
        Player owner = host.join("Owner");
        Player stranger = host.join("Stranger");
        Player friend = host.join("Friend");
        friends.add(owner.getUniqueId(), friend.getUniqueId(), friend.getName());
        // Placed far from the powered area at (40, 64, 40); the access checks do not need power.
        TurretDevice turret = service.place(new Location(world, 40, 64, 40), owner.getUniqueId(), 0,
                TurretKind.MACHINE_GUN, 1);
        FriendAccess access = new FriendAccess(friends);

        assertFalse(TurretMenu.mayUse(stranger, turret, access));
        assertEquals("Only the owner or a friend of the owner can use this turret.", last(stranger));
        assertTrue(TurretMenu.mayUse(friend, turret, access));
        assertTrue(TurretMenu.mayUse(owner, turret, access));
        // Opening the menu for an allowed player puts an item in slot 13.
        assertNotNull(turret.menu(service).getInventory().getItem(13));
        service.remove(turret);
    }

    @Test
    void aTurretHoldsFireAtATargetInAClaimItsOwnerIsNotTrustedIn() {
        // At (0, 100, 3) the turret lies within the pylon's cover, and its random owner is not the
        // claim's owner.
        TurretDevice turret = service.place(new Location(world, 0, 100, 3), UUID.randomUUID(), 0,
                TurretKind.MACHINE_GUN, 1);
        service.load(turret, RoundType.REGULAR, 64);
        // At x = -2.5, z = 12.5 the creeper stands inside the claim's x range of -20 to 0.
        Creeper claimed = world.spawn(new Location(world, -2.5, 100, 12.5), Creeper.class);
        double health = claimed.getHealth();
        // Three seconds of ticks, enough for a powered, loaded turret to pick a target if it were
        // allowed to.
        host.tick(60);
        // Powered and loaded, yet idle.
        assertEquals(TurretStatus.IDLE, turret.status());
        assertNull(turret.target(0));
        assertEquals(health, claimed.getHealth());

        // The same creeper just outside the claim is engaged.
        claimed.teleport(new Location(world, 2.5, 100, 12.5));
        host.tick(60);
        assertNotNull(turret.target(0), "engaged outside the claim: " + turret.status());
        service.remove(turret);
    }
}

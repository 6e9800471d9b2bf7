/*
 * Keeps at most one Waypoint per player and, from a "waypoints" task registered at construction to
 * run every PERIOD_TICKS, walks them all. Each pass silently drops the waypoint of a player who is
 * no longer online. A waypoint also ends, with a chat message, at its expiry tick or once the
 * player is inside the deposit. Otherwise the pass draws a dust beam and writes a readout to the
 * action bar, unless actionBarHeld says another message owns the bar until a later tick. Every
 * removal path clears both maps for that player together.
 */
package io.corefactory.paper.scanner;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DepositScan;
import io.corefactory.core.deposit.DepositText;
import io.corefactory.core.text.Text;
import io.corefactory.paper.TickScheduler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/**
 * One active waypoint per player: a dust beam toward the deposit and an
 * action-bar readout of where it lies relative to the player.
 */
public final class WaypointService {
    /** Two minutes. */
    static final long LIFETIME_TICKS = 2400L;
    /** 0.25 s between beam redraws. */
    static final long PERIOD_TICKS = 5L;
    /** One point every two blocks, up to forty blocks out. */
    static final int BEAM_POINTS = 20;
    static final double BEAM_STEP = 2.0D;
    /**
     * One dust option shared by every beam point of every player.
     */
    private static final Particle.DustOptions BEAM = new Particle.DustOptions(Color.fromRGB(0xFFAA00), 1.0F);

    private final CoreFactoryCore core;
    private final Map<UUID, Waypoint> waypoints = new HashMap<>();
    /** Tick until which the waypoint readout leaves the action bar alone. */
    private final Map<UUID, Long> actionBarHeld = new HashMap<>();

    WaypointService(TickScheduler ticks, CoreFactoryCore core) {
        this.core = core;
        ticks.register("waypoints", (int) PERIOD_TICKS, this::tick);
    }

    /** Setting a second waypoint discards the first. */
    void set(UUID player, Deposit deposit, String name) {
        // The expiry is an absolute tick, e.g. set at tick 1000 it expires at 3400. It is noticed
        // on the first pass at or after that tick.
        waypoints.put(player, new Waypoint(deposit, name, core.currentTick() + LIFETIME_TICKS));
    }

    Optional<Waypoint> get(UUID player) {
        return Optional.ofNullable(waypoints.get(player));
    }

    void clear(UUID player) {
        waypoints.remove(player);
        // Clearing also releases any action-bar hold, so the next readout is not delayed.
        actionBarHeld.remove(player);
    }

    void holdActionBar(UUID player, long untilTick) {
        actionBarHeld.put(player, untilTick);
    }

    private void tick() {
        long now = core.currentTick();
        // An explicit iterator lets expired, arrived and offline entries be removed during the
        // walk without a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Waypoint>> entries = waypoints.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, Waypoint> entry = entries.next();
            UUID id = entry.getKey();
            Player player = Bukkit.getPlayer(id);
            if (player == null) {
                entries.remove();
                actionBarHeld.remove(id);
                continue;
            }
            Waypoint waypoint = entry.getValue();
            Deposit deposit = waypoint.deposit();
            // Expiry is checked before the world test, so a waypoint still runs out while its
            // player is in another world.
            if (now >= waypoint.expiresTick()) {
                entries.remove();
                actionBarHeld.remove(id);
                player.sendMessage(Text.parse("&7The waypoint to " + waypoint.name() + " &7has expired."));
                continue;
            }
            Location at = player.getLocation();
            // In another world there is no beam, but the waypoint is kept and keeps ageing.
            if (!at.getWorld().getName().equals(deposit.world())) {
                holdOrShow(player, now, "&7Waypoint " + waypoint.name() + "&7: in another world");
                continue;
            }
            int x = at.getBlockX();
            int z = at.getBlockZ();
            if (DepositScan.arrived(deposit, x, z)) {
                // Reaching the deposit ends the waypoint.
                entries.remove();
                actionBarHeld.remove(id);
                player.sendMessage(Text.parse("&aYou are inside " + waypoint.name() + "&a."));
                continue;
            }
            beam(player, deposit);
            holdOrShow(player, now, "&6Waypoint " + waypoint.name()
                    + "&7: &f" + DepositText.place(deposit, x, z));
        }
    }

    private void holdOrShow(Player player, long now, String text) {
        // With no hold recorded the default is 0, so the readout shows. With a hold until 1060, it
        // is skipped at tick 1055 and shown from 1060.
        if (now >= actionBarHeld.getOrDefault(player.getUniqueId(), 0L)) {
            ActionBars.send(player, text);
        }
    }

    /** A line of dust at waist height along the direct line to the
     *  deposit's centre, up to forty blocks out. */
    private static void beam(Player player, Deposit deposit) {
        Location at = player.getLocation();
        double sx = at.getX();
        double sy = at.getY() + 1.0D;
        double sz = at.getZ();
        // Adding 0.5 aims at the middle of the centre block rather than its corner.
        double dx = deposit.centreX() + 0.5D - sx;
        double dz = deposit.centreZ() + 0.5D - sz;
        double length = Math.hypot(dx, dz);
        // Under two blocks of horizontal distance, not even the first point fits before the
        // centre.
        if (length < BEAM_STEP) {
            return; // Too close to draw.
        }
        double ux = dx / length;
        double uz = dz / length;
        // The distance is floored to whole steps and capped. E.g. 7.3 blocks gives 3 points at 2,
        // 4 and 6 blocks, and 100 blocks gives 20 points, ending 40 blocks out.
        int points = (int) Math.min(BEAM_POINTS, length / BEAM_STEP);
        for (int i = 1; i <= points; i++) {
            double d = i * BEAM_STEP;
            // Only the x and z coordinates advance, so the beam stays level at the start height.
            // It is spawned through the player, so only that player sees it.
            player.spawnParticle(Particle.DUST, sx + ux * d, sy, sz + uz * d, 1, 0D, 0D, 0D, 0D, BEAM);
        }
    }
}

/*
 * Turns the current energy segments into dust particles sent to each player separately. draw
 * groups the segments by world id and runs prepare once per segment, so the wire points, pulse
 * positions, colours and midpoint are shared by every player in that world. For each player in a
 * loaded world, sendTo keeps the wires whose midpoint lies within viewBlocks and sorts them
 * nearest first. It then passes their particle costs and the cap to WirePath.fit, and sends only
 * the wires it marks.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.energy.EnergyTable;
import io.corefactory.core.energy.WirePath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Draws every wire and its flowing pulses for the nearby players as
 * {@code DUST} particles. Output is capped per player so a crowded workshop
 * cannot flood the client.
 */
final class WireRenderer {

    /** Spacing between particles along a wire. */
    static final double SPACING = 0.5;

    private static final float WIRE_SIZE = 0.7f;
    private static final float PULSE_SIZE = 0.8f;

    /** How much brighter the pulse is than the wire it slides along. */
    private static final double PULSE_BASE_LIGHT = 0.3;
    private static final double PULSE_FLOW_LIGHT = 0.5;

    private final double viewBlocks;
    private final int cap;

    WireRenderer(double viewBlocks, int cap) {
        this.viewBlocks = viewBlocks;
        // A negative cap is clamped to 0, which makes draw return at once.
        this.cap = Math.max(0, cap);
    }

    /** One wire with everything pre-computed, so the per-player loop stays cheap. */
    private record Drawn(
            double[] middle,
            List<double[]> points,
            List<double[]> pulses,
            Particle.DustOptions wire,
            Particle.DustOptions pulse) {

        /**
         * Particles this wire sends: one per path point plus one per pulse. For example, 10 points
         * and 2 pulses cost 12 against the cap.
         */
        int cost() {
            return points.size() + pulses.size();
        }
    }

    /**
     * Ties a prepared wire to its distance from one player, so the per-player list can be sorted.
     */
    private record Near(Drawn wire, double distance) {}

    void draw(List<EnergyEffects.Segment> segments, long tick) {
        if (cap == 0 || segments.isEmpty()) {
            return;
        }
        // Pulse positions come from the tick counter, so the same tick always yields the same
        // positions.
        double seconds = tick * EnergyTable.SECONDS_PER_TICK;
        Map<UUID, List<Drawn>> byWorld = new HashMap<>();
        for (EnergyEffects.Segment segment : segments) {
            // The prepared wire is built once here and reused for every player in that world.
            byWorld.computeIfAbsent(segment.world(), id -> new ArrayList<>()).add(prepare(segment, seconds));
        }
        for (Map.Entry<UUID, List<Drawn>> entry : byWorld.entrySet()) {
            World world = Bukkit.getWorld(entry.getKey());
            // Segments in a world that is not loaded are skipped.
            if (world == null) {
                continue;
            }
            for (Player player : world.getPlayers()) {
                sendTo(player, entry.getValue());
            }
        }
    }

    private static Drawn prepare(EnergyEffects.Segment segment, double seconds) {
        double[] from = segment.from();
        double[] to = segment.to();
        double length = WirePath.length(from, to);
        double flow = segment.flow();
        int count = WirePath.pulseCount(flow);
        double speed = WirePath.pulseSpeed(flow);
        List<double[]> pulses = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Pulse i is placed at the fraction WirePath.pulseFraction gives from time, speed,
            // wire length, index and count, interpolated between the two ends.
            pulses.add(WirePath.point(from, to, WirePath.pulseFraction(seconds, speed, length, i, count)));
        }
        Particle.DustOptions wire = new Particle.DustOptions(Color.fromRGB(segment.colour()), WIRE_SIZE);
        // Pulse lightness grows with flow: 0.3 + 0.5 × flow. For example, flow 0.4 gives 0.5.
        int bright = WirePath.brighten(segment.colour(), PULSE_BASE_LIGHT + PULSE_FLOW_LIGHT * flow);
        Particle.DustOptions pulse = new Particle.DustOptions(Color.fromRGB(bright), PULSE_SIZE);
        // The midpoint is the only point tested against view distance.
        double[] middle = {
            (from[0] + to[0]) / 2, (from[1] + to[1]) / 2, (from[2] + to[2]) / 2
        };
        return new Drawn(middle, WirePath.path(from, to, SPACING), pulses, wire, pulse);
    }

    private void sendTo(Player player, List<Drawn> wires) {
        Location at = player.getLocation();
        List<Near> near = new ArrayList<>();
        for (Drawn wire : wires) {
            double dx = wire.middle()[0] - at.getX();
            double dy = wire.middle()[1] - at.getY();
            double dz = wire.middle()[2] - at.getZ();
            // Straight-line distance from the player to the midpoint. A long wire with one end
            // near the player is still left out if its middle is farther than viewBlocks.
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance <= viewBlocks) {
                near.add(new Near(wire, distance));
            }
        }
        if (near.isEmpty()) {
            return;
        }
        near.sort(Comparator.comparingDouble(Near::distance));
        // costs keeps the nearest-first order, so drawn[i] below refers to near.get(i).
        int[] costs = new int[near.size()];
        for (int i = 0; i < costs.length; i++) {
            costs[i] = near.get(i).wire().cost();
        }
        boolean[] drawn = WirePath.fit(costs, cap);
        for (int i = 0; i < drawn.length; i++) {
            if (drawn[i]) {
                send(player, near.get(i).wire());
            }
        }
    }

    private static void send(Player player, Drawn wire) {
        for (double[] point : wire.points()) {
            // Spawned through the player, so only that player sees it. A count of 1 with zero
            // offsets puts one particle exactly on the point.
            player.spawnParticle(Particle.DUST, point[0], point[1], point[2], 1, 0.0, 0, 0.0, 0.0, wire.wire());
        }
        for (double[] pulse : wire.pulses()) {
            player.spawnParticle(Particle.DUST, pulse[0], pulse[1], pulse[2], 1, 0.0, 0, 0.0, 0.0, wire.pulse());
        }
    }
}

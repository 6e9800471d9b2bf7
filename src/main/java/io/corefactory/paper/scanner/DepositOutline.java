package io.corefactory.paper.scanner;

import io.corefactory.paper.TickScheduler;
import io.corefactory.paper.energy.EnergyGeometry;

import java.util.List;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/**
 * Draws a dust particle ring at each found deposit's circumference for a
 * number of seconds, visible only to the scanning player.
 *
 * Showing new rings replaces the previous ones rather than stacking, so
 * repeated scans never multiply the particle budget.
 */
final class DepositOutline {
    /** Half a second between passes. */
    static final long PERIOD_TICKS = 10;
    /** Blocks of arc between ring points, before clamping. */
    static final double SPACING = 4.0D;
    private static final int MIN_POINTS = 12;
    private static final int MAX_POINTS = 48;
    private static final int WHITE = 0xFFFFFF;

    record Ring(String world, int centreX, int centreZ, int radius, int rgb) {
    }

    private final TickScheduler ticks;

    DepositOutline(TickScheduler ticks) {
        this.ticks = ticks;
    }

    void show(Player player, List<Ring> rings, int seconds) {
        UUID id = player.getUniqueId();
        cancel(id);
        if (rings.isEmpty()) {
            return;
        }
        int[] passes = {Math.max(1, seconds) * 2};
        String name = nameOf(id);
        ticks.register(name, 0, (int) PERIOD_TICKS, () -> {
            if (--passes[0] < 0 || !player.isOnline()) {
                ticks.remove(name);
                return;
            }
            draw(player, rings);
        });
    }

    void cancel(UUID player) {
        ticks.remove(nameOf(player));
    }

    private static String nameOf(UUID player) {
        return "deposit-outline-" + player;
    }

    private static void draw(Player player, List<Ring> rings) {
        String world = player.getWorld().getName();
        double y = player.getLocation().getY() + 0.1D;
        for (Ring ring : rings) {
            if (!ring.world().equals(world)) {
                continue;
            }
            Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(ring.rgb()), 1.0F);
            int count = points(ring.radius());
            double cx = ring.centreX() + 0.5D;
            double cz = ring.centreZ() + 0.5D;
            for (double[] point : EnergyGeometry.ring(cx, y, cz, ring.radius(), count)) {
                player.spawnParticle(Particle.DUST, point[0], point[1], point[2], 1, 0D, 0D, 0D, 0D, dust);
            }
        }
    }

    /** Points for a ring of the given radius: circumference over spacing,
     *  clamped so small rings still read as rings and large ones stay cheap. */
    static int points(int radius) {
        long wanted = Math.round(2D * Math.PI * radius / SPACING);
        return (int) Math.max(MIN_POINTS, Math.min(MAX_POINTS, wanted));
    }

    /** Uses the first legacy colour code in the name; falls back to white
     *  when there is none. */
    static int colourOf(String name) {
        for (int i = 0; i + 1 < name.length(); i++) {
            if (name.charAt(i) == '&') {
                int rgb = legacy(Character.toLowerCase(name.charAt(i + 1)));
                if (rgb >= 0) {
                    return rgb;
                }
            }
        }
        return WHITE;
    }

    private static int legacy(char code) {
        return switch (code) {
            case '0' -> 0x000000;
            case '1' -> 0x0000AA;
            case '2' -> 0x00AA00;
            case '3' -> 0x00AAAA;
            case '4' -> 0xAA0000;
            case '5' -> 0xAA00AA;
            case '6' -> 0xFFAA00;
            case '7' -> 0xAAAAAA;
            case '8' -> 0x555555;
            case '9' -> 0x5555FF;
            case 'a' -> 0x55FF55;
            case 'b' -> 0x55FFFF;
            case 'c' -> 0xFF5555;
            case 'd' -> 0xFF55FF;
            case 'e' -> 0xFFFF55;
            case 'f' -> 0xFFFFFF;
            default -> -1;
        };
    }
}

package io.corefactory.paper.energy;

import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.paper.TickScheduler;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The visible side of the energy grids: the spark ring of a pylon, the wires, the generator
 * puffs and the grid outlines. All are drawn with particles, not blocks.
 */
public final class EnergyEffects {

    /** Only players this close to an outline point receive its particle. */
    private static final double OUTLINE_VIEW = 96.0;
    /** Ticks between two draws of an outline. */
    private static final long OUTLINE_TICKS = 10L;
    /** Size of the outline dust particles. */
    private static final float OUTLINE_SIZE = 1.0f;

    /** Default distance up to which a wire is drawn. */
    private static final double WIRE_VIEW_BLOCKS = 24.0;
    /** Default cap on the wire particles. */
    private static final int WIRE_PARTICLE_CAP = 320;

    private static final int RING_POINTS = 40;
    private static final double RING_RADIUS = 0.6;
    private static final double RING_HEIGHT = 1.2;

    private final Plugin plugin;
    private final TickScheduler ticks;
    private final WireRenderer wires;
    private long outlineCount;

    /** One wire as the renderer sees it: its ends, its colour and the flow it carries. */
    public record Segment(
            java.util.UUID world, double[] from, double[] to, int colour, double flow) {
    }
    /** One outline's world points and its colour. */
    public record Outline(java.util.UUID world, int colour, java.util.List<double[]> points) {
    }
    /**
     * A generator to be drawn.
     *
     * @param at    the block, as x, y, z
     * @param kind  the generator's kind
     */
    public record GeneratorVisual(
            java.util.UUID world,
            double[] at,
            io.corefactory.core.energy.GeneratorKind kind,
            boolean burning,
            boolean producing) {
    }


    public EnergyEffects(Plugin plugin, TickScheduler ticks) {
        this.plugin = plugin;
        this.ticks = ticks;
        // The config is read only here, so a changed view distance or cap applies only to a new
        // instance.
        this.wires = new WireRenderer(plugin.getConfig().getDouble("energy.wire-view-blocks", WIRE_VIEW_BLOCKS),
                plugin.getConfig().getInt("energy.wire-particle-cap", WIRE_PARTICLE_CAP));
    }

    /** A ring of sparks above the block with a chime, visible to all. */
    public void burst(Location block) {
        World world = block.getWorld();
        if (world == null) {
            return;
        }
        // The ring is centred over the block's middle, RING_HEIGHT above its base.
        double cx = block.getBlockX() + 0.5;
        double cy = block.getBlockY() + RING_HEIGHT;
        double cz = block.getBlockZ() + 0.5;
        for (double[] point : EnergyGeometry.ring(cx, cy, cz, RING_RADIUS, RING_POINTS)) {
            world.spawnParticle(Particle.ELECTRIC_SPARK, point[0], point[1], point[2], 1);
        }
        world.playSound(new Location(world, cx, cy, cz), Sound.BLOCK_NOTE_BLOCK_CHIME,
                SoundCategory.BLOCKS, 1.0f, 1.0f);
    }

    /** Draw the wires of every grid this tick. */
    public void drawWires(java.util.List<Segment> segments, long tick) {
        wires.draw(segments, tick);
    }

    /** Each generator's puff, sent to the players within 48 blocks of it. */
    public void drawGenerators(java.util.List<GeneratorVisual> visuals) {
        for (GeneratorVisual visual : visuals) {
            java.util.Optional<GeneratorLook.Puff> puff = GeneratorLook.puffFor(
                    visual.kind(), visual.burning(), visual.producing());
            org.bukkit.World world = org.bukkit.Bukkit.getWorld(visual.world());
            // No puff for this kind and state, or a world that is not loaded: this generator is
            // skipped.
            if (puff.isEmpty() || world == null) {
                continue;
            }
            Location at = new Location(world, visual.at()[0], visual.at()[1], visual.at()[2]);
            for (Player player : world.getPlayers()) {
                // Only players of the same world are compared, because Location.distance throws
                // for locations in different worlds.
                if (player.getLocation().distance(at) > GeneratorLook.VIEW_BLOCKS) {
                    continue;
                }
                player.spawnParticle(puff.get().particle(), at.getX(), at.getY(), at.getZ(),
                        puff.get().count(), 0.1, 0.1, 0.1, 0.01);
            }
        }
    }

    /**
     * Redraw the supplied outlines every {@link #OUTLINE_TICKS} ticks for the given number of
     * seconds, stopping early when the player goes offline.
     */
    public void showOutlines(Player player, int seconds, java.util.function.Supplier<java.util.List<Outline>> outlines) {
        // One run every OUTLINE_TICKS × 50 ms, so 1000 / 500 gives 2 runs a second and 5 seconds
        // gives 10 draws. A seconds value below 1 counts as 1. The integer division rounds down,
        // and at more than 20 ticks it gives 0, so nothing would be drawn.
        int[] remaining = {Math.max(1, seconds) * (1000 / (int) (OUTLINE_TICKS * 50))};
        // A new name for each call lets several outline shows run at once, and each removes only
        // its own task.
        String name = "energy-outline-" + ++outlineCount;
        ticks.register(name, 0, OUTLINE_TICKS, () -> {
            // The check comes before the draw. With a count of 10 the task draws 10 times, then
            // removes itself on the 11th run.
            if (remaining[0]-- <= 0 || !player.isOnline()) {
                ticks.remove(name);
                return;
            }
            drawOutlines(outlines.get());
        });
    }

    /** Draw traced outlines as dust, for every player within reach of each point. */
    public void drawOutlines(java.util.List<Outline> outlines) {
        for (Outline outline : outlines) {
            World world = Bukkit.getWorld(outline.world());
            if (world == null) {
                continue;
            }
            Particle.DustOptions dust = new Particle.DustOptions(
                    org.bukkit.Color.fromRGB(outline.colour()), OUTLINE_SIZE);
            // The player list is taken once for each outline, not once for each point.
            java.util.List<Player> players = world.getPlayers();
            for (double[] point : outline.points()) {
                for (Player player : players) {
                    if (player.getLocation().distance(new Location(world, point[0], point[1], point[2]))
                            > OUTLINE_VIEW) {
                        continue;
                    }
                    player.spawnParticle(Particle.DUST, point[0], point[1], point[2], 1,
                            0.0, 0.0, 0.0, 0.0, dust);
                }
            }
        }
    }

}

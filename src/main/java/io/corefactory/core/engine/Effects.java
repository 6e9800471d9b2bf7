package io.corefactory.core.engine;

import io.corefactory.core.config.CoreSettings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The sound/particle budget layer.
 *
 * <p>Effects go only to players in the same world within range of their origin.
 * Particle emission is additionally capped per tick.
 */
public final class Effects {

    private CoreSettings settings;
    private int particlesThisTick;
    private Visuals visuals = Visuals.NONE;

    public Effects(CoreSettings settings) {
        this.settings = settings;
    }

    /** Picks up live-reloaded budgets. */
    public void reconfigure(CoreSettings settings) {
        this.settings = settings;
    }

    /** Sets the visual hook; {@code null} means none. */
    public void setVisuals(Visuals visuals) {
        // Null becomes the no-op hook, so visual never has to check.
        this.visuals = visuals == null ? Visuals.NONE : visuals;
    }

    /** Plays a named visual at a location through the visual hook. */
    public void visual(String effect, Location at, double scale) {
        visuals.play(effect, at, scale);
    }

    /** Resets the per-tick particle budget. */
    public void beginTick() {
        particlesThisTick = 0;
    }

    /** Players close enough that an effect is theirs to receive. */
    public List<Player> nearby(Location at, double range) {
        World world = at.getWorld();
        List<Player> out = new ArrayList<>();
        // A location without a world reaches nobody.
        if (world == null) {
            return out;
        }
        // Comparing squared distances saves a square root per player.
        double range2 = range * range;
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(at) <= range2) {
                out.add(player);
            }
        }
        return out;
    }

    /** The detonation sound and flash, with the volume capped at 4. */
    public void boom(Location at, float size) {
        double range = settings.effectViewDistance();
        for (Player player : nearby(at, range)) {
            // Pitch rises slightly with size: size 5 plays at 0.9 + 0.1 = 1.0.
            player.playSound(at, Sound.ENTITY_GENERIC_EXPLODE, (float) Math.min(4, size),
                    0.9F + size * 0.02F);
        }
        particle(at, Particle.EXPLOSION, 1, 0.4, 0, range);
    }

    /** Throws particles at nearby players within the shared budget. */
    public void particle(Location at, Particle particle, int count, double spread,
                         double extra, double range) {
        // Checked before emitting and charged afterwards, so a single call can overshoot the cap
        // by up to count minus one.
        if (particlesThisTick >= settings.particlesPerTick()) {
            return;
        }
        for (Player player : nearby(at, range)) {
            player.spawnParticle(particle, at, count, spread, spread, spread, extra);
        }
        // Charged once per call rather than per receiving player, even when nobody is near.
        particlesThisTick += count;
    }

    /** A coloured dust puff within the shared budget. */
    public void dust(Location at, Color color, float size, double range) {
        if (particlesThisTick >= settings.particlesPerTick()) {
            return;
        }
        Particle.DustOptions options = new Particle.DustOptions(color, size);
        for (Player player : nearby(at, range)) {
            player.spawnParticle(Particle.DUST, at, 1, 0, 0, 0, 0, options);
        }
        particlesThisTick++;
    }

    /** A streak of dust along a line, one puff every {@code step} blocks. */
    public void line(Location from, Location to, Color color, double step, double range) {
        double length = from.distance(to);
        // Points this close together have no usable direction, and dividing by the length would
        // blow up.
        if (length < 0.01) {
            return;
        }
        double dx = (to.getX() - from.getX()) / length;
        double dy = (to.getY() - from.getY()) / length;
        double dz = (to.getZ() - from.getZ()) / length;
        // step must be positive for the loop to advance; a length of 5 with step 1 gives six
        // puffs, each charged to the dust budget.
        for (double d = 0; d <= length; d += step) {
            Location point = from.clone().add(dx * d, dy * d, dz * d);
            dust(point, color, 0.8F, range);
        }
    }
}

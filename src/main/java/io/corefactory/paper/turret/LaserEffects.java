package io.corefactory.paper.turret;

import io.corefactory.core.turret.BeamPlan;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Draws laser beams and their impact bursts as particles.
 *
 * <p>One particle budget is shared by every shot and reset once a tick.
 */
public final class LaserEffects {
    /** Particles per tick, across all shots. */
    static final int PARTICLES_PER_TICK = 160;

    private static final Particle.DustOptions RED =
            new Particle.DustOptions(Color.fromRGB(0xFF, 0x28, 0x28), 0.6f);
    private static final Particle.DustOptions BLUE =
            new Particle.DustOptions(Color.fromRGB(0x4F, 0xB6, 0xFF), 0.6f);

    /** The impact burst's reach around the hit point. */
    private static final double IMPACT_SPREAD = 0.15;
    private static final double IMPACT_SPEED = 0.05;

    private int budget = PARTICLES_PER_TICK;

    /** Opens the tick's budget. Call once per tick, before any shot. */
    public void beginTick() {
        // The budget is reset, not topped up, so unused particles never carry over to the next
        // tick.
        budget = PARTICLES_PER_TICK;
    }

    /**
     * Draws one shot: a beam of particles along {@code direction} from
     * {@code muzzle} and, when {@code impact} is not {@code null}, a burst
     * there. Silent when a shot does not fit into this tick's remaining
     * budget as a whole.
     */
    public void shot(
            World world, Location muzzle, Vector direction,
            BeamPlan plan, Location impact, boolean blue) {
        boolean impacted = impact != null;
        int cost = plan.totalParticles(impacted);
        // All or nothing: a shot is drawn whole or not at all, never as a cut-off beam. The impact
        // burst is part of the cost.
        if (budget < cost) return;
        budget -= cost;

        Particle.DustOptions colour = blue ? BLUE : RED;
        for (int i = 0; i < plan.particles(); i++) {
            Location at = muzzle.clone().add(direction.clone().multiply(plan.distanceOf(i)));
            // Count 1 with zero offsets and speed puts exactly one particle on the beam point.
            world.spawnParticle(Particle.DUST, at, 1, 0, 0, 0, 0, colour);
        }
        if (impacted) {
            if (blue) {
                world.spawnParticle(
                        Particle.DUST, impact, 6,
                        IMPACT_SPREAD, IMPACT_SPREAD, IMPACT_SPREAD, 0, BLUE);
            } else {
                world.spawnParticle(
                        Particle.END_ROD, impact, 6,
                        IMPACT_SPREAD, IMPACT_SPREAD, IMPACT_SPREAD, IMPACT_SPEED);
            }
        }
    }
}

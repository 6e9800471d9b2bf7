package io.corefactory.paper.turret;

import io.corefactory.core.turret.RoundType;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * What a shot looks like: a muzzle flash, and a tracer out to the shot's end point.
 *
 * <p>This class only spawns particles: it owns no tasks and no timers. Every particle is
 * charged against a per-tick budget, and a part of a shot that does not fit is dropped,
 * not deferred. The flash is cheaper than the tracer line, so it is bought first; the
 * line arrives whole or not at all.
 */
public final class TurretEffects {

    /** How many particles the muzzle flash costs. */
    static final int FLASH_PARTICLES = 3;
    /** Points a tracer line is drawn in. */
    static final int TRACER_POINTS = 5;
    /**
     * The whole particle budget for one tick, across all turrets.
     *
     * <p>It is charged in particles rather than shots; whatever is fired, no more than
     * this is spawned in a tick, and the shots that do not fit are simply not seen.
     */
    static final int PARTICLES_PER_TICK = 60;

    /** How far past the barrel's tip, along the aim, the muzzle sits. */
    private static final double MUZZLE_OFFSET = 0.6;

    /** Particles left to spend in the tick in progress. */
    private int budget = PARTICLES_PER_TICK;

    /** Starts a fresh tick's budget. */
    public void beginTick() {
        // Nothing else refills the budget, so once it is spent, shots stay unseen until this runs
        // again.
        budget = PARTICLES_PER_TICK;
    }

    /**
     * Shows one shot: a muzzle flash, and a tracer out to where the shot ended.
     *
     * @param world the turret's world
     * @param barrel the barrel's tip on the device
     * @param aim the unit direction the barrel points
     * @param end where the shot ended
     * @param type the round in the chamber: it decides the tracer's look
     */
    public void shot(World world, Location barrel, Vector aim, Location end, RoundType type) {
        // Both are cloned because Location.add and Vector.multiply change their receiver; barrel
        // and aim stay as the caller passed them. With a unit aim, the muzzle sits 0.6 blocks out
        // from the tip.
        Location muzzle = barrel.clone().add(aim.clone().multiply(MUZZLE_OFFSET));

        // The flash is bought before the line. If it does not fit, it is dropped whole.
        if (budget >= FLASH_PARTICLES) {
            // Spent before spawning, so a later shot in the same tick sees the reduced budget.
            budget -= FLASH_PARTICLES;
            world.spawnParticle(Particle.FLAME, muzzle, FLASH_PARTICLES, 0.03, 0.03, 0.03, 0.01);
        }

        // With less than the line's price left, nothing is drawn rather than a point or two.
        if (budget < TRACER_POINTS) {
            return;
        }
        budget -= TRACER_POINTS;

        // An incendiary round leaves a flame tracer; any other round leaves a crit.
        Particle tracer = type == RoundType.INCENDIARY ? Particle.FLAME : Particle.CRIT;
        // Fractions run 0.2, 0.4, 0.6, 0.8, 1.0, so no point lands on the muzzle itself and the
        // last one lands exactly on end.
        for (int point = 1; point <= TRACER_POINTS; point++) {
            double fraction = point / (double) TRACER_POINTS;
            // end is cloned because subtract changes its receiver; the offset from muzzle to end
            // is scaled by the fraction.
            Location at = muzzle.clone().add(end.clone().subtract(muzzle).multiply(fraction));
            world.spawnParticle(tracer, at, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}

package io.corefactory.core.engine;

import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * Harms and pushes entities around a blast. Damage is dealt through
 * {@code damage(amount, source)} when there is a source, so other plugins see a proper
 * cause.
 */
public final class Explosions {

    private final Effects effects;

    public Explosions(Effects effects) {
        this.effects = effects;
    }

    /** The sound and particle budget. */
    public Effects effects() {
        return effects;
    }

    /** Hurts living things within {@code radius}, the harm falling off toward the rim. */
    public void damage(Location centre, double radius, double maxDamage, Entity source) {
        damage(centre, radius, maxDamage, source, entity -> true);
    }

    /**
     * Hurts living things within {@code radius}, falling off toward the rim, but only
     * those the filter lets through.
     */
    public void damage(Location centre, double radius, double maxDamage, Entity source,
                       java.util.function.Predicate<LivingEntity> filter) {
        World world = centre.getWorld();
        if (world == null || maxDamage <= 0) {
            return;
        }
        // The box query reaches the cube's corners, so the distance check below trims it to a
        // sphere.
        for (Entity entity : world.getNearbyEntities(centre, radius, radius, radius)) {
            if (!(entity instanceof LivingEntity living) || !filter.test(living)) {
                continue;
            }
            double distance = centre.distance(living.getLocation());
            if (distance > radius) {
                continue;
            }
            // Harm falls linearly to zero at the rim: radius 4, a maximum of 10 and a distance of
            // 1 give 7.5.
            double amount = maxDamage * (1 - distance / radius);
            if (amount <= 0) {
                continue;
            }
            if (source != null) {
                // Passing the source lets listeners attribute the damage to that entity.
                living.damage(amount, source);
            } else {
                living.damage(amount);
            }
        }
    }

    /**
     * Flings entities within {@code radius} away from the centre. Strength falls off with
     * distance, and {@code bias} is added to every entity's velocity on top.
     */
    public void push(Location centre, double radius, double strength, Vector bias) {
        World world = centre.getWorld();
        if (world == null) {
            return;
        }
        for (Entity entity : world.getNearbyEntities(centre, radius, radius, radius)) {
            Vector push = entity.getLocation().toVector().subtract(centre.toVector());
            double distance = push.length();
            if (distance > radius) {
                continue;
            }
            // An entity at the centre has no outward direction, so it is lifted straight up.
            Vector dir = distance < 0.01 ? new Vector(0, 1, 0) : push.normalize();
            double falloff = 1 - distance / radius;
            Vector velocity = dir.multiply(strength * falloff);
            // The push adds to the current velocity rather than replacing it, and the bias is
            // added even at the rim, where the falloff is zero.
            entity.setVelocity(entity.getVelocity().add(velocity).add(bias));
        }
    }
}

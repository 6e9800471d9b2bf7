/*
 * Groups four mechanics that act on the entities around the detonation point: potion effects, an
 * upward and outward push, a teleport, and a temporary float. Each detonate reads its radius from
 * the TNT definition and its tuning from ctx.settings, then walks the list from nearby, which
 * trims the world's box query down to a true sphere. Launch and GravityFlip schedule follow-up
 * tasks through the API's scheduleLater, to keep up or undo what they changed after the blast
 * tick. all builds one instance of each from the shared toolkit.
 */
package io.corefactory.core.mechanics;

import io.corefactory.api.CoreFactoryApi;
import io.corefactory.api.DetonationContext;
import io.corefactory.api.Mechanic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

final class EntityMechanics {

    private EntityMechanics() { }

    /**
     * Returns an unmodifiable List.of, so a caller must copy it before adding to it; Mechanics.all
     * does this with addAll.
     */
    static List<Mechanic> all(Toolkit kit) {
        return List.of(new Concussion(kit), new Launch(kit), new Teleport(kit), new GravityFlip(kit));
    }

    // -----------------------------------------------------------------------------------------

    /** No blocks – the air itself is the weapon: slowness, nausea and blindness. */
    static final class Concussion extends AbstractMechanic {
        Concussion(Toolkit kit) {
            super("concussion", "No block damage. Slows, nauseates and blinds everything in range.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            // Seconds are clamped to at least 1 and then turned into ticks at 20 per second, so a
            // setting of 0 or less still gives 20 ticks, and the default of 8 gives 160.
            int slow = Math.max(1, ctx.settings().getInt("slowness-seconds", 8)) * 20;
            int nausea = Math.max(1, ctx.settings().getInt("nausea-seconds", 12)) * 20;
            int blind = Math.max(1, ctx.settings().getInt("blindness-seconds", 5)) * 20;
            Location origin = ctx.origin();
            for (Entity entity : nearby(origin, radius)) {
                if (entity instanceof LivingEntity living) {
                    // Amplifier 2 is the third level of slowness, while nausea and blindness stay
                    // at their first level (amplifier 0).
                    living.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slow, 2));
                    living.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, nausea, 0));
                    living.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, blind, 0));
                }
            }
            kit.effects().boom(origin, 2.0f);
            kit.effects().particle(origin, Particle.SONIC_BOOM, 1, 0, 0, 64);
        }
    }

    /** Throws everything in range up and outward. */
    static final class Launch extends AbstractMechanic {
        Launch(Toolkit kit) {
            super("launch", "Knocks everything in range upward and outward. Fall damage is cancelled.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            double up = ctx.settings().getDouble("up", 1.4);
            double radial = ctx.settings().getDouble("radial", 1.6);
            Location origin = ctx.origin();
            kit.explosions().push(origin, radius, radial, new Vector(0, up, 0));
            // Reset accumulated fall distance for everything caught in the launch, and keep it reset until they land.
            CoreFactoryApi api = ctx.api();
            for (Entity entity : nearby(origin, radius)) {
                if (entity instanceof LivingEntity living) {
                    living.setFallDistance(0f);
                    holdFallDistance(api, living);
                }
            }
            // The damage setting defaults to 0 here, so this mechanic hurts entities only when the
            // definition sets a damage value.
            kit.explosions().damage(origin, radius, damage(ctx, 0d), ctx.source());
            kit.effects().boom(origin, 2.0f);
        }

        /**
         * Reschedules itself one tick later while the entity is still valid and airborne. The
         * chain stops on the first tick that finds the entity removed, or on the ground with no
         * upward velocity. Each launched entity gets its own self-renewing chain, and an entity
         * that never lands keeps its chain running.
         */
        private static void holdFallDistance(CoreFactoryApi api, LivingEntity living) {
            api.scheduleLater(1, () -> {
                if (!living.isValid() || (living.isOnGround() && living.getVelocity().getY() <= 0)) {
                    return;
                }
                living.setFallDistance(0f);
                holdFallDistance(api, living);
            });
        }
    }

    /** Teleports everything in radius to a target or a random nearby spot. */
    static final class Teleport extends AbstractMechanic {
        Teleport(Toolkit kit) {
            super("teleport", "Teleports entities in range to a set target, or to a random spot nearby.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            double offset = ctx.settings().getDouble("random-offset", 10);
            Location origin = ctx.origin();
            World world = ctx.world();
            Location destination = null;
            // A target stored on the placed TNT takes priority; its block coordinates are shifted
            // by 0.5 on x and z to reach the block centre.
            if (ctx.placed() != null && ctx.placed().target() != null) {
                destination = ctx.placed().target().clone().add(0.5, 0, 0.5);
            }
            if (destination == null) {
                ThreadLocalRandom random = ThreadLocalRandom.current();
                // nextDouble*2-1 lies in [-1, 1), so the shift stays within plus or minus offset.
                // For example, offset 10 and a draw of 0.8 give (0.8*2-1)*10 = 6, so x becomes the
                // origin block x plus 6.
                int x = origin.getBlockX() + (int) Math.round((random.nextDouble() * 2 - 1) * offset);
                int z = origin.getBlockZ() + (int) Math.round((random.nextDouble() * 2 - 1) * offset);
                // The landing height is one above the y that getHighestBlockYAt reports for the
                // chosen column.
                int y = world.getHighestBlockYAt(x, z) + 1;
                destination = new Location(world, x + 0.5, y, z + 0.5);
            }
            kit.effects().particle(origin, Particle.PORTAL, 30, 0.5, 0.4, 64);
            for (Entity entity : nearby(origin, radius)) {
                // Only living entities are moved.
                if (!(entity instanceof LivingEntity) || entity instanceof TNTPrimed) {
                    continue;
                }
                Location from = entity.getLocation();
                // Each entity keeps its offset from the origin, as well as its yaw and pitch, so a
                // group arrives in the same layout. An entity standing 2 blocks east of the origin
                // lands 2 blocks east of the destination.
                Location to = destination.clone().add(
                        from.getX() - origin.getX(), from.getY() - origin.getY(), from.getZ() - origin.getZ());
                to.setYaw(from.getYaw());
                to.setPitch(from.getPitch());
                entity.teleport(to);
            }
            kit.effects().particle(destination, Particle.PORTAL, 30, 0.5, 0.4, 64);
        }
    }

    /** Makes everything in range float upward for a while, then fall again. */
    static final class GravityFlip extends AbstractMechanic {
        GravityFlip(Toolkit kit) {
            super("gravity_flip", "Makes everything in range float upward for a while, then fall again.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            // At least 10 ticks. This one value sets how long player levitation lasts and how long
            // other entities wait before their gravity is restored.
            int duration = Math.max(10, ctx.settings().getInt("duration-ticks", 100));
            double lift = ctx.settings().getDouble("lift", 0.9);
            CoreFactoryApi api = ctx.api();
            Location origin = ctx.origin();
            for (Entity entity : nearby(origin, radius)) {
                if (!(entity instanceof LivingEntity living) || entity instanceof TNTPrimed) {
                    continue;
                }
                // Players get a levitation effect plus an upward kick; other living entities
                // instead have gravity switched off directly.
                if (living instanceof Player player) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, duration, 0));
                    player.setVelocity(new Vector(0, lift, 0));
                } else {
                    // The gravity flag is captured per entity, so an entity that already had
                    // gravity off keeps it off after the restore.
                    boolean original = living.hasGravity();
                    living.setGravity(false);
                    living.setVelocity(new Vector(0, lift, 0));
                    // Restore the original gravity once the duration ends, if the entity still exists.
                    api.scheduleLater(duration, () -> {
                        if (living.isValid()) {
                            living.setGravity(original);
                        }
                    });
                }
            }
            kit.effects().boom(origin, 2.0f);
            kit.effects().particle(origin, Particle.END_ROD, 40, radius * 0.5, 0.3, 64);
        }
    }

    // -----------------------------------------------------------------------------------------

    static List<Entity> nearby(Location origin, double radius) {
        List<Entity> out = new ArrayList<>();
        World world = origin.getWorld();
        if (world == null) {
            return out;
        }
        for (Entity entity : world.getNearbyEntities(origin, radius, radius, radius)) {
            if (entity.getLocation().distanceSquared(origin) <= radius * radius) {
                out.add(entity);
            }
        }
        return out;
    }
}

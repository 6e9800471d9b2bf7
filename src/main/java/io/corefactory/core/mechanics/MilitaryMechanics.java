/*
 * Supplies two mechanics through all(). Biological fires a small blast, then runs a repeating task
 * that poisons or withers living entities within the radius and turns randomly sampled plant
 * blocks into dirt path or air. Napalm follows a dropped item each tick until it lands or times
 * out, then detonates there with its last horizontal velocity, which detonate() uses to stretch a
 * fire ellipse along the fall. Both read tuning from ctx.settings() with fallback defaults and
 * push block edits as a BlockChangeSet through submit(). Random choices come from
 * ThreadLocalRandom, so block patterns differ between detonations.
 */
package io.corefactory.core.mechanics;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.CoreFactoryApi;
import io.corefactory.api.DetonationContext;
import io.corefactory.api.Mechanic;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.engine.Tasks;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Military goods: biological warfare and napalm.
 */
final class MilitaryMechanics {

    private MilitaryMechanics() {}

    /**
     * List.of returns an unmodifiable list, in the order Biological then Napalm.
     */
    static List<Mechanic> all(Toolkit kit) {
        return List.of(new Biological(kit), new Napalm(kit));
    }

    /** A small burst that releases a lingering agent cloud. */
    static final class Biological extends AbstractMechanic {

        Biological(Toolkit kit) {
            super("biological", "A small burst and a lingering cloud: sickens creatures, withers plants.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            final double R = ctx.tnt().radius();
            // For R = 10 the default is max(2, 3.5) = 3.5; for R = 4 the floor of 2 wins over 1.4.
            // The empty consumer adds no extra block changes to the burst.
            final double burstR = ctx.settings().getDouble("burst-radius", Math.max(2.0, R * 0.35));
            kit.blast().run(ctx, burstR, 4.0, 2.0, set -> { });

            // The lower bounds keep a config value from producing a near-empty run: at least 5
            // seconds, at least 10 ticks between rounds and at least 20 samples per round.
            final int durationSeconds = Math.max(5, ctx.settings().getInt("duration-seconds", 30));
            final int intervalTicks = Math.max(10, ctx.settings().getInt("tick-interval", 20));
            final int samples = Math.max(20, ctx.settings().getInt("samples", 180));
            final double playerDamage = ctx.settings().getDouble("player-damage", 1.0);
            final double mobDamage = ctx.settings().getDouble("mob-damage", 2.0);

            final Location origin = ctx.origin();
            final World world = ctx.world();
            final CoreFactoryApi api = ctx.api();
            // At 20 ticks per second the defaults give 30 * 20 / 20 = 30 rounds; integer division
            // drops any remainder, so 30 seconds at 40 ticks gives 15 rounds.
            final int rounds = (durationSeconds * 20) / intervalTicks;

            // Each step repeats the full creature pass and terrain pass; the completion runnable
            // is empty, so nothing extra happens when the rounds end.
            Tasks.repeat(api.plugin(), intervalTicks, rounds, step -> {
                // Creature effects: players are poisoned + glancingly damaged, mobs withered.
                for (Entity e : world.getNearbyEntities(origin, R, R, R)) {
                    if (!(e instanceof LivingEntity living)) continue;
                    // getNearbyEntities queries a box, so this distance check trims it to the
                    // sphere of radius R.
                    if (living.getLocation().distance(origin) > R) continue;
                    if (living instanceof Player) {
                        // The 100-tick effect outlasts the default 20-tick interval, so a creature
                        // that stays in the cloud keeps having it reapplied.
                        living.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 0));
                        living.damage(playerDamage);
                    } else {
                        living.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 100, 0));
                        living.damage(mobDamage);
                    }
                }

                // Terrain effects: wither plants in a random sample of the sphere.
                ThreadLocalRandom random = ThreadLocalRandom.current();
                BlockChangeSet set = new BlockChangeSet(samples);
                for (int i = 0; i < samples; i++) {
                    // Uniform random point inside the sphere.
                    double x, y, z;
                    // Rejection sampling: a point in the cube is retried until it lies inside the
                    // sphere, which accepts about π/6 (roughly 52%) of tries.
                    do {
                        x = (random.nextDouble() * 2 - 1) * R;
                        y = (random.nextDouble() * 2 - 1) * R;
                        z = (random.nextDouble() * 2 - 1) * R;
                    } while (x * x + y * y + z * z > R * R);
                    // Math.floor rather than a plain cast, so an offset of -0.3 maps to block -1
                    // instead of 0.
                    int bx = origin.getBlockX() + (int) Math.floor(x);
                    int by = origin.getBlockY() + (int) Math.floor(y);
                    int bz = origin.getBlockZ() + (int) Math.floor(z);
                    Block block = world.getBlockAt(bx, by, bz);
                    BlockData faded = wither(block.getType());
                    // Non-plant blocks and protected blocks are left out of the change set.
                    if (faded == null || api.protection().isProtected(block)) continue;
                    set.set(bx, by, bz, faded);
                }
                // One change set per round is submitted, even when no sampled block qualified.
                submit(ctx, set);
                kit.effects().particle(origin, Particle.COMPOSTER, 30, 0.5 * R, 0.05, R * 2 + 16);
            }, () -> { });
        }

        /** The plant-matter a biological agent kills, or {@code null} for blocks it leaves alone. */
        private static BlockData wither(Material type) {
            // Apart from the exact names, matching is by substring or suffix, so any material
            // whose name contains FLOWER, SAPLING or MUSHROOM, or ends in _LEAVES, becomes air.
            String name = type.name();
            if (type == Material.GRASS_BLOCK) return Material.DIRT_PATH.createBlockData();
            if (name.endsWith("_LEAVES") || name.contains("FLOWER") || name.contains("SAPLING")
                    || name.contains("MUSHROOM") || name.equals("SHORT_GRASS") || name.equals("TALL_GRASS")
                    || name.equals("FERN") || name.equals("LARGE_FERN") || name.equals("GRASS")) {
                return Material.AIR.createBlockData();
            }
            return null;
        }
    }

    /**
     * Napalm ignites where it <em>lands</em>, not where it is thrown. The item rides its throw arc and
     * ignites on first ground contact, or after 200 ticks at the latest.
     */
    static final class Napalm extends AbstractMechanic {

        Napalm(Toolkit kit) {
            super("napalm", "Detonates where it lands, spreading fire along its fall. Throw it to use it.", kit);
        }

        @Override
        public void onDropped(Item item, TntDefinition tnt, CoreFactoryApi api) {
            // A one-element array gives the anonymous runnable a slot it can update, since a
            // captured local must be effectively final.
            final Vector[] drift = {item.getVelocity()};
            // Runs every tick after a one-tick delay. An item that is no longer valid stops the
            // task without detonating.
            new BukkitRunnable() {
                private int life;

                @Override
                public void run() {
                    life++;
                    if (!item.isValid()) { cancel(); return; }
                    // Ground contact only counts after the first two ticks.
                    if ((item.isOnGround() && life > 2) || life > 200) {
                        cancel();
                        Location at = item.getLocation();
                        // drift is refreshed only after the landing check, so the direction comes
                        // from the previous tick's velocity, not the landing tick's; the vertical
                        // part is dropped.
                        Vector horizontal = new Vector(drift[0].getX(), 0, drift[0].getZ());
                        item.remove();
                        // The item is removed before detonating, and the null placed value marks
                        // the detonation as thrown, which detonate() checks before reading the
                        // direction.
                        api.detonate(tnt.id(), at, null, horizontal, 0);
                        return;
                    }
                    drift[0] = item.getVelocity();
                }
            }.runTaskTimer(api.plugin(), 1L, 1L);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            final double R = ctx.tnt().radius();
            final double stretch = ctx.settings().getDouble("stretch", 1.6);

            // Carry-over from the throw shapes the burn as an ellipse along the fall.
            Vector drift = ctx.placed() == null ? ctx.direction() : null;
            Vector horizontal = drift == null ? new Vector() : new Vector(drift.getX(), 0, drift.getZ());
            double speed = horizontal.length();
            // Below speed 0.05 the axis defaults to +X and along equals R. Example: R = 4, stretch
            // 1.6, speed 0.3 gives along = 4 * (1 + 1.6 * 0.5) = 7.2; any speed of 0.6 or more
            // caps the factor at 1, giving 10.4.
            double dirX = speed > 0.05 ? horizontal.getX() / speed : 1;
            double dirZ = speed > 0.05 ? horizontal.getZ() / speed : 0;
            double along = speed > 0.05 ? R * (1 + stretch * Math.min(1, speed / 0.6)) : R;
            double across = R;

            final Vector axis = new Vector(dirX, 0, dirZ);
            // pend is axis turned 90 degrees in the horizontal plane.
            final Vector pend = new Vector(-dirZ, 0, dirX);
            final Location origin = ctx.origin();
            final World world = ctx.world();
            final ThreadLocalRandom random = ThreadLocalRandom.current();
            // Since along is never below across, a square of half-size ceil(along) covers the
            // ellipse however it is rotated.
            int r = (int) Math.ceil(along);
            BlockChangeSet set = new BlockChangeSet();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // a and b project the offset onto the travel axis and its perpendicular, and
                    // the ellipse test keeps only cells inside.
                    double a = dx * axis.getX() + dz * axis.getZ();
                    double b = dx * pend.getX() + dz * pend.getZ();
                    if (a * a / (along * along) + b * b / (across * across) > 1) continue;
                    // About 8% of cells inside the ellipse are skipped, leaving gaps in the burn.
                    if (random.nextDouble() < 0.08) continue;
                    int bx = origin.getBlockX() + dx;
                    int bz = origin.getBlockZ() + dz;
                    int groundY = groundAt(world, bx, origin.getBlockY(), bz);
                    if (groundY == Integer.MIN_VALUE) continue;
                    Block ground = world.getBlockAt(bx, groundY, bz);
                    // One roll drives both choices: below 0.05 the unprotected ground becomes
                    // magma, and below 0.012 the block above gets lava instead of fire, so a lava
                    // cell sits on magma unless its ground is protected.
                    double roll = random.nextDouble();
                    if (roll < 0.05 && !ctx.api().protection().isProtected(ground)) {
                        set.set(bx, groundY, bz, Material.MAGMA_BLOCK.createBlockData());
                    }
                    if (world.getBlockAt(bx, groundY + 1, bz).getType().isAir()) {
                        set.set(bx, groundY + 1, bz,
                                roll < 0.012 ? Material.LAVA.createBlockData() : Material.FIRE.createBlockData());
                    }
                }
            }
            submit(ctx, set);

            // No fire and no block breaking from this explosion; the sized entity damage comes
            // separately from kit.explosions() with a base of 4.0.
            world.createExplosion(origin, 1.2f, false, false);
            kit.explosions().damage(origin, R, damage(ctx, 4.0), ctx.source());
            kit.effects().boom(origin, 2f);
            kit.effects().particle(origin, Particle.FLAME, 40, 0.5 * R, 0.1, 64);
        }

        /** Topmost solid block from {@code y + 3} down to {@code y - 6} in column {@code (x, z)}, or min-int if none. */
        private static int groundAt(World world, int x, int y, int z) {
            // Scans ten levels from top to bottom and returns the first solid one, so an overhang
            // within three blocks above the origin counts as ground.
            for (int yy = y + 3; yy >= y - 6; yy--) {
                Block block = world.getBlockAt(x, yy, z);
                if (block.getType().isSolid() && !block.getType().isAir()) return yy;
            }
            return Integer.MIN_VALUE;
        }
    }
}

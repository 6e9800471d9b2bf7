/*
 * Provides seven blast mechanics that change the shape, direction or timing of a detonation. Each
 * one extends AbstractMechanic and gets its services from the shared Toolkit. Each detonate reads
 * tuning values from the context's settings, which all have defaults. It collects block edits in a
 * BlockChangeSet over a Shapes sphere or filtered scan, hands the set to submit, and then applies
 * entity damage and effects through the toolkit. The timed variants spread work over ticks through
 * Tasks.repeat or scheduleLater, and keep per-detonation state, such as floating debris, in local
 * variables captured by those callbacks.
 */
package io.corefactory.core.mechanics;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.CoreFactoryApi;
import io.corefactory.api.DetonationContext;
import io.corefactory.api.Mechanic;
import io.corefactory.api.PlacedTnt;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.engine.Shapes;
import io.corefactory.core.engine.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.util.Vector;

/** Mechanics built around the shape, direction or timing of the blast. */
final class StructuralMechanics {

    private StructuralMechanics() {
    }

    /**
     * Builds a new instance of every mechanic, all sharing the one toolkit; List.of returns an
     * unmodifiable list.
     */
    static List<Mechanic> all(Toolkit kit) {
        return List.of(new ChainReaction(kit), new ShapedCharge(kit), new GravityWell(kit),
                new Implosion(kit), new FuseLinked(kit), new DelayedCascade(kit),
                new FourDimensional(kit));
    }

    /**
     * Measures from the centre of block (x, y, z), hence the +0.5 on each axis, to the exact
     * origin. For example, block (3,4,5) and origin (3.5,4.5,5.5) give 0, and block (5,4,5) gives
     * 2.
     */
    static double distance(int x, int y, int z, Location origin) {
        double dx = x + 0.5 - origin.getX();
        double dy = y + 0.5 - origin.getY();
        double dz = z + 0.5 - origin.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Detonates nearby TNT in a wave, one delay step per block. */
    static final class ChainReaction extends AbstractMechanic {
        ChainReaction(Toolkit kit) {
            super("chain_reaction", "Detonates nearby TNT in a rolling wave, one delay step per block.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            double stepPerBlock = ctx.settings().getDouble("delay-per-block", 3.0);
            // With radius 4 and no setting, chain-radius defaults to 6.4, so TNT up to 2.4 blocks
            // past the crater edge is relayed.
            double chainRadius = ctx.settings().getDouble("chain-radius", radius * 1.6);

            // The main blast runs first with the same per-block step; its change-set callback does
            // nothing, so the carved set is left as the blast built it.
            kit.blast().run(ctx, radius, damage(ctx, 10.0), stepPerBlock, set -> {});

            var world = ctx.world();
            Location origin = ctx.origin();
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), chainRadius,
                    world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                        double distance = distance(x, y, z, origin);
                        // TNT within the blast radius is left to the main blast, so only the ring
                        // between radius and chainRadius is searched.
                        if (distance <= radius) {
                            return;
                        }
                        if (world.getBlockAt(x, y, z).getType() == Material.TNT) {
                            // The block's distance is passed along with stepPerBlock, so igniteAt
                            // can stagger farther TNT later.
                            kit.blast().igniteAt(ctx, world, x, y, z, distance, stepPerBlock);
                        }
                    });
        }
    }

    /** A directed explosion: a cone carved along the direction it was placed facing. */
    static final class ShapedCharge extends AbstractMechanic {
        ShapedCharge(Toolkit kit) {
            super("shaped_charge", "Blasts a cone along the direction it was placed facing.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            Vector axis = axis(ctx);
            double length = ctx.settings().getDouble("length", ctx.tnt().radius());
            // The half-angle is compared through its cosine: 25 degrees gives about 0.906, and a
            // target passes when the cosine of its angle from the axis is at least that value.
            double coneRadians = Math.toRadians(ctx.settings().getDouble("cone-degrees", 25));
            double cosine = Math.cos(coneRadians);
            double damage = damage(ctx, 14.0);
            Location origin = ctx.origin();
            var world = ctx.world();

            BlockChangeSet set = new BlockChangeSet();
            // Shapes.scan applies the cone filter to each offset from the centre before the block
            // callback runs; only blocks that pass breakable are turned to air.
            Shapes.scan(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), length,
                    world.getMinHeight(), world.getMaxHeight() - 1,
                    (dx, dy, dz) -> inCone(dx, dy, dz, axis, length, cosine),
                    (x, y, z) -> {
                        if (breakable(ctx, world.getBlockAt(x, y, z))) {
                            set.set(x, y, z, Material.AIR.createBlockData());
                        }
                    });
            submit(ctx, set);

            // Entities use the same cone test, on their exact position relative to the origin
            // rather than on block centres, so only those inside the cone are damaged.
            kit.explosions().damage(origin, length, damage, ctx.source(),
                    living -> inCone(living.getLocation().getX() - origin.getX(),
                            living.getLocation().getY() - origin.getY(),
                            living.getLocation().getZ() - origin.getZ(), axis, length, cosine));
            // Draws the cone's axis from the origin to its tip, length blocks away.
            kit.effects().line(origin, origin.clone().add(axis.clone().multiply(length)),
                    Color.fromRGB(0xFF8A2B), 1.0, 96.0);
            kit.effects().boom(origin, 3f);
        }

        /**
         * Uses the placement direction when there is one, otherwise the default-direction setting,
         * where a missing second or third entry counts as 0. A vector shorter than 0.01 falls back
         * to +X, because normalising a zero vector yields NaN. The result is a normalised clone,
         * so the context's vector stays unchanged.
         */
        private static Vector axis(DetonationContext ctx) {
            Vector direction = ctx.direction();
            if (direction == null) {
                double[] fallback = ctx.settings().getDoubleArray("default-direction", new double[] {1, 0, 0});
                direction = new Vector(fallback[0], fallback.length > 1 ? fallback[1] : 0,
                        fallback.length > 2 ? fallback[2] : 0);
            }
            if (direction.lengthSquared() < 0.0001) {
                return new Vector(1, 0, 0);
            }
            return direction.clone().normalize();
        }

        /**
         * With axis (1,0,0) and cosine 0.906, offset (3,1,0) has distance 3.16 and dot 0.949, so
         * it is inside. Offset (3,2,0) has dot 0.832, so it is outside. Offsets under 0.5 are
         * rejected, which also avoids dividing by a zero distance.
         */
        private static boolean inCone(double dx, double dy, double dz, Vector axis, double length, double cosine) {
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance < 0.5 || distance > length) {
                return false;
            }
            double dot = (dx * axis.getX() + dy * axis.getY() + dz * axis.getZ()) / distance;
            return dot >= cosine;
        }
    }

    /** Sucks blocks and entities toward the centre before the crater forms. */
    static final class GravityWell extends AbstractMechanic {
        GravityWell(Toolkit kit) {
            super("gravity_well", "Sucks blocks and entities into the centre before the crater forms.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            // Clamped to at least one tick, so the pull always runs once before the crater.
            int pullTicks = Math.max(1, ctx.settings().getInt("pull-ticks", 40));
            double strength = ctx.settings().getDouble("pull-strength", 0.45);
            int maxDebris = ctx.settings().getInt("max-debris", 300);
            double craterFraction = ctx.settings().getDouble("crater-fraction", 0.5);
            double damage = damage(ctx, 6.0);
            Location origin = ctx.origin();
            var world = ctx.world();

            List<FallingBlock> floating = new ArrayList<>();
            BlockChangeSet set = new BlockChangeSet();
            ThreadLocalRandom random = ThreadLocalRandom.current();

            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), radius,
                    world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                        // A coin flip decides whether each candidate block is lifted, so roughly
                        // half the sphere floats, and lifting stops once maxDebris blocks float.
                        // The remaining blocks stay in place for the later crater.
                        if (floating.size() >= maxDebris || random.nextBoolean()) {
                            return;
                        }
                        Block block = world.getBlockAt(x, y, z);
                        if (!breakable(ctx, block)) {
                            return;
                        }
                        // The block is copied into a falling block at its centre, with gravity,
                        // item drops and entity damage switched off. Its position is queued as
                        // air, so the floating copy takes its place once the set is submitted.
                        FallingBlock falling = world.spawnFallingBlock(
                                new Location(world, x + 0.5, y + 0.5, z + 0.5), block.getBlockData());
                        falling.setGravity(false);
                        falling.setDropItem(false);
                        falling.setHurtEntities(false);
                        floating.add(falling);
                        set.set(x, y, z, Material.AIR.createBlockData());
                    });
            submit(ctx, set);

            // Runs the pull step every tick for pullTicks steps, then the completion callback.
            // Both callbacks share the floating list and the origin.
            Tasks.repeat(ctx.api().plugin(), 1L, pullTicks, step -> {
                for (FallingBlock falling : floating) {
                    if (!falling.isValid()) {
                        continue;
                    }
                    Vector toward = origin.toVector().subtract(falling.getLocation().toVector());
                    double distance = toward.length();
                    // Debris within half a block of the centre is skipped, because normalising a
                    // near-zero vector has no useful direction.
                    if (distance < 0.5) {
                        continue;
                    }
                    // Speed rises toward the centre as strength × (1 + 2 × (1 − min(1, d/r))).
                    // With strength 0.45 and radius 8, a block 4 away moves at 0.9, one at the
                    // edge at 0.45, and one near the centre at up to 1.35.
                    falling.setVelocity(toward.normalize().multiply(strength * (1 + 2 * (1 - Math.min(1, distance / radius)))));
                }
                // Passes a negated fraction of the pull strength to the push; 0.45 gives −0.135 on
                // every tick.
                kit.explosions().push(origin, radius, -strength * 0.3, new Vector());
                kit.effects().particle(origin, Particle.PORTAL, 6, radius * 0.4, 0.2, 64);
            }, () -> {
                // The floating copies are removed before the smaller crater is blasted at radius ×
                // craterFraction, for example 8 × 0.5 = 4.
                floating.forEach(Entity::remove);
                kit.blast().run(ctx, radius * craterFraction, damage, 2, craterSet -> {});
            });
        }
    }

    /** Collapses blocks instead of scattering them: they pack into a dense core. */
    static final class Implosion extends AbstractMechanic {
        Implosion(Toolkit kit) {
            super("implosion", "Collapses blocks into a dense core at the centre instead of scattering them.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            // The core radius defaults to a quarter of the blast radius, so radius 8 gives a core
            // of 2.
            double coreRadius = ctx.settings().getDouble("core-radius", radius * 0.25);
            var coreData = data(ctx.settings().getString("core-material", "BLACK_CONCRETE"), Material.BLACK_CONCRETE);
            Location origin = ctx.origin();
            var world = ctx.world();

            // carve builds the crater set without submitting it. The core sphere is then written
            // into the same set, after the carve, so a single submit applies both.
            BlockChangeSet set = kit.blast().carve(ctx, radius, 2);
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), coreRadius,
                    world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                        Block block = world.getBlockAt(x, y, z);
                        // Protected blocks and TNT keep their current state. This check asks the
                        // protection service directly instead of calling breakable.
                        if (ctx.api().protection().isProtected(block) || block.getType() == Material.TNT) {
                            return;
                        }
                        set.set(x, y, z, coreData);
                    });
            submit(ctx, set);

            // The pull-strength setting is negated before the push, so the default becomes −1.2.
            kit.explosions().push(origin, radius, -ctx.settings().getDouble("pull-strength", 1.2), new Vector());
            kit.explosions().damage(origin, radius, damage(ctx, 4.0), ctx.source());
            kit.effects().boom(origin, 2f);
            kit.effects().particle(origin, Particle.SMOKE, 40, 0.5, 0.05, 64);
        }
    }

    /** Ignition is relayed along fuse links rather than started directly. */
    static final class FuseLinked extends AbstractMechanic {
        FuseLinked(Toolkit kit) {
            super("fuse_linked", "Does not explode. Ignition relays along its fuse links to every linked TNT.", kit);
        }

        @Override
        public Mechanic.IgnitionMode ignitionMode() {
            return Mechanic.IgnitionMode.PERSISTENT;
        }

        @Override
        public int placedTickInterval() {
            // The placed-tick hook below runs at this interval of 10 ticks, redrawing the link
            // lines each time.
            return 10;
        }

        @Override
        public void onPlacedTick(PlacedTnt placed, TntDefinition tnt, CoreFactoryApi api) {
            // Both ends of each line are offset by 0.5, so the lines run between block centres.
            Location from = placed.location().clone().add(0.5, 0.5, 0.5);
            for (Location link : placed.links()) {
                kit.effects().line(from, link.clone().add(0.5, 0.5, 0.5), Color.RED, 0.75, 48);
            }
        }

        @Override
        public void detonate(DetonationContext ctx) {
            int delayPerLink = Math.max(1, ctx.settings().getInt("link-delay", 4));
            if (ctx.placed() != null) {
                // The links are copied into a fixed snapshot before scheduling. Without a placed
                // record nothing is relayed, and only the spark effect plays.
                List<Location> links = List.copyOf(ctx.placed().links());
                for (int i = 0; i < links.size(); i++) {
                    var target = ctx.api().placedAt(links.get(i));
                    // A link with no placed TNT is skipped but keeps its index. With link-delay 4,
                    // links fire at 4, 8 and 12 ticks even if the middle one is missing.
                    if (target.isEmpty()) {
                        continue;
                    }
                    var linked = target.get();
                    // Each linked TNT is ignited with the original source, so damage from the
                    // relay is credited to the same source.
                    ctx.api().scheduleLater((long) (i + 1) * delayPerLink,
                            () -> ctx.api().ignite(linked, ctx.source()));
                }
            }
            kit.effects().particle(ctx.origin(), Particle.ELECTRIC_SPARK, 12, 0.3, 0.1, 32);
        }
    }

    /** Explodes in waves of small submunitions, spaced by ticks. */
    static final class DelayedCascade extends AbstractMechanic {
        DelayedCascade(Toolkit kit) {
            super("delayed_cascade", "Explodes in waves of small submunitions, spaced by ticks.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            int waves = Math.max(1, ctx.settings().getInt("waves", 3));
            int interval = Math.max(1, ctx.settings().getInt("wave-interval", 6));
            // Waves, interval and submunitions are each clamped to at least 1, so there is always
            // at least one burst.
            int submunitions = Math.max(1, ctx.settings().getInt("submunitions", 6));
            double spread = ctx.settings().getDouble("spread", ctx.tnt().radius());
            double subRadius = ctx.settings().getDouble("submunition-radius", ctx.tnt().radius() * 0.35);
            double damage = damage(ctx, 6.0);

            for (int wave = 0; wave < waves; wave++) {
                // Wave n is scheduled n × interval ticks later, so the defaults fire at 0, 6 and
                // 12 ticks. Random centres are drawn when each wave runs, not in advance.
                ctx.api().scheduleLater((long) wave * interval, () -> {
                    ThreadLocalRandom random = ThreadLocalRandom.current();
                    for (int i = 0; i < submunitions; i++) {
                        double angle = random.nextDouble() * Math.PI * 2;
                        // Taking the square root of a uniform value spreads centres evenly over
                        // the disc's area instead of bunching them near the middle. The y offset
                        // is 0, so every centre stays level with the origin.
                        double distance = Math.sqrt(random.nextDouble()) * spread;
                        Location centre = ctx.origin().clone().add(Math.cos(angle) * distance, 0,
                                Math.sin(angle) * distance);
                        // Each submunition gets its own context at its centre, with depth one
                        // higher and no placed record, and runs as a separate smaller blast.
                        DetonationContext sub = new DetonationContext(ctx.tnt(), centre, ctx.source(),
                                ctx.direction(), null, ctx.depth() + 1, ctx.api());
                        kit.blast().run(sub, subRadius, damage, 2, set -> {});
                    }
                });
            }
        }
    }

    /**
     * Carves successive 3D slices of a four-dimensional sphere over a few ticks, so the crater's
     * silhouette morphs as it opens: unpredictable and dangerous.
     */
    static final class FourDimensional extends AbstractMechanic {
        FourDimensional(Toolkit kit) {
            super("four_dimensional", "Carves 3D slices of a four-dimensional sphere: unpredictable and dangerous.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            // Clamped to at least two slices.
            int steps = Math.max(2, ctx.settings().getInt("steps", 14));
            int stepTicks = Math.max(1, ctx.settings().getInt("step-ticks", 2));
            // band is compared against squared distances, so it is in squared units: thickness 1.4
            // at radius 6 gives 8.4.
            double band = ctx.settings().getDouble("thickness", 1.4) * radius;
            double damage = damage(ctx, 10.0);
            // A random starting phase makes each detonation begin at a different point in the
            // slice cycle.
            double phase = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;

            Location origin = ctx.origin();
            var world = ctx.world();

            // w swings between −radius and radius, advancing 0.45 radians per step. The default 14
            // steps cover about 6.3 radians, close to one full cycle.
            Tasks.repeat(ctx.api().plugin(), stepTicks, steps, step -> {
                // One slice of the four-dimensional ball at fourth-dimensional coordinate `w`.
                double w = radius * Math.cos(phase + step * 0.45);
                // A slice at w is a sphere shell of radius √(r² − w²), which shrinks to a point as
                // |w| approaches the radius.
                double w2 = w * w;

                BlockChangeSet set = new BlockChangeSet();
                // With radius 6 and w = 0, the filter keeps distances from about 5.25 to 6.66,
                // capped by the scan reach of 6. With w = 6, it keeps a solid ball with distances
                // under 2.9.
                Shapes.scan(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), radius,
                        world.getMinHeight(), world.getMaxHeight() - 1,
                        (dx, dy, dz) -> Math.abs(dx * dx + dy * dy + dz * dz + w2 - radius * radius) < band,
                        (x, y, z) -> {
                            if (breakable(ctx, world.getBlockAt(x, y, z))) {
                                set.set(x, y, z, Material.AIR.createBlockData());
                            }
                        });
                // Each slice is submitted on its own step, so the crater builds up over time. Each
                // step deals 40% of the configured damage.
                submit(ctx, set);
                kit.explosions().damage(origin, radius, damage * 0.4, ctx.source());
                kit.effects().particle(origin, Particle.PORTAL, 8, radius * 0.3, 0.3, 64);
            }, () -> kit.effects().boom(origin, 3f));
        }
    }
}

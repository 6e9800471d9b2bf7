/*
 * Provides five mechanics that change terrain rather than only clearing it. Each detonate walks
 * blocks around the origin with Shapes, skips those that fail breakable, records new block data
 * per position in one BlockChangeSet, and submits it before applying toolkit damage and effects.
 * Materials come from settings through the data helper, each with a fallback. Randomize keeps a
 * static default weighted pool, used when its configured pool yields no valid entries.
 */
package io.corefactory.core.mechanics;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.DetonationContext;
import io.corefactory.api.Mechanic;
import io.corefactory.api.MechanicSettings;
import io.corefactory.core.engine.Shapes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.data.BlockData;

/** Terrain manipulation beyond carving and placing: fusing, liquefying, levelling, scrambling. */
final class TerrainMechanics {

    private TerrainMechanics() {
    }

    /**
     * Each call creates new instances that share the given toolkit.
     */
    static List<Mechanic> all(Toolkit kit) {
        return List.of(new Vitrify(kit), new Liquefy(kit), new Terraform(kit), new Randomize(kit), new Sculpt(kit));
    }

    /** Fuses a sphere into glass, keeping a dense obsidian core inside it. */
    static final class Vitrify extends AbstractMechanic {
        Vitrify(Toolkit kit) {
            super("vitrify", "Fuses a sphere of blocks into glass, with an obsidian core. Nothing is lost.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            // The inner radius is a fraction of the blast radius, so radius 8 with the default
            // 0.45 gives 3.6.
            double innerRadius = radius * ctx.settings().getDouble("inner-fraction", 0.45);
            var outer = data(ctx.settings().getString("outer-material", "GLASS"), Material.GLASS);
            var inner = data(ctx.settings().getString("inner-material", "OBSIDIAN"), Material.OBSIDIAN);
            Location origin = ctx.origin();
            var world = ctx.world();

            BlockChangeSet set = new BlockChangeSet();
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), radius,
                    world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                        if (!breakable(ctx, world.getBlockAt(x, y, z))) {
                            return;
                        }
                        // Uses block-centre distance, so blocks up to 3.6 away become the inner
                        // material and the rest of the sphere the outer one. No breakable block is
                        // turned to air.
                        boolean core = StructuralMechanics.distance(x, y, z, origin) <= innerRadius;
                        set.set(x, y, z, core ? inner : outer);
                    });
            submit(ctx, set);
            kit.explosions().damage(origin, radius, damage(ctx, 3.0), ctx.source());
            kit.effects().particle(origin, Particle.END_ROD, 20, 1, 0.1, 64);
            kit.effects().boom(origin, 2f);
        }
    }

    /**
     * Replaces every breakable block in the sphere with a single fluid block data: lava, unless
     * the fluid setting names another material.
     */
    static final class Liquefy extends AbstractMechanic {
        Liquefy(Toolkit kit) {
            super("liquefy", "Converts solid blocks in the sphere into lava, water or slime.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            BlockData fluid = data(ctx.settings().getString("fluid", "LAVA"), Material.LAVA);
            Location origin = ctx.origin();
            var world = ctx.world();

            BlockChangeSet set = new BlockChangeSet();
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), radius,
                    world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                        if (breakable(ctx, world.getBlockAt(x, y, z))) {
                            set.set(x, y, z, fluid);
                        }
                    });
            submit(ctx, set);
            kit.explosions().damage(origin, radius, damage(ctx, 4.0), ctx.source());
            kit.effects().boom(origin, 2f);
            kit.effects().particle(origin, Particle.LAVA, 20, radius * 0.4, 0.1, 64);
        }
    }

    /** Flattens its sphere and refills it with a chosen material up to prior ground level. */
    static final class Terraform extends AbstractMechanic {
        Terraform(Toolkit kit) {
            super("terraform", "Blasts a crater and refills it with dirt, stone or sand up to the old ground level.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            var fill = data(ctx.settings().getString("fill-material", "DIRT"), Material.DIRT);
            var air = Material.AIR.createBlockData();
            Location origin = ctx.origin();
            var world = ctx.world();

            // Old surface per column, queried once so the fill is uniform even as blocks are replaced.
            Map<Long, Integer> surface = new HashMap<>();

            BlockChangeSet set = new BlockChangeSet();
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), radius,
                    world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                        if (!breakable(ctx, world.getBlockAt(x, y, z))) {
                            return;
                        }
                        // Shift binds before &, and & before ^, so x fills the high 32 bits and
                        // z's low 32 bits sit below it. For example, x = 1 and z = −1 give the key
                        // 0x1FFFFFFFF.
                        long column = (long) x << 32 ^ z & 0xffffffffL;
                        int top = surface.computeIfAbsent(column, key -> world.getHighestBlockYAt(x, z));
                        // Blocks at or below the column's old top become fill and those above
                        // become air, so each column ends level with its previous ground.
                        set.set(x, y, z, y <= top ? fill : air);
                    });
            submit(ctx, set);
            kit.explosions().damage(origin, radius, damage(ctx, 6.0), ctx.source());
            kit.effects().boom(origin, 3f);
        }
    }

    /** Replaces sampled blocks with random entries from a configurable weighted pool. */
    static final class Randomize extends AbstractMechanic {
        private record Weighted(BlockData data, int weight) {
        }

        /**
         * The default weights sum to 14, so stone is chosen 6 times in 14 and mossy cobblestone 1
         * time in 14.
         */
        private static final List<Weighted> DEFAULT_POOL = List.of(
                new Weighted(Material.STONE.createBlockData(), 6),
                new Weighted(Material.DEEPSLATE.createBlockData(), 2),
                new Weighted(Material.ANDESITE.createBlockData(), 3),
                new Weighted(Material.GRAVEL.createBlockData(), 2),
                new Weighted(Material.MOSSY_COBBLESTONE.createBlockData(), 1));

        Randomize(Toolkit kit) {
            super("randomize", "Swaps blocks in the sphere for random ones from a weighted pool.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            List<Weighted> pool = pool(ctx.settings());
            // nextInt needs a positive total. pool never returns an empty list, and every
            // configured weight is clamped to at least 1.
            int total = pool.stream().mapToInt(Weighted::weight).sum();
            Location origin = ctx.origin();
            var world = ctx.world();
            ThreadLocalRandom random = ThreadLocalRandom.current();

            BlockChangeSet set = new BlockChangeSet();
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), radius,
                    world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                        if (!breakable(ctx, world.getBlockAt(x, y, z))) {
                            return;
                        }
                        // Subtracts weights in list order until the roll drops below zero. A roll
                        // of 7 leaves 1 after stone and −1 after deepslate, so deepslate is
                        // placed.
                        int roll = random.nextInt(total);
                        for (var entry : pool) {
                            roll -= entry.weight();
                            if (roll < 0) {
                                set.set(x, y, z, entry.data());
                                break;
                            }
                        }
                    });
            submit(ctx, set);
            kit.explosions().damage(origin, radius, damage(ctx, 5.0), ctx.source());
            kit.effects().boom(origin, 2f);
        }

        private static List<Weighted> pool(MechanicSettings settings) {
            // Unknown or non-block materials are dropped and weights are clamped to at least 1; if
            // nothing valid remains, the default pool is used.
            List<MechanicSettings> entries = settings.getSectionList("pool");
            if (entries.isEmpty()) {
                return DEFAULT_POOL;
            }
            List<Weighted> out = new ArrayList<>();
            for (MechanicSettings entry : entries) {
                Material material = Material.matchMaterial(entry.getString("material", ""));
                int weight = Math.max(1, entry.getInt("weight", 1));
                if (material != null && material.isBlock()) {
                    out.add(new Weighted(material.createBlockData(), weight));
                }
            }
            // A non-empty result is returned as an unmodifiable copy.
            return out.isEmpty() ? DEFAULT_POOL : List.copyOf(out);
        }
    }

    /**
     * Removes only a thin shell along a chosen parametric surface: a sphere, a vertical cylinder
     * wall, or a torus.
     */
    static final class Sculpt extends AbstractMechanic {
        Sculpt(Toolkit kit) {
            super("sculpt", "Removes only a thin shell along a chosen sphere, cylinder or torus.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            // Shape names are matched after lowercasing; any name other than cylinder or torus
            // falls through to the sphere.
            String shape = ctx.settings().getString("shape", "sphere").toLowerCase();
            double radius = ctx.tnt().radius();
            // band is half the thickness, so the default 1.5 keeps blocks within 0.75 on either
            // side of the surface.
            double band = ctx.settings().getDouble("thickness", 1.5) / 2.0;
            double height = ctx.settings().getDouble("height", radius);
            double torusTube = ctx.settings().getDouble("tube-radius", radius * 0.3);
            Location origin = ctx.origin();
            var world = ctx.world();

            // reach is the scan's half-extent and includes band so the whole shell fits. The
            // cylinder uses the larger of radius and height, because height extends both up and
            // down from the origin.
            double reach = switch (shape) {
                case "cylinder" -> Math.max(radius, height) + band;
                case "torus" -> radius + torusTube + band;
                default -> radius + band;
            };

            BlockChangeSet set = new BlockChangeSet();
            Shapes.scan(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), reach,
                    world.getMinHeight(), world.getMaxHeight() - 1, shell(shape, radius, height, torusTube, band),
                    (x, y, z) -> {
                        if (breakable(ctx, world.getBlockAt(x, y, z))) {
                            set.set(x, y, z, Material.AIR.createBlockData());
                        }
                    });
            submit(ctx, set);
            kit.explosions().damage(origin, radius, damage(ctx, 4.0), ctx.source());
            kit.effects().boom(origin, 2f);
        }

        private static Shapes.Offset shell(String shape, double radius, double height, double tube, double band) {
            return switch (shape) {
                case "cylinder" -> (dx, dy, dz) -> {
                    double radial = Math.sqrt(dx * dx + dz * dz);
                    // The wall spans dy from −height to +height, so it is twice height tall.
                    return Math.abs(radial - radius) <= band && Math.abs(dy) <= height;
                };
                case "torus" -> (dx, dy, dz) -> {
                    // q is the horizontal distance from the ring of the main radius. With radius 6
                    // and tube 1.8, offset (6,1.8,0) gives q = 0 and a tube distance of 1.8, so
                    // the block is kept.
                    double q = Math.sqrt(dx * dx + dz * dz) - radius;
                    return Math.abs(Math.sqrt(q * q + dy * dy) - tube) <= band;
                };
                // With radius 6 and band 0.75, the sphere shell keeps distances from 5.25 to 6.75.
                default -> (dx, dy, dz) -> Math.abs(Math.sqrt(dx * dx + dy * dy + dz * dz) - radius) <= band;
            };
        }
    }
}

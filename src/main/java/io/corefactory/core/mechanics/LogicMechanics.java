/*
 * Groups four mechanics whose outcome depends on conditions, timing or geometry rather than on a
 * plain blast alone. Conditional builds a list of boolean checks from its settings, then either
 * calls standardBlast or drops a fresh item of its own TNT. ProximityFuse acts before detonation
 * through the placed-tick hook, storing its arming tick and armed flag on the PlacedTnt. Pulse
 * fills a thin spherical shell with blocks and schedules their removal, and Mirror submits a
 * carved change set followed by a reflected copy of it.
 */
package io.corefactory.core.mechanics;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.CoreFactoryApi;
import io.corefactory.api.DetonationContext;
import io.corefactory.api.Mechanic;
import io.corefactory.api.PlacedTnt;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.engine.Shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class LogicMechanics {

    private LogicMechanics() { }

    static List<Mechanic> all(Toolkit kit) {
        return List.of(new Conditional(kit), new ProximityFuse(kit), new Pulse(kit), new Mirror(kit));
    }

    // -----------------------------------------------------------------------------------------

    /**
     * Only blows when its configured checks pass: a block nearby, a player close, a redstone signal,
     * a time window. The "mode" setting chooses whether all or any must hold.
     */
    static final class Conditional extends AbstractMechanic {
        Conditional(Toolkit kit) {
            super("conditional", "Only detonates if its conditions hold: a block nearby, a player near, a signal, a time.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            World world = ctx.world();
            Location origin = ctx.origin();
            List<Boolean> checks = new ArrayList<>();
            // An absent or unknown require-block name makes matchMaterial return null, and then no
            // block check is added.
            Material required = Material.matchMaterial(ctx.settings().getString("require-block", ""));
            if (required != null) {
                checks.add(hasBlock(world, origin, required, ctx.settings().getInt("block-radius", 3)));
            }
            // Each check is added only when its setting enables it. With nothing configured the
            // list stays empty, and pass is then true, so the TNT blows.
            double playerRange = ctx.settings().getDouble("require-player-within", 0);
            if (playerRange > 0) {
                checks.add(!kit.effects().nearby(origin, playerRange).isEmpty());
            }
            if (ctx.settings().getBoolean("require-powered", false)) {
                checks.add(origin.getBlock().isBlockIndirectlyPowered());
            }
            int timeMin = ctx.settings().getInt("time-min", -1);
            int timeMax = ctx.settings().getInt("time-max", -1);
            // The window is used only when both bounds are non-negative. When min is greater than
            // max it wraps past the end of the day: with min 22000 and max 2000, time 23000 passes
            // (at or above min), time 1000 passes (at or below max), and time 12000 fails.
            if (timeMin >= 0 && timeMax >= 0) {
                long time = world.getTime();
                checks.add(timeMin <= timeMax ? time >= timeMin && time <= timeMax
                        : time >= timeMin || time <= timeMax);
            }
            // Any mode value other than "any" (compared case-insensitively) requires every check
            // to hold.
            boolean any = "any".equalsIgnoreCase(ctx.settings().getString("mode", "all"));
            boolean pass = checks.isEmpty() || (any ? checks.stream().anyMatch(v -> v)
                    : checks.stream().allMatch(v -> v));
            if (!pass) {
                // Conditions fail: the tool does not blow and drops a fresh item of itself instead.
                Optional<ItemStack> item = ctx.api().createTntItem(ctx.tnt().id(), 1);
                item.ifPresent(stack -> world.dropItemNaturally(origin, stack));
                kit.effects().particle(origin, Particle.SMOKE, 10, 0.3, 0.02, 32);
                return;
            }
            standardBlast(ctx, 14);
        }

        private static boolean hasBlock(World world, Location origin, Material wanted, int radius) {
            // A one-element array lets the lambda set the flag. The sphere walk cannot stop early,
            // but once found is true the && skips the block lookup for all remaining cells.
            boolean[] found = {false};
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), radius,
                    world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                        if (!found[0] && world.getBlockAt(x, y, z).getType() == wanted) {
                            found[0] = true;
                        }
                    });
            return found[0];
        }
    }

    /**
     * A TNT that arms on a delay after placement and then ignites when a player comes within the
     * trigger radius. It runs on the placed tick hook.
     */
    static final class ProximityFuse extends AbstractMechanic {
        ProximityFuse(Toolkit kit) {
            super("proximity_tnt", "Arms after a short delay, then counts down when a player comes near.", kit);
        }

        @Override
        public int placedTickInterval() {
            return 10;
        }

        @Override
        public void onPlacedTick(PlacedTnt placed, TntDefinition tnt, CoreFactoryApi api) {
            long now = api.currentTick();
            // An armedAtTick of 0 means arming has not been scheduled yet, so the first call only
            // records the tick and returns. For example, at tick 1000 with arm-ticks 60 it stores
            // 1060; a negative arm-ticks value is clamped to 0.
            if (placed.armedAtTick() == 0) {
                placed.setArmedAtTick(now + Math.max(0, tnt.settings().getInt("arm-ticks", 60)));
                return;
            }
            // Once the arming tick is reached the armed flag is set, so later calls skip the time
            // comparison.
            if (!placed.armed()) {
                if (now < placed.armedAtTick()) {
                    return;
                }
                placed.setArmed(true);
            }
            Location at = placed.location().clone().add(0.5, 0.5, 0.5);
            double range = tnt.settings().getDouble("trigger-radius", 3.0);
            Player nearest = null;
            // best starts at range squared, so only players within trigger-radius qualify. Using
            // <= admits a player exactly at the edge, and among equally close players it keeps the
            // last one seen.
            double best = range * range;
            for (Player player : kit.effects().nearby(at, range)) {
                double distance = player.getLocation().distanceSquared(at);
                if (distance <= best) {
                    best = distance;
                    nearest = player;
                }
            }
            if (nearest != null) {
                // The nearest player is passed to ignite along with the placed TNT; detonate then
                // runs the standard blast.
                api.ignite(placed, nearest);
            }
        }

        @Override
        public void detonate(DetonationContext ctx) {
            standardBlast(ctx, 14);
        }
    }

    /**
     * Sends a redstone pulse through a spherical shell: pulse blocks fill the air along the shell
     * for a while, optionally also exploding.
     */
    static final class Pulse extends AbstractMechanic {
        Pulse(Toolkit kit) {
            super("pulse_tnt", "Sends a redstone pulse through a shell around it, optionally also exploding.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            // explode defaults to true; when it is on, the standard blast with a damage default of
            // 6 runs in addition to the pulse.
            if (ctx.settings().getBoolean("explode", true)) {
                standardBlast(ctx, 6);
            }
            // pulse-radius defaults to 1.5 times the TNT radius, for example 6 when the radius is
            // 4.
            double radius = ctx.settings().getDouble("pulse-radius", ctx.tnt().radius() * 1.5);
            int ticks = Math.max(2, ctx.settings().getInt("pulse-ticks", 40));
            Material material = material(ctx.settings().getString("pulse-material", "REDSTONE_BLOCK"),
                    Material.REDSTONE_BLOCK);
            Location origin = ctx.origin();
            World world = ctx.world();
            List<Block> pulsed = new ArrayList<>();
            Shapes.scan(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), radius,
                    world.getMinHeight(), world.getMaxHeight() - 1,
                    (dx, dy, dz) -> {
                        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // Keeps cells whose distance falls in (radius - 1.2, radius], a shell
                        // about 1.2 blocks thick. With radius 6, it keeps distances above 4.8 up
                        // to 6.
                        return distance <= radius && distance > radius - 1.2;
                    },
                    (x, y, z) -> {
                        Block block = world.getBlockAt(x, y, z);
                        // Only air is filled, protected blocks are skipped, and filling stops once
                        // the cap is reached. pulsed records exactly what was placed, so the later
                        // cleanup touches nothing else.
                        if (block.getType().isAir() && pulsed.size() < MAX_PULSE_BLOCKS
                                && !ctx.api().protection().isProtected(block)) {
                            block.setType(material, true);
                            pulsed.add(block);
                        }
                    });
            // After the delay, which is at least 2 ticks, each recorded block is set back to air
            // only if it still holds the pulse material. Blocks changed in the meantime are left
            // alone.
            ctx.api().scheduleLater(ticks, () -> pulsed.forEach(block -> {
                if (block.getType() == material) {
                    block.setType(Material.AIR, true);
                }
            }));
            kit.effects().particle(origin, Particle.END_ROD, 20, radius * 0.2, 0.2, 64);
        }

        /**
         * Upper bound on the shell blocks placed by one pulse.
         */
        private static final int MAX_PULSE_BLOCKS = 4000;
    }

    /**
     * Carves the blast and carves it again, mirrored across a plane: symmetry builds.
     */
    static final class Mirror extends AbstractMechanic {
        Mirror(Toolkit kit) {
            super("mirror_tnt", "Carves the same blast again, reflected across a plane: symmetry builds.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            boolean zAxis = "z".equalsIgnoreCase(ctx.settings().getString("axis", "x"));
            double offset = ctx.settings().getDouble("plane-offset", 24);
            double radius = ctx.tnt().radius();
            Location origin = ctx.origin();
            World world = ctx.world();
            // The carved set is submitted first and then read back by index to build its
            // reflection.
            BlockChangeSet original = kit.blast().carve(ctx, radius, 2.0);
            submit(ctx, original);
            // The plane lies offset blocks from the origin along the chosen axis; the axis is x
            // unless the setting says "z".
            double plane = (zAxis ? origin.getZ() : origin.getX()) + offset;
            BlockChangeSet mirrored = new BlockChangeSet(original.size());
            for (int i = 0; i < original.size(); i++) {
                int x = original.x(i);
                int y = original.y(i);
                int z = original.z(i);
                // Block centres are reflected. With plane 124 and x = 100, 2*124 - 100.5 = 147.5,
                // which floors to 147, so both blocks sit 23.5 from the plane. The y value is
                // never changed.
                int mx = zAxis ? x : (int) Math.floor(2 * plane - (x + 0.5));
                int mz = zAxis ? (int) Math.floor(2 * plane - (z + 0.5)) : z;
                // A mirrored position is cleared only if it is breakable there, so air, TNT and
                // protected blocks stay as they are.
                if (breakable(ctx, world.getBlockAt(mx, y, mz))) {
                    mirrored.set(mx, y, mz, Material.AIR.createBlockData());
                }
            }
            submit(ctx, mirrored);
            Location mirrorOrigin = origin.clone();
            if (zAxis) {
                // The exact origin is reflected across the same plane; this point anchors the
                // mirrored damage, the sound and the connecting line.
                mirrorOrigin.setZ(2 * plane - origin.getZ());
            } else {
                mirrorOrigin.setX(2 * plane - origin.getX());
            }
            kit.explosions().damage(mirrorOrigin, radius, damage(ctx, 10), ctx.source());
            kit.effects().boom(mirrorOrigin, 3.0f);
            // Draws a line between the original and the mirrored blast centre.
            kit.effects().line(origin, mirrorOrigin, Color.fromRGB(0x9CE8FF), 1.0, 96);
        }
    }

}

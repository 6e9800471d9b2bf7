/*
 * Four explosive mechanics built on AbstractMechanic, plus a shared particle outline. all() builds
 * each one around the same Toolkit. Harvest and Sorting walk a sphere of block positions with
 * Shapes.sphere and skip container blocks and blocks that breakable rejects. They gather drops
 * with one shared pickaxe item and queue air into a BlockChangeSet, then submit the set, deliver
 * items, apply damage and play the boom, in that order. Marker and Anchor redraw an outline every
 * 20 ticks while placed. Marker's detonate counts non-air blocks for the igniting player, and
 * Anchor's does nothing.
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
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Explosives that accomplish something other than destruction. They still detonate; the effect is
 * what happens alongside (or instead of) breaking blocks.
 */
final class UtilityMechanics {

    /**
     * Passed to every getDrops call, so drops are worked out as if the block were mined with a
     * netherite pickaxe. It is only read here.
     */
    private static final ItemStack HARVEST_TOOL = new ItemStack(Material.NETHERITE_PICKAXE);

    private UtilityMechanics() {}

    static List<Mechanic> all(Toolkit kit) {
        // The list is immutable and fixed in this order: harvest, sorting, marker, anchor.
        return List.of(new Harvest(kit), new Sorting(kit), new Marker(kit), new Anchor(kit));
    }

    /** Breaks blocks as normal but collects their drops and hands them to whoever lit it. */
    static final class Harvest extends AbstractMechanic {
        Harvest(Toolkit kit) {
            super("harvest", "Destroys blocks but collects their drops for whoever lit it.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            // The cap is checked before adding, so one block's drops can push loot past it. For
            // example, 1999 items plus a block dropping 4 gives 2003. Blocks past the cap are
            // still cleared but add nothing.
            int maxItems = ctx.settings().getInt("max-items", 2000);
            Location origin = ctx.origin();
            World world = ctx.world();
            List<ItemStack> loot = new ArrayList<>();
            BlockChangeSet set = new BlockChangeSet();
            // The y range is bounded by getMinHeight() and getMaxHeight() - 1, so the walk stays
            // within the world's height.
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(),
                    radius, world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                Block block = world.getBlockAt(x, y, z);
                // Container blocks are left standing and give no drops, as are blocks breakable
                // refuses.
                if (!breakable(ctx, block) || isContainerType(block.getType())) {
                    return;
                }
                if (loot.size() < maxItems) {
                    loot.addAll(block.getDrops(HARVEST_TOOL));
                }
                set.set(x, y, z, Material.AIR.createBlockData());
            });
            // The change set is submitted before loot is delivered and before damage is dealt.
            submit(ctx, set);
            deliver(origin, ctx.source(), loot);
            // The second damage argument differs per mechanic: 0.0 here and 6.0 in Sorting.
            kit.explosions().damage(origin, radius, damage(ctx, 0.0), ctx.source());
            kit.effects().boom(origin, 2.0f);
        }
    }

    /** Blows a chosen list of material types into a nearby container, then detonates normally. */
    static final class Sorting extends AbstractMechanic {
        Sorting(Toolkit kit) {
            super("sorting", "Pulls chosen block types into the nearest container before the blast.", kit);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            double radius = ctx.tnt().radius();
            // The search radius defaults to twice the blast radius, so radius 4 searches 8 blocks.
            double containerRadius = ctx.settings().getDouble("container-radius", radius * 2.0);
            // An empty or unmatched list still clears the sphere but collects nothing.
            Set<Material> wanted = materials(ctx.settings().getStringList("sort-materials"));
            Location origin = ctx.origin();
            World world = ctx.world();
            // The target is found before the blast. Since container blocks are never cleared, it
            // survives the blast.
            Container target = nearestContainer(world, origin, containerRadius);
            List<ItemStack> sorted = new ArrayList<>();
            BlockChangeSet set = new BlockChangeSet();
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(),
                    radius, world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                Block block = world.getBlockAt(x, y, z);
                if (!breakable(ctx, block) || isContainerType(block.getType())) {
                    return;
                }
                // Only wanted types yield drops. Other breakable blocks are still turned to air
                // and their drops are lost.
                if (wanted.contains(block.getType())) {
                    sorted.addAll(block.getDrops(HARVEST_TOOL));
                }
                set.set(x, y, z, Material.AIR.createBlockData());
            });
            submit(ctx, set);
            // With no target container, or nothing sorted, everything collected counts as
            // overflow.
            List<ItemStack> overflow = sorted;
            if (target != null && !sorted.isEmpty()) {
                // addItem returns the stacks that did not fit, and only those stay as overflow.
                overflow = new ArrayList<>(target.getInventory().addItem(
                        sorted.toArray(ItemStack[]::new)).values());
            }
            // Overflow is delivered with a null recipient, unlike Harvest, which passes the
            // source.
            deliver(origin, null, overflow);
            kit.explosions().damage(origin, radius, damage(ctx, 6.0), ctx.source());
            kit.effects().boom(origin, 2.0f);
        }

        private static Container nearestContainer(World world, Location origin, double range) {
            // One-element arrays let the lambda update the best match, since captured locals must
            // be effectively final.
            Container[] best = {null};
            double[] bestDistance = {Double.MAX_VALUE};
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(),
                    range, world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                Block block = world.getBlockAt(x, y, z);
                // The cheap type check runs before getState, and the instanceof check confirms the
                // state really is a Container.
                if (!isContainerType(block.getType())) {
                    return;
                }
                BlockState state = block.getState();
                if (!(state instanceof Container container)) {
                    return;
                }
                // The origin is compared with the block's centre using squared distances. On a
                // tie, the first container visited is kept.
                double distance = origin.distanceSquared(block.getLocation().add(0.5, 0.5, 0.5));
                if (distance < bestDistance[0]) {
                    bestDistance[0] = distance;
                    best[0] = container;
                }
            });
            return best[0];
        }

        private static Set<Material> materials(List<String> names) {
            Set<Material> out = new HashSet<>();
            for (String name : names) {
                Material material = Material.matchMaterial(name);
                // Names that matchMaterial cannot resolve return null and are silently skipped.
                if (material != null) out.add(material);
            }
            return out;
        }
    }

    /** Does not explode. Lists what is inside the region when lit instead. */
    static final class Marker extends AbstractMechanic {
        Marker(Toolkit kit) {
            super("marker", "Does not explode. Outlines its region; igniting it scans the region for materials.", kit);
        }

        @Override
        public IgnitionMode ignitionMode() {
            return IgnitionMode.PERSISTENT;
        }

        @Override
        public int placedTickInterval() {
            return 20;
        }

        @Override
        public void onPlacedTick(PlacedTnt placed, TntDefinition tnt, CoreFactoryApi api) {
            // The outline is centred on the middle of the placed block, not its corner.
            outline(placed.location().clone().add(0.5, 0.5, 0.5), tnt.radius(), Color.fromRGB(0x55FFFF));
        }

        @Override
        public void detonate(DetonationContext ctx) {
            World world = ctx.world();
            Location origin = ctx.origin();
            // The radius is rounded to a whole number, so 3.5 becomes 4 and 3.4 becomes 3. For
            // fractional radii, the scanned sphere can differ from the one other mechanics use.
            int radius = (int) Math.round(ctx.tnt().radius());
            Map<Material, Integer> counts = new EnumMap<>(Material.class);
            // An array holder lets the lambda increment the total.
            int[] total = {0};
            Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(),
                    radius, world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
                Material type = world.getBlockAt(x, y, z).getType();
                if (type.isAir()) {
                    return;
                }
                counts.merge(type, 1, Integer::sum);
                total[0]++;
            });
            // Only a player source gets the result. Any other source runs the scan with no output.
            if (ctx.source() instanceof Player player) {
                // Takes the three most common materials by count, with names lowercased and
                // underscores turned into spaces, e.g. "stone, dirt, grass block". The sort is
                // stable over EnumMap's ordinal order, so ties keep enum order. An empty scan
                // gives "nothing".
                String top = counts.entrySet().stream()
                        .sorted(Map.Entry.<Material, Integer>comparingByValue().reversed())
                        .limit(3)
                        .map(entry -> entry.getKey().name().toLowerCase().replace('_', ' '))
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("nothing");
                player.sendMessage(kit.messages().get().get("scan-result", "count", total[0], "top", top));
            }
        }
    }

    /** A field that blocks other explosives' blast waves while it stands. */
    static final class Anchor extends AbstractMechanic {
        Anchor(Toolkit kit) {
            super("anchor", "Creates an anti-TNT field: explosions cannot reach inside it while it stands.", kit);
        }

        @Override
        public IgnitionMode ignitionMode() {
            return IgnitionMode.INERT;
        }

        @Override
        public int placedTickInterval() {
            return 20;
        }

        @Override
        public void onPlacedTick(PlacedTnt placed, TntDefinition tnt, CoreFactoryApi api) {
            // The outline is drawn in aqua, while Marker uses a custom cyan RGB value.
            outline(placed.location().clone().add(0.5, 0.5, 0.5), tnt.radius(), Color.AQUA);
        }

        @Override
        public void detonate(DetonationContext ctx) {
            // Anchors are inert; detonating one does nothing.
        }
    }

    /**
     * Draws particles spread evenly over a sphere of the device's radius, shown to players within 48
     * blocks. Visual only.
     */
    static void outline(Location centre, double radius, Color color) {
        // The points are laid out as a golden-angle spiral. Each point's angle advances by
        // π(3−√5), about 2.4 radians.
        int points = 48;
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < points; i++) {
            // y runs evenly from 1 at i = 0 to −1 at i = 47, so the first and last points sit on
            // the poles.
            double y = 1.0 - i / (double) (points - 1) * 2.0;
            // The ring radius sqrt(1 − y²) keeps every point on the unit sphere before scaling. At
            // the poles it is 0.
            double ring = Math.sqrt(1.0 - y * y);
            double theta = golden * i;
            Location at = centre.clone().add(Math.cos(theta) * ring * radius,
                    y * radius, Math.sin(theta) * ring * radius);
            // Each point is sent only to players in the centre's world within 48 blocks, compared
            // as squared distance below 2304.
            centre.getWorld().getPlayers().stream()
                    .filter(player -> player.getLocation().distanceSquared(at) < 48.0 * 48.0)
                    .forEach(player -> player.spawnParticle(Particle.DUST, at, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(color, 0.9f)));
        }
    }
}

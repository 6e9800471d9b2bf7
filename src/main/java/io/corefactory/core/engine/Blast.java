package io.corefactory.core.engine;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.CoreFactoryApi;
import io.corefactory.api.DetonationContext;
import io.corefactory.api.PlacedTnt;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.config.CoreSettings;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** Turns a resolved detonation into block changes, chain-ignitions and effects. */
public final class Blast {

    /**
     * Caps how many shards one carve can spawn, however large the sphere.
     */
    private static final int MAX_DEBRIS = 80;
    /**
     * Each destroyed block in a debris blast has this chance of flying as a shard, until the cap
     * runs out.
     */
    private static final double DEBRIS_CHANCE = 0.12;

    private final Plugin plugin;
    private final Effects effects;
    private final Explosions explosions;
    private int chainBaseDelay;
    private boolean debug;

    public Blast(Plugin plugin, Effects effects, Explosions explosions, CoreSettings settings) {
        this.plugin = plugin;
        this.effects = effects;
        this.explosions = explosions;
        this.chainBaseDelay = settings.chainIgniteDelayTicks();
        this.debug = settings.debug();
    }

    /** Picks up live-reloaded settings. */
    public void reconfigure(CoreSettings settings) {
        this.chainBaseDelay = settings.chainIgniteDelayTicks();
        this.debug = settings.debug();
    }

    /**
     * Detonates the charge: a sound and flash immediately (unless silent), then — after
     * the shockwave ring, if the charge has one — the blocks carve out, {@code after}
     * runs, and the blast harms.
     *
     * @param after receives the carved set once it has been submitted
     */
    public void run(DetonationContext ctx, double radius, double damage,
                    double chainDelayPerBlock, Consumer<BlockChangeSet> after) {
        TntDefinition tnt = ctx.tnt();
        Location origin = ctx.origin();
        boolean silent = tnt.hasEffect("silent");

        if (!silent) {
            // Volume scales with radius but never drops below 2; a radius of 12 gives 4.
            effects.boom(origin, (float) Math.max(2, radius / 3));
        }

        // Built as a runnable so the shockwave ring can hold it back; inside, the order is submit,
        // then after, then damage.
        Runnable carve = () -> {
            BlockChangeSet set = carve(ctx, radius, chainDelayPerBlock);
            if (debug) {
                plugin.getLogger().info("[debug] blast " + ctx.tnt().id()
                        + " at " + ctx.origin().getBlockX() + "," + ctx.origin().getBlockY() + "," + ctx.origin().getBlockZ()
                        + " radius=" + radius
                        + " source=" + (ctx.source() == null ? "none" : ctx.source().getType())
                        + " writes=" + set.size());
            }
            // A large set may still be queued when after runs, because submission alone does not
            // mean the blocks are down.
            ctx.api().submitBlockChanges(ctx.world(), set, () -> { });
            after.accept(set);
            explosions.damage(origin, radius, damage, ctx.source());
        };

        if (tnt.hasEffect("shockwave_ring")) {
            // At least 2 ticks, so the ring always has time to expand before the carve.
            int ringTicks = Math.max(2, ctx.settings().getInt("ring-ticks", 12));
            ring(origin, radius, ringTicks);
            ctx.api().scheduleLater(ringTicks, carve);
        } else {
            carve.run();
        }

        // Echo starts now rather than after the ring, so its first boom lands together with the
        // initial sound.
        if (tnt.hasEffect("echo")) {
            echo(ctx, radius);
        }
    }

    /**
     * Walks the carve sphere once and partitions what it meets into air, the blocks to
     * destroy, and the TNT to cascade to. Nothing is written here; the returned set is
     * applied by the caller.
     */
    public BlockChangeSet carve(DetonationContext ctx, double radius,
                                double chainDelayPerBlock) {
        CoreFactoryApi api = ctx.api();
        World world = ctx.world();
        Location origin = ctx.origin();
        boolean debris = ctx.tnt().hasEffect("debris");

        BlockChangeSet set = new BlockChangeSet(256);
        // A one-element array, so the lambda can count the shard cap down across the whole scan.
        int[] debrisLeft = {MAX_DEBRIS};
        Shapes.sphere(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(), radius,
                world.getMinHeight(), world.getMaxHeight() - 1, (x, y, z) -> {
            Block block = world.getBlockAt(x, y, z);
            Material type = block.getType();
            if (type.isAir()) {
                return;
            }
            // TNT is handled before the protection check, so of the protections only an anchor
            // field keeps a charge from chaining.
            if (type == Material.TNT) {
                Location at = new Location(world, x, y, z);
                if (api.protection().inAnchorField(at)) {
                    return;
                }
                double distance = at.distance(origin);
                Optional<PlacedTnt> placed = api.placedAt(at);
                // Farther charges go off later: base 4, distance 5.2 and 2 ticks per block give 4
                // + round(10.4) = 14 ticks.
                long delay = chainBaseDelay + Math.round(distance * chainDelayPerBlock);
                if (placed.isPresent()) {
                    PlacedTnt other = placed.get();
                    // A registered charge stays in place and is lit through its own ignition, one
                    // level deeper in the chain.
                    other.setChainDepth(ctx.depth() + 1);
                    api.scheduleLater(delay, () -> api.ignite(other, ctx.source()));
                } else {
                    // Unregistered TNT is primed now, during the scan, while its block is only
                    // cleared when the set is applied.
                    primeVanilla(world, at, delay);
                    set.set(x, y, z, Material.AIR.createBlockData());
                }
                return;
            }
            if (api.protection().isProtected(block)) {
                return;
            }
            if (debris && debrisLeft[0] > 0
                    && ThreadLocalRandom.current().nextDouble() < DEBRIS_CHANCE) {
                debrisLeft[0]--;
                spawnDebris(world, x, y, z, block.getBlockData(), origin);
            }
            set.set(x, y, z, Material.AIR.createBlockData());
        });
        return set;
    }

    /**
     * Lights a single block's TNT {@code distance} blocks out, delayed by the chain
     * floor plus {@code perBlock} ticks per block of distance.
     */
    public void igniteAt(DetonationContext ctx, World world, int x, int y, int z,
                         double distance, double perBlock) {
        Location at = new Location(world, x, y, z);
        long delay = chainBaseDelay + Math.round(distance * perBlock);
        Optional<PlacedTnt> placed = ctx.api().placedAt(at);
        if (placed.isPresent()) {
            PlacedTnt other = placed.get();
            other.setChainDepth(ctx.depth() + 1);
            ctx.api().scheduleLater(delay, () -> ctx.api().ignite(other, ctx.source()));
        } else {
            // Cleared directly without physics, bypassing any change set and the overwrite hook,
            // before the primed entity appears.
            world.getBlockAt(x, y, z).setType(Material.AIR, false);
            primeVanilla(world, at, delay);
        }
    }

    /** Hands unregistered TNT to vanilla as primed TNT with the given fuse (at least one tick). */
    private void primeVanilla(World world, Location at, long fuse) {
        // A fuse of zero or less is raised to one tick.
        int ticks = (int) Math.max(1, fuse);
        // Offset to the block centre, since block coordinates name the corner.
        world.spawn(at.clone().add(0.5, 0.5, 0.5), TNTPrimed.class, tnt -> tnt.setFuseTicks(ticks));
    }

    /** A flying shard of the wall the charge tore through. */
    private void spawnDebris(World world, int x, int y, int z, BlockData data, Location origin) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Location at = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        Vector away = at.toVector().subtract(origin.toVector());
        // A block at the origin itself has no outward direction, so it is thrown straight up.
        if (away.lengthSquared() < 0.01) {
            away = new Vector(0, 1, 0);
        } else {
            away = away.normalize();
        }
        // Outward speed of 0.4 to 0.9, plus an upward kick of 0.3 to 0.7.
        Vector velocity = away.multiply(0.4 + random.nextDouble() * 0.5)
                .add(new Vector(0, 0.3 + random.nextDouble() * 0.4, 0));
        FallingBlock falling = world.spawnFallingBlock(at, data);
        falling.setDropItem(true);
        falling.setHurtEntities(false);
        falling.setVelocity(velocity);
    }

    /** An expanding ring of flame particles around the origin, grown over {@code ticks} ticks. */
    private void ring(Location origin, double radius, int ticks) {
        Tasks.repeat(plugin, 1, ticks, tick -> {
            // The ring grows linearly and reaches the full radius on the last step: with 12 ticks
            // and radius 6 it starts at 0.5.
            double r = radius * (tick + 1) / ticks;
            // Larger rings get more points: radius 6 gives 34.
            int points = 16 + (int) (r * 3);
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * i / points;
                Location at = origin.clone().add(Math.cos(angle) * r, 0.2,
                        Math.sin(angle) * r);
                // Each point spends one from the shared particle budget, so a large ring may be
                // cut short.
                effects.particle(at, Particle.FLAME, 1, 0, 0, 64);
            }
        }, () -> { });
    }

    /** Aftershocks: a few quieter booms scattered around the charge after it goes off. */
    private void echo(DetonationContext ctx, double radius) {
        // At least one aftershock, and at least two ticks between them.
        int count = Math.max(1, ctx.settings().getInt("echo-count", 3));
        int interval = Math.max(2, ctx.settings().getInt("echo-interval", 8));
        double jitter = Math.max(0, ctx.settings().getDouble("echo-jitter", 4.0));
        Location origin = ctx.origin();
        Tasks.repeat(plugin, interval, count, tick -> {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // Each boom lands within half the jitter of the origin on each axis; jitter 4 means up
            // to 2 blocks away.
            Location at = origin.clone().add(
                    (random.nextDouble() - 0.5) * jitter, 0,
                    (random.nextDouble() - 0.5) * jitter);
            effects.boom(at, (float) Math.max(1.5, radius / 4));
        }, () -> { });
    }

}

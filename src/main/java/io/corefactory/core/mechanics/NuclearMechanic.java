package io.corefactory.core.mechanics;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.BlockGenerator;
import io.corefactory.api.ClientEffects;
import io.corefactory.api.CoreFactoryApi;
import io.corefactory.api.DetonationContext;
import io.corefactory.api.ProtectionService;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.engine.Tasks;
import io.corefactory.core.radiation.Radiation;
import io.corefactory.core.radiation.RadiationSuit;
import io.corefactory.core.text.Text;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Light;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Nuclear yield: a warning countdown while the fuse burns, then zoned player
 * damage, client-side sky effects, fallout, and two block jobs (a crater and a
 * scattered debris field).
 */
final class NuclearMechanic extends AbstractMechanic {

    /**
     * The same id is in the set NuclearTnts counts as nuclear, so changing it here drops these
     * definitions from NuclearTnts.isNuclear.
     */
    static final String ID = "nuclear";

    private static final Material[] DEBRIS = {Material.STONE, Material.DIRT, Material.ANDESITE,
            Material.COBBLESTONE, Material.GRAVEL, Material.DIORITE, Material.GRANITE};

    private static final long NOON = 6000L;
    private static final long DAY_LENGTH = 24000L;
    private static final int DAY_HOLD_SECONDS = 5;
    private static final int DAY_RETURN_SECONDS = 20;

    /** Fraction of the crater radius whose saucer floor is glass. */
    private static final double GLASS_CORE = 0.12;

    /** The fireball is this fraction of the blast radius. */
    private static final double FIREBALL_FRACTION = 0.3;

    /** The fallout reaches this multiple of the blast radius. */
    private static final double FALLOUT_FRACTION = 3.0;

    /** From this many megatons a beacon array is shown to affected players. */
    static final double BEACON_MEGATONS = 10.0;

    /** The mushroom-cloud height curve runs across this megaton range. */
    private static final double MUSHROOM_MIN_MEGATONS = 0.5;
    private static final double MUSHROOM_MAX_MEGATONS = 50.0;

    /** The surge visual covers this fraction of the blast radius. */
    private static final double SURGE_FRACTION = 0.8;

    /** Blast damage reduction never exceeds this. */
    private static final double MAX_REDUCTION = 0.8;

    /** Each blast-protection level removes this much blast damage. */
    private static final double REDUCTION_PER_LEVEL = 0.08;

    /** The blast damage never falls below this fraction at the blast rim. */
    private static final double BLAST_EDGE = 0.1;

    /** How the demolished ground inside the radius is shaped. */
    enum Shape {
        /** Bowl-shaped crater, deepest at the centre. */
        SAUCER,

        /** Hemispherical hole, optionally sinking the ground out to the flatten edge. */
        SPHERE;

        /**
         * Any value other than "sphere", in any case and including null, falls back to SAUCER.
         */
        static Shape of(String value) {
            return "sphere".equalsIgnoreCase(value) ? SPHERE : SAUCER;
        }
    }

    NuclearMechanic(Toolkit kit) {
        super(ID, "Gradual nuclear yields: countdown, instant kills, crater, debris and fire.", kit);
    }

    @Override
    public void onIgnite(Location origin, TntDefinition tnt, CoreFactoryApi api) {
        // The fuse is turned into whole seconds, rounded down and at least one: 80 ticks give 4
        // countdown steps, and 10 ticks still give 1.
        int seconds = Math.max(1, tnt.fuseTicks() / 20);
        double radius = tnt.radius();
        double warning = radius * 3.0;
        // The task repeats every 20 ticks, once per second, so the remaining count drops by one
        // per step.
        Tasks.repeat(api.plugin(), 20L, seconds, step -> {
            int remaining = seconds - step;
            for (Player player : kit.effects().nearby(origin, warning)) {
                // The warning reach equals the fallout edge (radius * 3), so players inside it get
                // the title of the zone they stand in.
                Optional<Zone> zone = Zone.of(player.getLocation().distance(origin), radius);
                zone.ifPresent(value -> showTitle(player, value.title(),
                        Text.parse("&eT-minus " + remaining + "s"), 0, 25, 5));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0F, 0.5F);
            }
        }, () -> { });
    }

    @Override
    public void detonate(DetonationContext ctx) {
        double radius = ctx.tnt().radius();
        Location origin = ctx.origin();
        World world = ctx.world();
        CoreFactoryApi api = ctx.api();
        Radiation radiation = kit.radiation();

        // A missing yield counts as 0 MT: no fallout visual and no beacons, and the mushroom is
        // sized as 0.5 MT.
        double megatons = ctx.settings().getDouble("yield-megatons", 0.0);
        // Both durations are at least one second, even when configured as 0 or negative.
        int fireSeconds = Math.max(1, ctx.settings().getInt("blast-fire-seconds", 30));
        int beamSeconds = Math.max(1, ctx.settings().getInt("beam-seconds", 30));
        double peak = damage(ctx, 60.0);
        double fireball = radius * FIREBALL_FRACTION;

        kit.effects().visual(ctx.settings().getString("visual", "nuclear_fireball"), origin, fireball);
        kit.effects().visual("nuclear_shockwave", origin, radius);
        kit.effects().visual("nuclear_surge", origin, SURGE_FRACTION * radius);
        kit.effects().visual("nuclear_mushroom", origin, mushroomHeight(megatons));
        // The fallout visual needs at least 1 MT, but fallout is recorded below for every yield.
        if (megatons >= 1.0) {
            kit.effects().visual("nuclear_fallout", origin, FALLOUT_FRACTION * radius);
        }

        // Only large enough yields raise the beacon array.
        boolean skipUnloaded = ctx.settings().getInt("skip-unloaded-chunks", 0) == 1;
        // Null means no beacons; showToViewer then skips showing and restoring blocks.
        BlockChangeSet beams = megatons >= BEACON_MEGATONS ? beaconArray(world, origin, skipUnloaded) : null;

        for (Player player : world.getPlayers()) {
            // Creative and spectator players get no damage, title, sound or sky effects.
            if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            double distance = player.getLocation().distance(origin);
            Optional<Zone> zone = Zone.of(distance, radius);
            if (zone.isEmpty()) {
                continue;
            }
            // The fireball kills outright and skips the title and client effects.
            if (zone.get() == Zone.FIREBALL) {
                player.setHealth(0.0);
                continue;
            }
            if (zone.get() == Zone.BLAST) {
                blast(player, distance, radius, fireball, peak, fireSeconds, radiation.suit());
                // A player killed by the blast gets no title or client effects.
                if (player.isDead()) {
                    continue;
                }
            }
            // Fallout-zone players reach this point with no damage, only the warning.
            showTitle(player, zone.get().title(), Text.parse("&7Get underground. Now."), 5, 70, 20);
            player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 10.0F, 0.6F);
            showToViewer(api, player, world, beams, beamSeconds);
        }

        radiation.fallout().add(world, origin.getX(), origin.getZ(), FALLOUT_FRACTION * radius,
                megatons, api.currentTick());

        kit.effects().particle(origin, Particle.EXPLOSION_EMITTER, 6, radius * 0.2, 0.2, radius * 3.0);
        int cx = origin.getBlockX();
        int cz = origin.getBlockZ();
        // The inner crater is excavated to the cut depth; out to the flatten radius
        // everything above the ground is cleared.
        int craterRadius = Math.max(1, ctx.settings().getInt("crater-radius",
                (int) Math.round(radius * 0.6)));
        // The flatten reach is never below the crater radius. With radius 50, the crater is
        // round(30.0) = 30 and the reach round(54.0) = 54.
        int reach = Math.max(craterRadius, ctx.settings().getInt("flatten-radius",
                (int) Math.round(craterRadius * 1.8)));
        Cut cut = new Cut(
                Shape.of(ctx.settings().getString("shape", "saucer")),
                craterRadius, reach,
                // An authored crater-depth key wins over the default depth; the sink
                // lowers a sphere's margin between crater and flatten edge.
                ctx.settings().getDouble("crater-depth", Math.max(3.0, radius * 0.2)),
                ctx.settings().getDouble("sink-depth", 0.0));

        // The debris job is submitted once the crater job has finished.
        int debrisCount = Math.max(1, ctx.settings().getInt("debris-count", (int) (radius * 3.0)));
        BlockGenerator crater = new Crater(world, cx, cz, cut, world.getMinHeight(), api.protection(), skipUnloaded);
        BlockGenerator debris = new Debris(world, cx, cz, craterRadius, reach, debrisCount,
                api.protection(), skipUnloaded);
        // Debris is submitted from the crater job's completion callback, so clumps read the
        // heights of the carved ground.
        api.submitBlockGenerator(world, crater,
                () -> api.submitBlockGenerator(world, debris, () -> { }));

        double loud = radius * 3.0;
        for (Player player : kit.effects().nearby(origin, loud)) {
            player.playSound(origin, Sound.ENTITY_GENERIC_EXPLODE, 10.0F, 0.5F);
        }

        kit.explosions().damage(origin, radius, damage(ctx, 60.0), ctx.source());
    }

    /**
     * Mushroom cloud height from the yield: a logarithmic curve over the clamped
     * 0.5-50 MT band.
     */
    static double mushroomHeight(double megatons) {
        double clamped = Math.clamp(megatons, MUSHROOM_MIN_MEGATONS, MUSHROOM_MAX_MEGATONS);
        // This is 10 + 12 * log2(1 + MT): 0.5 MT gives about 17.0, 1 MT gives 22, and 50 MT or
        // more gives about 78.1.
        return 10.0 + 12.0 * Math.log(1.0 + clamped) / Math.log(2.0);
    }

    /**
     * Per-player client effects at the blast: the beacon array if any, clear
     * weather and noon. Noon is held for a few seconds, then the client time turns
     * back toward the world time step by step before it is reset. Blocks and
     * weather are restored once the beams expire.
     */
    private static void showToViewer(CoreFactoryApi api, Player player, World world,
            BlockChangeSet beams, int beamSeconds) {
        ClientEffects client = api.clientEffects();
        if (beams != null) {
            client.showBlocks(player, world, beams);
        }
        client.setClientWeather(player, false, false);
        client.setClientTime(player, NOON);
        int seconds = DAY_HOLD_SECONDS + DAY_RETURN_SECONDS;
        Tasks.repeat(api.plugin(), 20L, seconds, step -> {
            // Noon holds for the first DAY_HOLD_SECONDS steps. Offline players are skipped without
            // stopping the task.
            if (step < DAY_HOLD_SECONDS || !player.isOnline()) {
                return;
            }
            // Progress reaches 1.0 at step DAY_HOLD_SECONDS + DAY_RETURN_SECONDS - 1, which is the
            // world time itself.
            double progress = (step - DAY_HOLD_SECONDS + 1) / (double) DAY_RETURN_SECONDS;
            // World time is re-read every step, so the turn follows the moving world clock.
            long turn = shortestTurn(world.getTime() - NOON);
            client.setClientTime(player, NOON + Math.round(turn * progress));
        }, () -> client.resetClientTime(player));
        // The weather is restored only once the beams are gone.
        api.scheduleLater(beamSeconds * 20L, () -> {
            if (player.isOnline()) {
                if (beams != null) {
                    client.restoreBlocks(player, world, beams);
                }
                client.setClientWeather(player, world.hasStorm(), world.isThundering());
            }
            client.resetClientTime(player);
        });
    }

    /**
     * The signed shortest turn for a time difference, wrapped into half a day
     * either way.
     */
    private static long shortestTurn(long difference) {
        // The result lies in [-12000, 12000). A difference of 17000 becomes -7000, turning back
        // through midnight instead of forward.
        return Math.floorMod(difference + DAY_LENGTH / 2, DAY_LENGTH) - DAY_LENGTH / 2;
    }

    private static void blast(Player player, double distance, double radius, double fireball,
            double peak, int fireSeconds, RadiationSuit suit) {
        // The span is 70% of the radius. For radius 100 at distance 65: falloff = 1 - 35/70 = 0.5.
        // At the rim it is clamped up to 0.1.
        double span = radius - fireball;
        double falloff = Math.clamp(1.0 - (distance - fireball) / span, BLAST_EDGE, 1.0);
        // Armour and suit reductions add up, but the total stays capped at 0.8, so at least 20% of
        // the damage always lands.
        double reduction = Math.min(MAX_REDUCTION, blastProtection(player) + suit.blastReduction(player));
        player.damage(peak * falloff * (1.0 - reduction));
        // Sets the player on fire unless they resist fire.
        if (!player.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE)) {
            // Seconds are converted to ticks at 20 per second.
            player.setFireTicks(fireSeconds * 20);
        }
    }

    /**
     * Blast-protection levels summed over the worn armour, mapped onto a capped
     * damage reduction.
     */
    private static double blastProtection(Player player) {
        int levels = 0;
        for (ItemStack piece : player.getInventory().getArmorContents()) {
            if (piece != null) {
                levels += piece.getEnchantmentLevel(Enchantment.BLAST_PROTECTION);
            }
        }
        // Each level removes 8%, so 10 summed levels already reach the 0.8 cap.
        return Math.min(MAX_REDUCTION, levels * REDUCTION_PER_LEVEL);
    }

    private static void showTitle(Player player, Component title, Component subtitle,
            int fadeIn, int stay, int fadeOut) {
        // Ticks become milliseconds at 50 ms each, so a stay of 70 lasts 3500 ms.
        player.showTitle(Title.title(title, subtitle, Title.Times.times(
                Duration.ofMillis(fadeIn * 50L),
                Duration.ofMillis(stay * 50L),
                Duration.ofMillis(fadeOut * 50L))));
    }

    /**
     * The three nested damage zones by distance from the hit (fireball = radius *
     * 0.3, fallout = radius * 3).
     */
    enum Zone {
        FIREBALL(Text.parse("&4&lYOU ARE IN THE FIREBALL RADIUS - INSTANT DEATH")),
        BLAST(Text.parse("&c&lYOU ARE IN THE BLAST AREA - HIGH DAMAGE")),
        FALLOUT(Text.parse("&6&lYOU ARE IN THE RADIATION FALLOUT AREA; LEAVE IMMEDIATELY"));

        private final Component title;

        Zone(Component title) {
            this.title = title;
        }

        Component title() {
            return title;
        }

        /**
         * Bounds are inclusive and checked inside out: exactly radius * 0.3 is FIREBALL, and
         * anything beyond radius * 3 is empty.
         */
        static Optional<Zone> of(double distance, double radius) {
            if (distance <= radius * FIREBALL_FRACTION) {
                return Optional.of(FIREBALL);
            }
            if (distance <= radius) {
                return Optional.of(BLAST);
            }
            if (distance <= radius * FALLOUT_FRACTION) {
                return Optional.of(FALLOUT);
            }
            return Optional.empty();
        }
    }

    /**
     * A five-by-five grid of beacons on iron bases, three blocks apart around the
     * hit, with a level-0 light block at the build limit above each beacon.
     */
    private static BlockChangeSet beaconArray(World world, Location origin, boolean skipUnloaded) {
        BlockData beacon = Material.BEACON.createBlockData();
        BlockData base = Material.IRON_BLOCK.createBlockData();
        Light sky = (Light) Material.LIGHT.createBlockData();
        sky.setLevel(0);
        // There are 25 sites spaced 3 blocks apart, covering offsets -6..6 on each axis. Each site
        // writes 9 bases, a beacon and a light.
        int top = world.getMaxHeight() - 1;
        BlockChangeSet set = new BlockChangeSet(250);
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                int x = origin.getBlockX() + i * 3;
                int z = origin.getBlockZ() + j * 3;
                if (skipUnloaded && !world.isChunkLoaded(x >> 4, z >> 4)) {
                    continue;
                }
                // The beacon sits two above the highest block, with its base directly on it. The
                // cap keeps the beacon at least two below the light at the top.
                int y = Math.min(top - 2, world.getHighestBlockYAt(x, z) + 2);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        set.set(x + dx, y - 1, z + dz, base);
                    }
                }
                set.set(x, y, z, beacon);
                set.set(x, top, z, sky);
            }
        }
        return set;
    }

    /**
     * The carved shape: how deep the ground is cut at a given distance from the
     * hit, out to the flatten edge.
     */
    record Cut(Shape shape, int radius, int reach, double depth, double sink) {

        /**
         * How many blocks to take off the ground at a distance from the hit: the
         * crater profile inside the radius, a sphere's optional sink out to the
         * reach, and 0 beyond.
         */
        double depthAt(double distance) {
            // The saucer follows depth * (1 - (d/r)^2): r 30, depth 10 and d 15 give 7.5. The
            // sphere uses only the radius, so depth does not change it.
            if (distance <= radius) {
                return shape == Shape.SAUCER
                        ? depth * (1.0 - square(distance / radius))
                        : Math.sqrt(square(radius) - square(distance));
            }
            // The sink falls off quadratically from its full value at the radius to 0 at the
            // reach. With r 30, reach 54, sink 4 and d 42, it is 4 * 0.25 = 1.0. Because reach
            // equals radius leaves no distance that passes this test, the division never sees
            // zero.
            if (shape == Shape.SPHERE && sink > 0.0 && distance < reach) {
                return sink * square(1.0 - (distance - radius) / (reach - radius));
            }
            return 0.0;
        }

        private static double square(double value) {
            return value * value;
        }
    }

    /**
     * The crater excavation: columns within the reach are cleared down to the cut
     * depth, the saucer gets a glass or coarse-dirt floor, and the crater floor is
     * sprinkled with fire (and magma and lava for the sphere).
     */
    static final class Crater implements BlockGenerator {

        private final World world;
        private final int cx;
        private final int cz;
        private final Cut cut;
        private final int minY;
        private final ProtectionService protection;
        private final boolean skipUnloaded;
        private final int side;
        private final int total;

        /** Buffers a column's writes so they can be drained across calls within the limit. */
        private final BlockChangeSet pending = new BlockChangeSet(64);
        private int pendingOffset;
        private int index;

        Crater(World world, int cx, int cz, Cut cut, int minY, ProtectionService protection, boolean skipUnloaded) {
            this.skipUnloaded = skipUnloaded;
            this.world = world;
            this.cx = cx;
            this.cz = cz;
            this.cut = cut;
            this.minY = minY;
            this.protection = protection;
            // The generator scans the bounding square row by row and carves only the cells inside
            // the reach circle. A reach of 54 gives side 109 and 11881 cells.
            this.side = 2 * cut.reach() + 1;
            this.total = side * side;
        }

        @Override
        public boolean next(BlockChangeSet out, int limit) {
            int written = 0;
            while (written < limit) {
                // Buffered writes from the last column are drained first, so a column is spread
                // across calls but never dropped.
                while (pendingOffset < pending.size() && written < limit) {
                    out.set(pending.x(pendingOffset), pending.y(pendingOffset), pending.z(pendingOffset),
                            pending.data(pendingOffset));
                    pendingOffset++;
                    written++;
                }
                if (pendingOffset < pending.size()) {
                    return true;
                }
                pending.clear();
                pendingOffset = 0;
                if (index >= total) {
                    return false;
                }
                int dx = (index % side) - cut.reach();
                int dz = (index / side) - cut.reach();
                index++;
                // Cells outside the circle, or in unloaded chunks, add nothing, and the loop moves
                // to the next cell.
                if (dx * dx + dz * dz <= cut.reach() * cut.reach()) {
                    column(cx + dx, cz + dz);
                }
            }
            return index < total || pendingOffset < pending.size();
        }

        /**
         * Buffer one column's demolition into pending. Air, TNT and protected
         * blocks are skipped without ending the column; the top-down sweep stops
         * at bedrock.
         */
        private void column(int x, int z) {
            if (skipUnloaded && !world.isChunkLoaded(x >> 4, z >> 4)) {
                return;
            }
            double distance = Math.hypot(x - cx, z - cz);
            // The sweep starts at the highest block, so trees above the ground are cleared too.
            int top = Math.min(world.getMaxHeight() - 1, world.getHighestBlockYAt(x, z));
            int ground = groundY(x, z, top);
            int depth = (int) Math.round(cut.depthAt(distance));
            // Where the depth is 0 the bottom is the ground itself, so only what stands above the
            // ground is removed.
            int bottom = Math.max(minY, ground - depth);
            int lowest = Integer.MAX_VALUE;

            // The bottom level is exclusive, which leaves it in place for the saucer floor.
            for (int y = top; y > bottom; y--) {
                Block block = world.getBlockAt(x, y, z);
                Material type = block.getType();
                if (type == Material.BEDROCK) {
                    break;
                }
                if (type.isAir() || type == Material.TNT || protection.isProtected(block)) {
                    continue;
                }
                pending.set(x, y, z, Material.AIR.createBlockData());
                lowest = y;
            }

            // Columns that are only flattened get no floor and no sprinkle.
            if (depth <= 0) {
                return;
            }
            if (cut.shape() == Shape.SAUCER && !protection.isProtected(world.getBlockAt(x, bottom, z))) {
                // Glass at the very centre of the saucer's floor, coarse dirt everywhere else.
                Material floor = distance <= cut.radius() * GLASS_CORE
                        ? Material.GREEN_STAINED_GLASS
                        : Material.COARSE_DIRT;
                pending.set(x, bottom, z, floor.createBlockData());
            }
            // The sprinkle is written after the air at the same spot, so it follows that air in
            // drain order.
            if (lowest != Integer.MAX_VALUE && distance <= cut.radius()) {
                sprinkle(x, lowest, z);
            }
        }

        /**
         * Occasionally places magma, lava or fire (sphere) or fire (saucer) at the
         * lowest cleared block of a column.
         */
        private void sprinkle(int x, int y, int z) {
            double roll = ThreadLocalRandom.current().nextDouble();
            // For the sphere: 4% magma, 1% lava, 3% fire, else nothing. The saucer gets 3% fire.
            if (cut.shape() == Shape.SPHERE) {
                if (roll < 0.04) {
                    pending.set(x, y, z, Material.MAGMA_BLOCK.createBlockData());
                } else if (roll < 0.05) {
                    pending.set(x, y, z, Material.LAVA.createBlockData());
                } else if (roll < 0.08) {
                    pending.set(x, y, z, Material.FIRE.createBlockData());
                }
                return;
            }
            if (roll < 0.03) {
                pending.set(x, y, z, Material.FIRE.createBlockData());
            }
        }

        /** The highest solid level that is not a log or leaves, so the cut starts at the ground. */
        private int groundY(int x, int z, int top) {
            // Non-solid blocks, logs and leaves are passed over so trees do not raise the ground.
            // If nothing qualifies above minY, minY is returned.
            for (int y = top; y > minY; y--) {
                Material type = world.getBlockAt(x, y, z).getType();
                if (!type.isSolid() || Tag.LOGS.isTagged(type) || Tag.LEAVES.isTagged(type)) {
                    continue;
                }
                return y;
            }
            return minY;
        }
    }

    /**
     * The rubble field: small stone/dirt clumps dropped on the ground between the
     * crater rim and the flatten edge, often topped with fire. Only air blocks
     * that are not protected are written.
     */
    static final class Debris implements BlockGenerator {

        private final World world;
        private final int cx;
        private final int cz;
        private final double innerRadius;
        private final double outerRadius;
        private final int clumps;
        private final ProtectionService protection;
        private final boolean skipUnloaded;
        private final BlockChangeSet pending = new BlockChangeSet(64);
        private int pendingOffset;
        private int emitted;

        Debris(World world, int cx, int cz, double innerRadius, double outerRadius, int clumps,
                ProtectionService protection, boolean skipUnloaded) {
            this.world = world;
            this.cx = cx;
            this.cz = cz;
            // The field starts just outside the crater rim.
            this.innerRadius = innerRadius * 1.1;
            this.outerRadius = outerRadius;
            this.clumps = clumps;
            this.protection = protection;
            this.skipUnloaded = skipUnloaded;
        }

        @Override
        public boolean next(BlockChangeSet out, int limit) {
            int written = 0;
            while (written < limit) {
                while (pendingOffset < pending.size() && written < limit) {
                    out.set(pending.x(pendingOffset), pending.y(pendingOffset), pending.z(pendingOffset),
                            pending.data(pendingOffset));
                    pendingOffset++;
                    written++;
                }
                if (pendingOffset < pending.size()) {
                    return true;
                }
                pending.clear();
                pendingOffset = 0;
                // Clumps are counted as they start, one clump per buffer refill.
                if (emitted >= clumps) {
                    return false;
                }
                emitted++;
                clump();
            }
            return emitted < clumps || pendingOffset < pending.size();
        }

        /**
         * One rubble clump: a random walk from a random point in the ring, placing
         * one block of a single material just above the ground at each step, with
         * a chance of fire on top.
         */
        private void clump() {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = innerRadius + random.nextDouble() * (outerRadius - innerRadius);
            int x = cx + (int) Math.round(Math.cos(angle) * distance);
            int z = cz + (int) Math.round(Math.sin(angle) * distance);
            // Each clump has between 6 and 40 steps, all of one material.
            int size = 6 + random.nextInt(35);
            BlockData material = DEBRIS[random.nextInt(DEBRIS.length)].createBlockData();
            for (int i = 0; i < size; i++) {
                // Each step moves at most one block on each axis. Skipped steps still move the
                // walk.
                x += random.nextInt(3) - 1;
                z += random.nextInt(3) - 1;
                if (skipUnloaded && !world.isChunkLoaded(x >> 4, z >> 4)) {
                    continue;
                }
                // A block lands one or two above the highest block, so some float one block up.
                int base = world.getHighestBlockYAt(x, z) + 1 + random.nextInt(2);
                if (base >= world.getMaxHeight()) {
                    continue;
                }
                Block target = world.getBlockAt(x, base, z);
                if (!target.getType().isAir() || protection.isProtected(target)) {
                    continue;
                }
                pending.set(x, base, z, material);
                if (random.nextDouble() < 0.6) {
                    pending.set(x, base + 1, z, Material.FIRE.createBlockData());
                }
            }
        }
    }
}

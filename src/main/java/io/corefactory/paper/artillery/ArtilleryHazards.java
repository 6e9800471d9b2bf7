/*
 * Runs the lasting effects of artillery impacts on a private tick counter that moves forward by
 * STEP_TICKS on each tick() call. addCloud and addFire store a cloud or a fire stamped with the
 * current counter. Each tick() then ages them: it drops a cloud once ArtilleryCloud says it no
 * longer stands, puts out a fire at its end tick, replays the hiss or crackle on the presentation
 * interval and damages entities under each standing cloud. shutdown() removes the light displays
 * of the clouds still held.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryCloud;
import io.corefactory.core.artillery.ArtilleryEffects;
import io.corefactory.core.artillery.ArtillerySettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Light;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Tick-driven lasting artillery hazards:
 * <ul>
 *   <li>a phosphorus cloud, lit by non-persistent light block displays, that
 *       damages living entities within its radius until it dissipates,</li>
 *   <li>napalm {@link org.bukkit.Material#FIRE} placed on ground columns and
 *       put out when its time runs out.</li>
 * </ul>
 */
public final class ArtilleryHazards {
    /** Ticks that pass between calls to {@link #tick()}. */
    public static final int STEP_TICKS = 10;

    /** Fire lifetime. */
    static final int FIRE_SECONDS = 20;
    /**
     * The light displays are spaced one block apart along x, at offsets -1, 0 and +1 from the
     * burst for a count of 3.
     */
    static final int LIGHT_BLOCKS = 3;
    private static final int LIGHT_LEVEL = 15;
    /** Vertical reach of the cloud's damage area. */
    private static final double CLOUD_HEIGHT = 4.0;
    /**
     * Scale of each light display; a translation of minus half this size on each axis centres the
     * 0.25 cube on its spawn point.
     */
    private static final float LIGHT_SIZE = 0.25f;

    private final ArtillerySettings.Presentation presentation;
    /**
     * Hazard clock in ticks, starting at zero; the start and end ticks of clouds and fires are
     * measured against it, not against world time.
     */
    private long ticks;
    private final List<Cloud> clouds = new ArrayList<>();
    private final List<Fire> fires = new ArrayList<>();

    public ArtilleryHazards(ArtillerySettings.Presentation presentation) {
        this.presentation = presentation;
    }

    private record Cloud(World world, Location ground, ArtillerySettings.Phosphorus settings,
                         long startTicks, List<UUID> lights) {
    }

    private record Fire(World world, Location center, List<Location> blocks,
                        long startTicks, long endTicks) {
    }

    /** Starts a cloud at its burst: a particle flash, light displays and a hiss. */
    public void addCloud(World world, Location ground, Location burst,
                         ArtillerySettings.Phosphorus settings) {
        world.spawnParticle(Particle.END_ROD, burst, settings.lightParticles(),
                settings.cloudRadiusBlocks(), settings.cloudRadiusBlocks() / 2.0,
                settings.cloudRadiusBlocks(), 0.05);
        List<UUID> lights = new ArrayList<>(LIGHT_BLOCKS);
        for (int i = 0; i < LIGHT_BLOCKS; i++) {
            Location at = burst.clone().add(i - 1.0, 0.0, 0.0);
            Light light = (Light) Material.LIGHT.createBlockData();
            light.setLevel(LIGHT_LEVEL);
            BlockDisplay display = world.spawn(at, BlockDisplay.class, spawnedLight -> {
                spawnedLight.setBlock(light);
                spawnedLight.setTransformation(new Transformation(
                        new Vector3f(-LIGHT_SIZE / 2, -LIGHT_SIZE / 2, -LIGHT_SIZE / 2),
                        new Quaternionf(), new Vector3f(LIGHT_SIZE, LIGHT_SIZE, LIGHT_SIZE),
                        new Quaternionf()));
                // Not persistent, so the lights are not saved with their chunk; while the server
                // runs, clearLights removes them.
                spawnedLight.setPersistent(false);
            });
            lights.add(display.getUniqueId());
        }
        // The light ids are copied into an unmodifiable list, and the cloud's age counts from the
        // current hazard clock.
        clouds.add(new Cloud(world, ground, settings, ticks, List.copyOf(lights)));
        ArtilleryCues.hiss(ground, presentation.hazardVolume());
    }

    /** Places fire above each loaded column's highest block where it is solid with air above. */
    public void addFire(World world, List<ArtilleryEffects.Column> columns) {
        List<Location> blocks = new ArrayList<>();
        for (ArtilleryEffects.Column column : columns) {
            // Columns in unloaded chunks are skipped; the shift turns a block coordinate into a
            // chunk coordinate, so x = -17 gives chunk -2.
            if (!world.isChunkLoaded(column.x() >> 4, column.z() >> 4)) {
                continue;
            }
            int top = world.getHighestBlockYAt(column.x(), column.z());
            Block ground = world.getBlockAt(column.x(), top, column.z());
            Block above = ground.getRelative(BlockFace.UP);
            if (ground.getType().isSolid() && above.getType().isAir()) {
                above.setType(Material.FIRE);
                blocks.add(above.getLocation());
            }
        }
        if (blocks.isEmpty()) {
            return;
        }
        // The crackle plays at the middle placed block, moved to its centre; with 5 blocks that is
        // index 2.
        Location center = blocks.get(blocks.size() / 2).clone().add(0.5, 0.5, 0.5);
        // FIRE_SECONDS * 20 gives 400 ticks of life. Because the clock moves in steps of 10, the
        // fire is put out on the 40th tick() after it was placed.
        fires.add(new Fire(world, center, List.copyOf(blocks), ticks,
                ticks + FIRE_SECONDS * 20L));
        ArtilleryCues.crackle(center, presentation.hazardVolume());
    }

    public void tick() {
        ticks += STEP_TICKS;
        int interval = presentation.hazardIntervalTicks();
        Iterator<Cloud> cloudIterator = clouds.iterator();
        while (cloudIterator.hasNext()) {
            Cloud cloud = cloudIterator.next();
            long elapsed = ticks - cloud.startTicks();
            // Elapsed ticks become seconds at 20 ticks per second, so 30 ticks give 1.5 s.
            double seconds = elapsed * 0.05;
            if (!ArtilleryCloud.standing(seconds, cloud.settings().durationSeconds())) {
                clearLights(cloud.lights());
                cloudIterator.remove();
                continue;
            }
            // The cue check is given the window from the previous step's elapsed time to this
            // step's, together with the interval, so the sound depends on the step just passed.
            if (ArtilleryTrail.crossed(elapsed - STEP_TICKS, elapsed, interval)) {
                ArtilleryCues.hiss(cloud.ground(), presentation.hazardVolume());
            }
            hurt(cloud, ArtilleryCloud.strength(seconds, cloud.settings().halfLifeSeconds()));
        }
        Iterator<Fire> fireIterator = fires.iterator();
        while (fireIterator.hasNext()) {
            Fire fire = fireIterator.next();
            // Expiry is tested before the crackle, so a fire makes no sound on the tick it is put
            // out.
            if (ticks >= fire.endTicks()) {
                putOut(fire);
                fireIterator.remove();
                continue;
            }
            long elapsed = ticks - fire.startTicks();
            if (ArtilleryTrail.crossed(elapsed - STEP_TICKS, elapsed, interval)) {
                ArtilleryCues.crackle(fire.center(), presentation.hazardVolume());
            }
        }
    }

    /**
     * Removes the light displays of every held cloud and empties the cloud list.
     */
    public void shutdown() {
        for (Cloud cloud : clouds) {
            clearLights(cloud.lights());
        }
        clouds.clear();
    }

    /**
     * Damages every living entity in the cloud, scaled by strength and distance
     * over one step; no-damage ticks are reset so each step's hit lands.
     */
    private void hurt(Cloud cloud, double strength) {
        World world = cloud.world();
        Location ground = cloud.ground();
        double radius = cloud.settings().cloudRadiusBlocks();
        DamageSource source = DamageSource.builder(DamageType.GENERIC)
                .withDamageLocation(ground).build();
        for (LivingEntity living : world.getNearbyLivingEntities(ground, radius,
                CLOUD_HEIGHT, radius)) {
            // Distance is measured on the horizontal plane only; height is bounded by the
            // CLOUD_HEIGHT half-size of the search box, which spans the radius on x and z.
            double distance = Math.hypot(living.getLocation().getX() - ground.getX(),
                    living.getLocation().getZ() - ground.getZ());
            // The per-tick damage is multiplied by STEP_TICKS because one call covers a whole
            // step, so 0.4 per tick becomes 4.0 per call.
            double damage = ArtilleryCloud.damagePerTick(
                    cloud.settings().damagePerTick(), strength, distance, radius)
                    * STEP_TICKS;
            // Entities whose computed damage is zero or less are not hit, and their no-damage
            // ticks are not reset.
            if (damage > 0.0) {
                living.setNoDamageTicks(0);
                living.damage(damage, source);
            }
        }
        world.spawnParticle(Particle.END_ROD, ground.clone().add(0, 1, 0),
                12, radius / 2.0, 1.0, radius / 2.0, 0.01);
    }

    private static void clearLights(List<UUID> lights) {
        for (UUID id : lights) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) {
                entity.remove();
            }
        }
    }

    private static void putOut(Fire fire) {
        for (Location at : fire.blocks()) {
            // Blocks in unloaded chunks are skipped, and only blocks that are still fire are
            // cleared, so anything placed there since is kept.
            if (fire.world().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                Block block = at.getBlock();
                if (block.getType() == Material.FIRE) {
                    block.setType(Material.AIR);
                }
            }
        }
    }
}

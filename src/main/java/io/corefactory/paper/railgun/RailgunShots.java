package io.corefactory.paper.railgun;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.railgun.RailgunBeam;
import io.corefactory.core.railgun.RailgunLevel;
import io.corefactory.core.railgun.RailgunRules;
import io.corefactory.core.railgun.RailgunSettings;
import io.corefactory.paper.turret.TurretStrike;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.BoundingBox;

/**
 * Railgun shots in flight. Reads the live world (whether the target is still
 * alive and whether the chunk under the beam's frontier is loaded), advances
 * each {@link RailgunBeam}, draws it, and strikes the target through
 * {@link TurretStrike#strike} when the beam reaches it.
 */
public final class RailgunShots {

    /** Particle size shared by the beam and impact colours. */
    private static final float DUST_SIZE = 0.6F;

    /** The outer strands: red fading to orange. */
    private static final Particle.DustTransition STRAND =
            new Particle.DustTransition(
                    Color.fromRGB(255, 20, 60),
                    Color.fromRGB(255, 150, 40), DUST_SIZE);

    /** The spiral: deep blue fading to pale blue. */
    private static final Particle.DustTransition SPIRAL =
            new Particle.DustTransition(
                    Color.fromRGB(40, 150, 255),
                    Color.fromRGB(210, 245, 255), DUST_SIZE);

    /** The impact burst: solid blue. */
    private static final Particle.DustOptions BURST =
            new Particle.DustOptions(Color.fromRGB(79, 182, 255), DUST_SIZE);

    /** Impact burst spread in blocks. */
    private static final double IMPACT_SPREAD = 0.15;

    private final RailgunSettings settings;
    private final List<Shot> shots = new ArrayList<>();

    public RailgunShots(CoreFactoryCore core, RailgunSettings settings) {
        // core is null-checked but not kept.
        Objects.requireNonNull(core, "core");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    /** Start a beam from the muzzle towards the target. */
    public void fire(Location muzzle, LivingEntity target, RailgunLevel level) {
        Objects.requireNonNull(level, "level");
        // A null muzzle or muzzle world means no shot.
        World world = muzzle == null ? null : muzzle.getWorld();
        if (world == null || target == null) {
            return;
        }
        // A dead target, one in another world, an unloaded world or an
        // unloaded muzzle chunk never becomes a shot.
        if (!isAlive(target) || !world.equals(target.getWorld()) || !isLoaded(world)
                || !world.isChunkLoaded(
                chunkOf(muzzle.getX()), chunkOf(muzzle.getZ()))) {
            return;
        }
        // The shot keeps the world from firing time, and step compares the target against it every
        // tick.
        shots.add(new Shot(world, target, level,
                new RailgunBeam(settings, level,
                        muzzle.getX(), muzzle.getY(), muzzle.getZ())));
    }

    /**
     * Advance every live shot one tick and draw it, removing finished ones.
     * The particle budget is split between the live shots rather than
     * repeated per shot.
     */
    public void tick() {
        // This is integer division. With a budget of 100 and 3 shots, each gets 33 and 1 goes
        // unused. With more shots than budget, each gets 0. Finished shots still count this tick.
        int shares = shots.isEmpty() ? 0 : settings.maxParticlesPerTick() / shots.size();
        Iterator<Shot> loop = shots.iterator();
        while (loop.hasNext()) {
            if (loop.next().step(settings, shares)) {
                // Removing through the iterator avoids a ConcurrentModificationException.
                loop.remove();
            }
        }
    }

    /** Forget every live beam. */
    public void release() {
        // Cleared beams deal no damage.
        shots.clear();
    }

    /**
     * Whether the shot may take one more step: the target is alive, in the
     * shot's world, and the chunk under the beam's frontier is loaded.
     */
    static boolean mayAdvance(boolean targetAlive, boolean targetInOurWorld,
                              boolean frontierChunkLoaded) {
        // Plain booleans, so the rule can be checked without a server.
        return targetAlive && targetInOurWorld && frontierChunkLoaded;
    }

    /** Damage after armour and toughness. */
    static double damageOf(RailgunSettings settings, RailgunLevel level,
                           double armour, double toughness) {
        return RailgunRules.damageAfterArmour(settings, level, armour, toughness);
    }

    /** The chunk holding a block coordinate. */
    static int chunkOf(double blockCoordinate) {
        // Flooring before the shift keeps negative coordinates right. For example, -0.5 floors to
        // -1 and shifts to chunk -1, while a plain cast would give 0. Likewise, 17.9 gives chunk
        // 1.
        return (int) Math.floor(blockCoordinate) >> 4;
    }

    /** Alive means still valid and not dead. */
    private static boolean isAlive(LivingEntity target) {
        return target.isValid() && !target.isDead();
    }

    /** True while this exact world is still loaded on the server. */
    private static boolean isLoaded(World world) {
        // This is an identity test. A world unloaded and loaded again under the same id is a new
        // object, so an old shot's world counts as unloaded.
        return Bukkit.getWorld(world.getUID()) == world;
    }

    /** Draw the beam samples: red strands, the blue spiral and the flame frontier. */
    private static void draw(World world, List<RailgunBeam.Sample> samples) {
        for (RailgunBeam.Sample sample : samples) {
            switch (sample.kind()) {
                case RED_STRAND -> world.spawnParticle(Particle.DUST_COLOR_TRANSITION,
                        sample.x(), sample.y(), sample.z(), 1,
                        0.0, 0.0, 0.0, 0.0, STRAND);
                case BLUE_SPIRAL -> world.spawnParticle(Particle.DUST_COLOR_TRANSITION,
                        sample.x(), sample.y(), sample.z(), 1,
                        0.0, 0.0, 0.0, 0.0, SPIRAL);
                case FLAME_FRONTIER -> world.spawnParticle(Particle.FLAME,
                        sample.x(), sample.y(), sample.z(), 1, 0.0, 0.0, 0.0, 0.0);
                // Other sample kinds draw nothing.
                default -> { }
            }
        }
    }

    /** One shot in flight: its world, its target, its beam. */
    private static final class Shot {

        private final World world;
        private final LivingEntity target;
        private final RailgunLevel level;
        private final RailgunBeam beam;

        Shot(World world, LivingEntity target, RailgunLevel level, RailgunBeam beam) {
            this.world = world;
            this.target = target;
            this.level = level;
            this.beam = beam;
        }

        /** Returns true when this shot is finished and should be forgotten. */
        boolean step(RailgunSettings settings, int particleShare) {
            // Checked on every tick because the target may change world mid-flight.
            boolean inWorld = world.equals(target.getWorld());
            // The chunk checked is the one under the beam's frontier, not the target's chunk.
            boolean chunkLoaded = world.isChunkLoaded(
                    chunkOf(beam.frontierX()), chunkOf(beam.frontierZ()));
            if (!mayAdvance(isAlive(target), inWorld, chunkLoaded)) {
                return true;
            }
            // Aiming at the box centre each tick lets the beam follow a moving target.
            BoundingBox box = target.getBoundingBox();
            double centreX = box.getCenterX();
            double centreY = box.getCenterY();
            double centreZ = box.getCenterZ();
            boolean reached = beam.advance(centreX, centreY, centreZ);
            // The impact tick draws no beam, only the burst.
            if (!reached) {
                draw(world, beam.points(particleShare));
                return false;
            }
            // Armour and toughness are read at impact, not at firing.
            double damage = damageOf(settings, level,
                    TurretStrike.armourOf(target),
                    TurretStrike.toughnessOf(target));
            TurretStrike.strike(target, damage);
            world.spawnParticle(Particle.DUST,
                    centreX, centreY, centreZ,
                    6, IMPACT_SPREAD, IMPACT_SPREAD, IMPACT_SPREAD, 0.0, BURST);
            // A shot strikes at most once, then it is dropped.
            return true;
        }
    }

}

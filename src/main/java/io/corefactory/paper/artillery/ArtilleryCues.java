package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.Position;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Artillery sounds and particles in one place.
 */
final class ArtilleryCues {
    /** The launch detonation; pitch and volume come from the call site. */
    static final Sound LAUNCH = Sound.ENTITY_GENERIC_EXPLODE;
    /** Whistle played at the impact point while the shell falls. */
    static final Sound WHISTLE = Sound.ENTITY_BREEZE_WHIRL;
    /**
     * Higher than the normal pitch of 1.0.
     */
    static final float WHISTLE_PITCH = 1.5f;
    /** Piston sound once a piece has reloaded. */
    static final Sound RELOAD = Sound.BLOCK_PISTON_CONTRACT;
    /** A heavy, low impact as the shell lands. */
    static final Sound THUD = Sound.ENTITY_GENERIC_BIG_FALL;
    static final float THUD_PITCH = 0.8f;
    /** A quiet hiss for the phosphorus cloud. */
    static final Sound HISS = Sound.BLOCK_FIRE_EXTINGUISH;
    /** The crackle of a standing napalm fire. */
    static final Sound CRACKLE = Sound.BLOCK_FIRE_AMBIENT;
    static final float NORMAL_PITCH = 1.0f;
    /**
     * Particle counts of the muzzle burst.
     */
    private static final int MUZZLE_FLAME = 8;
    private static final int MUZZLE_SMOKE = 16;
    /**
     * The dust cloud gets half the debris count, truncated: 20 gives 10, and 1 gives none.
     */
    private static final double DUST_SHARE = 0.5;

    private ArtilleryCues() {
    }

    /** Muzzle effect at the barrel tip: the launch detonation plus a brief flame and smoke burst. */
    static void launch(Location tip, double volume, double pitch) {
        World world = tip.getWorld();
        // The launch plays in the blocks category, while the whistle plays in ambient, so each
        // follows its own volume setting on the client.
        world.playSound(tip, LAUNCH, SoundCategory.BLOCKS, (float) volume, (float) pitch);
        // The three offsets are the spread on each axis, and the last value is particle speed.
        world.spawnParticle(Particle.FLAME, tip, MUZZLE_FLAME, 0.15, 0.15, 0.15, 0.08);
        world.spawnParticle(Particle.LARGE_SMOKE, tip, MUZZLE_SMOKE, 0.4, 0.4, 0.4, 0.02);
    }

    /** The warning whistle at the impact point. */
    static void whistle(Location at, double volume) {
        at.getWorld().playSound(at, WHISTLE, SoundCategory.AMBIENT, (float) volume, WHISTLE_PITCH);
    }

    /** Sparse smoke puffs along the in-flight shell. */
    static void trail(World world, Position from, Position to, int maxPuffs) {
        // At most maxPuffs puffs are drawn between the two positions.
        for (Position puff : ArtilleryTrail.puffs(from, to, maxPuffs)) {
            world.spawnParticle(Particle.SMOKE,
                    puff.x(), puff.y(), puff.z(),
                    1, 0.05, 0.05, 0.05, 0.01);
        }
    }

    /** Piston sound as the piece is ready again after a shot. */
    static void reloaded(Location at, double volume) {
        at.getWorld().playSound(at, RELOAD, SoundCategory.BLOCKS, (float) volume, NORMAL_PITCH);
    }

    /** Heavy slam as the shell lands. */
    static void thud(Location at, double volume) {
        at.getWorld().playSound(at, THUD, SoundCategory.BLOCKS, (float) volume, THUD_PITCH);
    }

    static void hiss(Location at, double volume) {
        at.getWorld().playSound(at, HISS, SoundCategory.BLOCKS, (float) volume, NORMAL_PITCH);
    }

    static void crackle(Location at, double volume) {
        at.getWorld().playSound(at, CRACKLE, SoundCategory.BLOCKS, (float) volume, NORMAL_PITCH);
    }

    /** Debris of the impacted block plus a dust cloud above it; the count sets the amount. */
    static void debris(Location ground, int count) {
        World world = ground.getWorld();
        // Reads the block at the impact point so the debris shows its texture.
        BlockData block = world.getBlockData(ground);
        // Raised half a block so the debris starts above the surface and not inside it.
        world.spawnParticle(Particle.BLOCK, ground.clone().add(0, 0.5, 0),
                count, 1.0, 0.5, 1.0, 0.1, block);
        world.spawnParticle(Particle.CLOUD, ground.clone().add(0, 1, 0),
                (int)(count * DUST_SHARE), 2.0, 0.5, 2.0, 0.02);
    }
}

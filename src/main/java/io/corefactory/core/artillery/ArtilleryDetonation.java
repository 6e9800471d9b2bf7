package io.corefactory.core.artillery;

import java.util.Random;

/**
 * Burst height and the cube-root sizing of submunition blasts.
 */
public final class ArtilleryDetonation {

    static final double SUBMUNITION_FLOOR_BLOCKS = 3;
    /** Damage per cube root of a ton of submunition yield. */
    static final double DAMAGE_PER_CUBE_ROOT_TON = 12;
    /** Upper limit of the damage of one submunition. */
    static final double MAX_DAMAGE = 40;

    private ArtilleryDetonation() {}

    /** Where a cluster shell bursts: a uniform random draw between the shell's minimum and maximum. */
    public static double burstAltitude(ArtillerySettings.ShellSpec spec, Random random) {
        double u = random.nextDouble(); // Range [0, 1) — the top 1.0 cannot be reached.
        return spec.burstMinBlocks() + (spec.burstMaxBlocks() - spec.burstMinBlocks()) * u;
    }

    /** The radius of a submunition's blast: a factor in the cube-root law, but floored at 3 blocks. */
    public static double submunitionRadiusBlocks(double submunitionTons, double constant) {
        // Negative tons count as zero. E.g. 8 tons with constant 2 gives 2 × 2 = 4 blocks. 1 ton
        // gives 2, which is raised to the floor of 3.
        return Math.max(SUBMUNITION_FLOOR_BLOCKS, constant * Math.cbrt(Math.max(0, submunitionTons)));
    }

    /** Damage of one submunition by the cube-root law, capped. */
    public static double damage(double submunitionTons) {
        // E.g. 1 ton gives 12 and 8 tons give 24. From about 37 tons on, the cap of 40 holds.
        return Math.min(MAX_DAMAGE, DAMAGE_PER_CUBE_ROOT_TON * Math.cbrt(Math.max(0, submunitionTons)));
    }

    /** Tons as megatons. */
    public static double megatons(double tons) {
        return tons / NuclearYields.TONS_PER_MEGATON;
    }
}

package io.corefactory.core.deposit;

/**
 * Whether one block inside a deposit's disc carries an ore.
 *
 * <p>The answer is hashed from the deposit's id and the block's position alone, so the same deposit
 * always shows the same ore blocks and nothing about them is stored.
 */
public final class OreBlocks {

    /**
     * Changing any constant changes which blocks show ore in every deposit.
     */
    private static final long GAMMA = 0x9E3779B97F4A7C15L;
    private static final long PRIME_X = 7146057691288625177L;
    private static final long PRIME_Y = -8796714831421723037L;
    private static final long PRIME_Z = -4417276706812531889L;

    private OreBlocks() {}

    /**
     * Whether the block at the position is drawn as ore of the deposit at the given density, the
     * share of blocks that carry it.
     */
    public static boolean shows(long depositId, int x, int y, int z, double density) {
        // Each axis enters with its own multiplier and its own mix round, so nearby positions and
        // swapped coordinates land far apart.
        long hash = mix(depositId + GAMMA + x * PRIME_X);
        hash = mix(hash + y * PRIME_Y);
        hash = mix(hash + z * PRIME_Z);
        // Same [0, 1) mapping as the planner's: a density of 0 never shows ore and 1 always does.
        return (hash >>> 11) * 0x1.0p-53 < density;
    }

    /** SplitMix64's finaliser. */
    private static long mix(long value) {
        long z = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}

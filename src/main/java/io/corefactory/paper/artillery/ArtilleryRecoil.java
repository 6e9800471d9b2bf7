package io.corefactory.paper.artillery;

/**
 * How the barrel yields to a shot, and springs back after it: a linear kick
 * back, then a smooth cosine return to rest.
 */
final class ArtilleryRecoil {

    /** Ticks the barrel spends flying back. */
    static final int KICK_TICKS = 2;

    /** Ticks the barrel spends coming home behind it. */
    static final int RETURN_TICKS = 8;

    /** Ticks the whole movement spans. */
    static final int TOTAL_TICKS = KICK_TICKS + RETURN_TICKS;

    /** Ticks one interpolation span takes. */
    static final int INTERPOLATION_TICKS = 2;

    private ArtilleryRecoil() {}

    /**
     * The barrel's retraction {@code tick} ticks after the shot, in the same
     * blocks {@code maxBlocks} is given in. Zero is the rest position.
     */
    static double displacement(int tick, double maxBlocks) {
        // Outside the movement's span (ticks 1 to 9) the barrel is at rest. Tick 10 already
        // returns 0.
        if (tick <= 0 || tick >= TOTAL_TICKS) {
            return 0.0;
        }
        if (tick <= KICK_TICKS) {
            // A linear kick: tick 1 gives half of maxBlocks, tick 2 all of it.
            return maxBlocks * tick / (double) KICK_TICKS;
        }
        double t = (tick - KICK_TICKS) / (double) RETURN_TICKS;
        // A cosine ease from full back to rest: t = 0 gives maxBlocks, and tick 6 (t = 0.5) gives
        // half.
        return maxBlocks * (1.0 + Math.cos(Math.PI * t)) / 2.0;
    }
}

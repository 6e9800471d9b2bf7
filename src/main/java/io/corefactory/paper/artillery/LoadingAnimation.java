package io.corefactory.paper.artillery;

/**
 * A diagonal band moving across the map while its terrain is still loading.
 *
 * <p>Pure: the pixel position and the animation phase alone give the colour. The band is a diagonal
 * stripe - {@code x + z} sets on which phase it lands - so it moves east and south at once.
 */
final class LoadingAnimation {

    /** Ticks per step of the band. */
    static final int STEP_TICKS = 4;

    /** Half the width of the band ({@code 2} gives a band five diagonals wide). */
    static final int BAND_HALF = 2;

    /** Steps for one full sweep of the band. */
    static final int STEPS = 35;

    private LoadingAnimation() {
    }

    /** The step the animation is on, given the tick counter the session keeps. */
    static int phase(long tickCount) {
        // Stays within 0..34. For example, tick 10 gives step 2, and tick 140 gives step 0 again.
        return (int) ((tickCount / STEP_TICKS) % STEPS);
    }

    /** The colour of one pixel: the band colour on the band, the background colour elsewhere. */
    static byte colour(int x, int z, int phase) {
        // The & 15 keeps both terms in 0..15 even for negative coordinates, so diagonals run
        // 0..30. Phase 2 colours diagonals 0..2, and phase 34 colours only diagonal 30, so the
        // band enters and leaves the map.
        int diagonal = (x & 15) + (z & 15);
        return Math.abs(diagonal - (phase - BAND_HALF)) <= BAND_HALF
                ? (byte) 36 : (byte) 44;
    }
}

package io.corefactory.core.deposit;

/**
 * Carries a drill's fractional ore across many small steps, so that the ore it yields depends on the
 * time passed rather than on how that time was sampled.
 *
 * <p>Rates are often far below one item per step, and whole items are needed, so the fraction is
 * carried over to the next step instead of being truncated away.
 */
public final class DrillAccumulator {

    /** The length of one server tick, in seconds. */
    public static final double SECONDS_PER_TICK = 0.05;

    private final double secondsPerStep;
    /**
     * After every step this is 0 or in [0, 1).
     */
    private double credit;

    public DrillAccumulator(double secondsPerStep) {
        // The negated comparison also rejects NaN, which fails every comparison.
        if (!(secondsPerStep > 0) || !Double.isFinite(secondsPerStep)) {
            throw new IllegalArgumentException(
                    "A step must be a positive, finite number of seconds, not " + secondsPerStep);
        }
        this.secondsPerStep = secondsPerStep;
    }

    /**
     * Advances one step and returns the whole items it produced, bounded by the deposit's
     * remaining stock.
     *
     * @param itemsPerSecondTimesSatisfaction the drill's effective rate for this step, already scaled
     *                                        by satisfaction
     * @param remainingInDeposit              what the machine may still take; an exhausted deposit
     *                                        yields nothing and drops the carry
     */
    public long step(double itemsPerSecondTimesSatisfaction, long remainingInDeposit) {
        if (!Double.isFinite(itemsPerSecondTimesSatisfaction) || itemsPerSecondTimesSatisfaction < 0) {
            throw new IllegalArgumentException(
                    "A rate must be finite and 0 or more, not " + itemsPerSecondTimesSatisfaction);
        }
        if (remainingInDeposit < 0) {
            throw new IllegalArgumentException("A deposit cannot hold a negative amount: " + remainingInDeposit);
        }
        // The carry is dropped so that a later stock does not receive a fraction earned against
        // this one.
        if (remainingInDeposit == 0) {
            credit = 0;
            return 0;
        }

        // Example: 0.5 items a second at 0.05 seconds a step adds 0.025, one item every 40 steps.
        credit += itemsPerSecondTimesSatisfaction * secondsPerStep;
        // Compare before truncating so a huge carry cannot overflow the long below: anything at or
        // past the stock is the stock.
        if (credit >= remainingInDeposit) {
            credit = 0;
            return remainingInDeposit;
        }

        // The whole part leaves, and the fraction stays for the next step.
        long whole = (long) Math.floor(credit);
        credit -= whole;
        return whole;
    }

    /** The fractional leftover. */
    public double credit() {
        return credit;
    }
}

package io.corefactory.core.deposit;

import java.util.Objects;

/**
 * One rich seam of one ore: a disc on the ground, with a stock left in it.
 *
 * <p>Depletion is recorded here rather than read off the blocks.
 */
public record Deposit(
        long id,
        String world,
        int centreX,
        int centreZ,
        int radius,
        String ore,
        long initialAmount,
        long remaining) {

    public Deposit {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(ore, "ore");
        if (radius < 1) {
            throw new IllegalArgumentException("A deposit's radius is at least 1, not " + radius);
        }
        if (initialAmount < 0 || remaining < 0) {
            throw new IllegalArgumentException("A deposit's amounts cannot be negative: "
                    + initialAmount + ", " + remaining);
        }
        // Together with the checks above, this keeps 0 <= remaining <= initialAmount for every
        // deposit.
        if (remaining > initialAmount) {
            throw new IllegalArgumentException(
                    "A deposit cannot hold more than it started with: " + remaining + " of " + initialAmount);
        }
    }

    /** Whether a position lies on the disc, edges included. */
    public boolean contains(int x, int z) {
        // Widened to long so neither the difference nor its square can overflow int.
        long dx = (long) x - centreX;
        long dz = (long) z - centreZ;
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    /** This deposit with the given amount left in it. */
    public Deposit withRemaining(long remaining) {
        // This goes through the validating constructor, so a remaining below zero or above
        // initialAmount throws.
        return new Deposit(id, world, centreX, centreZ, radius, ore, initialAmount, remaining);
    }
}

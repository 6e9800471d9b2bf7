package io.corefactory.core.deposit;

import java.util.List;
import java.util.Optional;

/**
 * Which deposits are known, and how much of each is left.
 *
 * <p>{@link #insertIfAbsent} is first-write-wins rather than overwriting, so a stored stock is never
 * reset by re-deriving the same deposit.
 */
public interface DepositStore {

    /** The deposit with an id, or empty. */
    Optional<Deposit> find(long id);

    /**
     * Every known deposit of a world whose disc reaches within {@code reach} blocks of a place. A
     * reach of 0 asks about the single point.
     */
    List<Deposit> overlapping(String world, int x, int z, int reach);

    /** Stores a deposit unless one with its id is already held; returns whether it was stored. */
    boolean insertIfAbsent(Deposit deposit);

    /**
     * Takes up to {@code amount} from a deposit's remaining stock, never below zero, returning what
     * was actually taken; an unknown id yields nothing.
     */
    long take(long id, long amount);

    /** Every known deposit of a world, in id order. */
    List<Deposit> all(String world);

    /** How many deposits are held. */
    int size();

    /** Whether a deposit's disc reaches a place, within {@code reach} blocks of it. */
    static boolean reaches(Deposit deposit, int x, int z, int reach) {
        // Zero is allowed and tests the single point.
        if (reach < 0) {
            throw new IllegalArgumentException("reach must not be negative, not " + reach);
        }
        long dx = (long) deposit.centreX() - x;
        long dz = (long) deposit.centreZ() - z;
        // The sum is taken in long, and squared lengths are compared so no square root is needed.
        // Example: radius 24 with reach 10 matches places up to 34 blocks from the centre, edge
        // included.
        long length = (long) deposit.radius() + reach;
        return dx * dx + dz * dz <= length * length;
    }
}

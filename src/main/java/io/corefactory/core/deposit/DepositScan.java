package io.corefactory.core.deposit;

import java.util.Comparator;
import java.util.List;

/**
 * The deposit-shaped queries an inspector and a survey answer from, kept apart from the store.
 */
public final class DepositScan {

    private DepositScan() {}

    /**
     * The deposits whose discs reach within {@code radius} of the place and whose ore passes the
     * filter, nearest first, at most {@code limit} of them.
     *
     * <p>The distance used for ordering is to the <em>centre</em>; ties are broken by id.
     */
    public static List<Deposit> nearest(
            List<Deposit> found, int x, int z, int radius, String filter, int limit) {
        // A limit of 0 yields an empty list.
        if (limit < 0) {
            throw new IllegalArgumentException("limit must not be negative, not " + limit);
        }
        // The filter measures to the disc's edge but the order uses the centre, so a large disc
        // can sort behind a smaller one whose edge is farther. The id tie-break keeps the order
        // the same on every call.
        Comparator<Deposit> nearestFirst = Comparator
                .comparingLong((Deposit d) -> squared(d.centreX() - x, d.centreZ() - z))
                .thenComparingLong(Deposit::id);
        return found.stream()
                .filter(deposit -> DepositStore.reaches(deposit, x, z, radius))
                .filter(deposit -> DepositFilter.matches(filter, deposit.ore()))
                .sorted(nearestFirst)
                .limit(limit)
                .toList();
    }

    /** Rounded blocks from a place to a deposit's centre. */
    public static long blocksTo(Deposit deposit, int x, int z) {
        double dx = (double) deposit.centreX() - x;
        double dz = (double) deposit.centreZ() - z;
        // hypot computes the length without squaring overflow, and the result rounds to the
        // nearest block.
        return Math.round(Math.hypot(dx, dz));
    }

    /** Whether a place lies on the deposit's disc. */
    public static boolean arrived(Deposit deposit, int x, int z) {
        // Edges of the disc count as arrived.
        return deposit.contains(x, z);
    }

    private static long squared(long dx, long dz) {
        return dx * dx + dz * dz;
    }
}

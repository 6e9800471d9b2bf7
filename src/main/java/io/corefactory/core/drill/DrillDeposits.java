package io.corefactory.core.drill;

import io.corefactory.core.deposit.Deposit;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Which deposits a drill can reach and which one it works.
 *
 * <p>Pure logic, no Bukkit.
 */
public final class DrillDeposits {

    private DrillDeposits() {
    }

    /** The search distance for deposits around a drill: 256 blocks plus its area. */
    public static int reach(DrillSpec spec) {
        // Level 1 (area 10) searches 266 blocks, and level 5 (area 40) searches 296.
        return 256 + spec.area();
    }

    /**
     * The worked deposit after a batch: the current deposit is kept while a batch is still pending,
     * otherwise the chosen one is used.
     *
     * @param chosen  the deposit chosen anew
     * @param current the deposit the drill was working, or null
     * @param pending the amount still pending in the batch
     * @return the current deposit when it exists and something is pending, else {@code chosen}
     */
    public static Optional<Deposit> afterBatch(Optional<Deposit> chosen, Deposit current, long pending) {
        // While a batch is pending, the drill keeps its current deposit even if another would now
        // be chosen, so the pending amount is settled against the deposit it came from.
        if (current != null && pending > 0L) {
            return Optional.of(current);
        }
        return chosen;
    }

    /**
     * Whether a deposit's circle touches the drill box horizontally: the point of the box nearest to
     * the deposit's centre lies within the deposit's radius.
     */
    public static boolean touches(Deposit deposit, DrillBox box) {
        // Clamping the centre into the box gives the nearest box point. A centre inside the box
        // gives a distance of 0.
        long nearestX = Math.max(box.minX(), Math.min(deposit.centreX(), box.maxX()));
        long nearestZ = Math.max(box.minZ(), Math.min(deposit.centreZ(), box.maxZ()));
        long dx = deposit.centreX() - nearestX;
        long dz = deposit.centreZ() - nearestZ;
        // The coordinates are longs and the radius is widened before squaring, so the squares
        // cannot overflow int. A circle that just reaches the box still counts.
        return dx * dx + dz * dz <= (long) deposit.radius() * deposit.radius();
    }

    /**
     * Whether an ore is a concern of the drill's kind: a petroleum drill takes only the crude deposit
     * and an ore drill everything else.
     */
    public static boolean kindTakes(DrillKind kind, String ore) {
        // The constant goes on the left, so a null ore is treated as not crude.
        boolean crude = DrillRules.DEPOSIT.equals(ore);
        return kind == DrillKind.PETROLEUM ? crude : !crude;
    }

    /**
     * The deposits that touch the drill's box, of its kind and of the ores the given predicate accepts.
     */
    public static List<Deposit> inSquare(Collection<Deposit> found, DrillBox box, DrillKind kind,
            Predicate<String> knownOre) {
        return found.stream()
                .filter(deposit -> kindTakes(kind, deposit.ore()) && knownOre.test(deposit.ore())
                        && touches(deposit, box))
                .toList();
    }

    /** The deposits whose ore the selection is set to mine. */
    public static List<Deposit> mineable(Collection<Deposit> inSquare, DrillSelection selection) {
        return inSquare.stream()
                .filter(deposit -> selection.isMining(deposit.ore()))
                .toList();
    }

    /**
     * The deposit the drill works: among those with something left, the one with the largest share
     * remaining; an exact tie goes to the lower id.
     */
    public static Optional<Deposit> choose(Collection<Deposit> mineable) {
        // Exhausted deposits are dropped first. With none left, the result is empty.
        return mineable.stream()
                .filter(deposit -> deposit.remaining() > 0L)
                .max((a, b) -> {
                    int share = compareShare(a, b);
                    // The ids are compared in reverse so that max picks the lower id. For ids 3
                    // and 7 with equal shares, 3 wins.
                    return share != 0 ? share : Long.compare(b.id(), a.id());
                });
    }

    /**
     * Compares two deposits' shares remaining/initial by cross products, positive when {@code a}
     * holds the larger share. The products run in {@link BigInteger} so they cannot overflow.
     */
    private static int compareShare(Deposit a, Deposit b) {
        // a.remaining/a.initial > b.remaining/b.initial matches this cross-product order when both
        // initials are positive. For 50/100 against 30/40, 2000 < 3000, so b wins.
        BigInteger left = BigInteger.valueOf(a.remaining()).multiply(BigInteger.valueOf(b.initialAmount()));
        BigInteger right = BigInteger.valueOf(b.remaining()).multiply(BigInteger.valueOf(a.initialAmount()));
        return left.compareTo(right);
    }
}

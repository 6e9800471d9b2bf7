package io.corefactory.paper.machine;

import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DrillAccumulator;
import io.corefactory.core.deposit.TakeBatch;

import java.util.List;

/**
 * The drill's mining state: the accumulator, the take batch, the
 * cached range search, and the search and take-blocking clocks.
 * Ticks are the server's game ticks.
 */
final class DrillMining {

    /** Ticks between range searches: one second of game time. */
    static final int SEARCH_TICKS = 20;

    private final DrillAccumulator accumulator = new DrillAccumulator(DrillAccumulator.SECONDS_PER_TICK);
    private final TakeBatch batch = new TakeBatch(TakeBatch.DEFAULT_SIZE, SEARCH_TICKS);
    private List<Deposit> listed = List.of();
    private boolean targetInRange;
    private Deposit current;
    /**
     * Starting at 0 makes the first search due at tick 0 or any later tick.
     */
    private long nextSearch;
    // Far in the past, so takes start unblocked.
    private long takesBlockedUntil = Long.MIN_VALUE;
    private boolean networkRefused;

    DrillAccumulator accumulator() {
        return accumulator;
    }

    TakeBatch batch() {
        return batch;
    }

    /** The deposits found by the last range search. */
    List<Deposit> listed() {
        return listed;
    }

    /** Whether the last range search found the drill's target in range. */
    boolean targetInRange() {
        return targetInRange;
    }

    Deposit current() {
        return current;
    }

    /** Whether a range search is due at this tick. */
    boolean searchDue(long tick) {
        return tick >= nextSearch;
    }

    /** Caches one range search and schedules the next. */
    void searched(long tick, List<Deposit> found, boolean inRange, Deposit nearest) {
        // The list is copied, so later changes to the caller's list do not alter the cached
        // search.
        listed = List.copyOf(found);
        targetInRange = inRange;
        current = nearest;
        nextSearch = tick + SEARCH_TICKS;
    }

    /** Makes the next range search due at once. */
    void searchSoon(long tick) {
        nextSearch = tick;
    }

    /** Whether the network has refused the drill's items. */
    boolean networkRefused() {
        return networkRefused;
    }

    void setNetworkRefused(boolean refused) {
        networkRefused = refused;
    }

    /** Whether takes are still blocked at this tick. */
    boolean takesBlocked(long tick) {
        return tick < takesBlockedUntil;
    }

    /** Blocks takes for SEARCH_TICKS ticks. */
    void blockTakes(long tick) {
        // Blocking at tick 100 keeps takes blocked for ticks 100 through 119.
        takesBlockedUntil = tick + SEARCH_TICKS;
    }

    /**
     * Subtracts a take from the tracked deposit, or searches for the
     * next one as soon as it dries up. A take short of the request
     * counts the deposit as dry.
     */
    void took(long tick, long requested, long taken) {
        if (current == null) {
            return;
        }
        // With 10 left, a take of 4 of 4 leaves 6, while 3 of 4 counts as dry. Math.max keeps an
        // overdraw at 0.
        long remaining = taken < requested ? 0L : Math.max(0, current.remaining() - taken);
        // A dry deposit is dropped and a search made due at once, so the drill does not wait the
        // rest of SEARCH_TICKS.
        if (remaining == 0) {
            current = null;
            searchSoon(tick);
        } else {
            current = current.withRemaining(remaining);
        }
    }
}

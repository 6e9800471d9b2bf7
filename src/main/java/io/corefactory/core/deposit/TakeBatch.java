package io.corefactory.core.deposit;

/**
 * Batches what a drill takes from a deposit: the batch is due once {@code size} items are pending,
 * or once anything is pending and {@code maxTicks} ticks have passed.
 *
 * <p>Pure logic, no Bukkit.
 */
public final class TakeBatch {

    /** The default batch size. */
    public static final int DEFAULT_SIZE = 10;

    /** The default wait in ticks. */
    public static final int DEFAULT_TICKS = 20;

    private final int size;
    private final int maxTicks;
    /**
     * This is the amount taken from the deposit but not yet settled. It is a long so that large
     * totals fit.
     */
    private long pending;
    /**
     * This counts up to maxTicks and stops there, so it cannot grow without bound while a batch
     * waits.
     */
    private int waited;

    public TakeBatch(int size, int maxTicks) {
        // A size or wait of 0 would make an empty or instant batch, so both must be at least 1.
        if (size < 1 || maxTicks < 1) {
            throw new IllegalArgumentException(
                    "A batch needs a size and a wait of at least 1, not " + size + " and " + maxTicks);
        }
        this.size = size;
        this.maxTicks = maxTicks;
    }

    /** Adds produced items to the batch; the wait restarts when the batch was empty. */
    public void produce(long items) {
        if (items < 0) {
            throw new IllegalArgumentException("A drill cannot produce a negative amount: " + items);
        }
        // Zero items leave the wait untouched, so an empty produce cannot restart the timer.
        if (items == 0) {
            return;
        }
        // The wait restarts only on the first items of a batch, so later items never delay it.
        // With a wait of 20, three items at tick 0 and two more at tick 15 are due at tick 20, not
        // tick 35.
        if (pending == 0) {
            waited = 0;
        }
        pending += items;
    }

    /** One tick of the wait: it counts only while there is something pending. */
    public void tick() {
        if (pending > 0 && waited < maxTicks) {
            waited++;
        }
    }

    /** Whether the batch is due: a full size pending, or anything pending after the full wait. */
    public boolean due() {
        // && binds tighter than ||, so this reads as "full size, or (anything pending and the wait
        // is over)".
        return pending >= size || pending > 0 && waited >= maxTicks;
    }

    /** What is pending and not yet settled. */
    public long pending() {
        return pending;
    }

    /**
     * Settles by what was asked of the deposit and what it gave: a full take removes the ask from the
     * pending amount, a short take clears everything pending.
     */
    public void settle(long asked, long taken) {
        // The ask may not exceed what is pending, and the take may not exceed the ask.
        if (asked < 0 || asked > pending || taken < 0 || taken > asked) {
            throw new IllegalArgumentException("A take of " + asked + " with " + taken
                    + " taken does not fit " + pending + " pending");
        }
        // With 15 pending and an ask of 10, taking 10 leaves 5. Taking 7 is a short take and
        // clears all 15.
        pending = taken < asked ? 0 : pending - asked;
        // An emptied batch starts its next wait from zero.
        if (pending == 0) {
            waited = 0;
        }
    }

    /** Forgets everything pending. */
    public void discard() {
        pending = 0;
        waited = 0;
    }
}

package io.corefactory.core.lock;

/**
 * Wrong-PIN throttling. Failures count up to a ceiling; reaching it starts a lockout
 * interval. {@code now} is a caller-supplied clock reading.
 */
public final class PinAttempts {

    private final int maxAttempts;
    private final long lockoutMillis;

    private int failures;
    /** {@code null}: no lockout; otherwise the moment the lockout ends. */
    private Long lockedUntil;

    public PinAttempts(int maxAttempts, long lockoutMillis) {
        // Limits are clamped: at least one attempt, and a negative lockout becomes zero, which
        // ends immediately.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.lockoutMillis = Math.max(0L, lockoutMillis);
    }

    /** Milliseconds of lockout still left at {@code now}, or {@code 0} when none. */
    public long remainingMillis(long now) {
        return lockedUntil != null && now < lockedUntil ? lockedUntil - now : 0L;
    }

    public int attemptsLeft() {
        // While a lockout is running, failures are already zero, so this reports the full ceiling.
        return maxAttempts - failures;
    }

    /**
     * Record a failed attempt at {@code now}. A failure inside the lockout interval is not
     * counted. Returns {@code true} when this failure started the lockout interval.
     */
    public boolean wrong(long now) {
        // Failures during an active lockout are ignored and do not extend it.
        if (remainingMillis(now) != 0L) {
            return false;
        }
        // The first failure after a lockout expires clears the stale state. With a ceiling of 3,
        // three failures start a lockout, and the next failure after it ends counts as 1.
        if (lockedUntil != null) {
            lockedUntil = null;
            failures = 0;
        }
        failures++;
        if (failures >= maxAttempts) {
            failures = 0;
            lockedUntil = now + lockoutMillis;
            return true;
        }
        return false;
    }

    /** A successful verification clears the failures and any lockout. */
    public void succeeded() {
        failures = 0;
        lockedUntil = null;
    }
}

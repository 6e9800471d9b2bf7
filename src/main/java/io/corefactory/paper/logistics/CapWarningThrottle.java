package io.corefactory.paper.logistics;

/** Decides whether a repeated cap notice should be sent or suppressed. */
public final class CapWarningThrottle {

    private final boolean enabled;
    private final long intervalMillis;
    private boolean logged;
    private long lastMillis;

    public CapWarningThrottle(boolean enabled, long intervalMillis) {
        this.enabled = enabled;
        // Negative intervals become zero, which allows only the first notice.
        this.intervalMillis = Math.max(0L, intervalMillis);
    }

    public static CapWarningThrottle of(boolean enabled, double intervalMinutes) {
        // Zero, negative, NaN or infinite minutes mean no repeat. For example, 1.5 minutes gives
        // 90,000 ms.
        long intervalMillis =
                intervalMinutes > 0.0 && Double.isFinite(intervalMinutes)
                        ? Math.round(intervalMinutes * 60_000.0)
                        : 0L;
        return new CapWarningThrottle(enabled, intervalMillis);
    }

    /**
     * A disabled throttle silences the notice; an enabled one allows the first notice and then one
     * each time the interval has elapsed, or none again when the interval is zero.
     */
    public boolean allow(long nowMillis) {
        if (!enabled) {
            return false;
        }
        if (!logged || (intervalMillis > 0 && nowMillis - lastMillis >= intervalMillis)) {
            logged = true;
            // Only an allowed notice moves the mark, so the interval counts from the last notice
            // sent, not the last one asked for.
            lastMillis = nowMillis;
            return true;
        }
        return false;
    }
}

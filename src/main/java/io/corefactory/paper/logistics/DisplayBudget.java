package io.corefactory.paper.logistics;

/**
 * Counts how many displays are shown against a cap, and asks for a warning once each time the cap
 * is reached.
 */
public final class DisplayBudget {
    /** What {@link #take()} decided. */
    public enum Take {
        TAKEN,
        REFUSED,
        /** over the cap, for the first time since it was last under it. */
        REFUSED_WARN
    }

    private final int cap;
    private int used;
    private boolean warned;

    public DisplayBudget(int cap) {
        // A cap of zero is allowed: every take is refused, and only the first refusal warns.
        if (cap < 0) {
            throw new IllegalArgumentException("display cap must not be negative: " + cap);
        }
        this.cap = cap;
    }

    /** Reserves one display if the cap allows it. */
    public Take take() {
        if (used < cap) {
            used++;
            return Take.TAKEN;
        }
        // Refusals after the first stay silent until giveBack brings use back under the cap.
        if (warned) {
            return Take.REFUSED;
        }
        warned = true;
        return Take.REFUSED_WARN;
    }

    /** Releases one reserved display; re-arms the warning once back under the cap. */
    public void giveBack() {
        // Extra give-backs never drive the count below zero.
        if (used > 0) {
            used--;
        }
        if (used < cap) {
            warned = false;
        }
    }

    public int used() {
        return used;
    }

    public int cap() {
        return cap;
    }
}

package io.corefactory.core.energy;

import java.util.Objects;

/**
 * An energy consumer.
 *
 * @param id      stable consumer id
 * @param pos     placed block (pylon coverage)
 * @param demandW demand for the tick, in watts
 * @param critical a critical consumer is drawn first within the tick (before non-critical ones)
 */
public record Consumer(String id, Pos pos, double demandW, boolean critical) {

    /**
     * critical needs no check, and demand of 0 is allowed and counts as fully satisfied.
     */
    public Consumer {
        Checks.id(id, "consumer id");
        Objects.requireNonNull(pos, "consumer pos");
        Checks.finiteNonNegative(demandW, "consumer demand");
    }

    /** A non-critical consumer. */
    public Consumer(String id, Pos pos, double demandW) {
        // critical defaults to false, so this consumer draws only after every critical one.
        this(id, pos, demandW, false);
    }
}

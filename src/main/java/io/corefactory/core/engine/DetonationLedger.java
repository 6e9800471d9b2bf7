package io.corefactory.core.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers on which tick each charge last detonated, so a second explosion reaching
 * the same charge in the same tick does not detonate it again.
 *
 * <p>Pure on purpose, so the rule stays testable without a server.
 */
public final class DetonationLedger {

    /** Size at which entries from earlier ticks are pruned. */
    private static final int PRUNE_AT = 256;

    private final Map<String, Long> lastTick = new HashMap<>();

    /**
     * Claims a detonation. Whichever explosion asks first wins the charge's tick; every
     * later ask the same tick loses.
     *
     * @param key identifies the charge
     * @param tick the server tick asked in
     * @return {@code true} if this is the first detonation of the charge this tick
     */
    public boolean claim(String key, long tick) {
        // A second claim in the same tick is refused without touching the map.
        if (detonatedOn(key, tick)) {
            return false;
        }
        if (lastTick.size() >= PRUNE_AT) {
            // Only entries from earlier ticks are removed, so the same-tick rule survives pruning;
            // if every entry is from this tick, nothing goes and the prune runs again on the next
            // claim.
            lastTick.values().removeIf(past -> past < tick);
        }
        lastTick.put(key, tick);
        return true;
    }

    /**
     * Whether the charge has already detonated this tick.
     *
     * @param key identifies the charge
     * @param tick the server tick asked in
     * @return {@code true} if a detonation has already been claimed this tick
     */
    public boolean detonatedOn(String key, long tick) {
        Long last = lastTick.get(key);
        // Compared by value after the null check, so a key that was never claimed is never
        // reported as detonated.
        return last != null && last == tick;
    }
}

package io.corefactory.api;

import org.bukkit.Location;
import org.bukkit.entity.Item;

/**
 * The extension surface of CoreFactory: a mechanic is the behaviour a TNT definition runs when it
 * detonates.
 *
 * <p>Register an implementation with {@link CoreFactoryApi#registerMechanic(Mechanic)}.
 */
public interface Mechanic {

    /**
     * A stable key, e.g. {@code "nuke"}.
     */
    String id();

    /**
     * One-line summary for the catalog UI.
     */
    String summary();

    /**
     * How the kernel ignites this mechanic.
     */
    default IgnitionMode ignitionMode() {
        // Mechanics that do not override this are ignited by spawning a primed TNT entity.
        return IgnitionMode.PRIMED_ENTITY;
    }

    /**
     * Runs the detonation.
     */
    void detonate(DetonationContext ctx);

    // ---- optional lifecycle callbacks (defaults are no-ops) ------------------

    /**
     * Called when a charge of this mechanic ignites, at the charge's location.
     */
    default void onIgnite(Location origin, TntDefinition tnt, CoreFactoryApi api) {
    }

    /**
     * Called when an item of this mechanic's charge is dropped.
     */
    default void onDropped(Item item, TntDefinition tnt, CoreFactoryApi api) {
    }

    /**
     * How often, in ticks, this mechanic's {@link #onPlacedTick} runs for each placed charge of it.
     * A non-positive value (the default) opts out.
     */
    default int placedTickInterval() {
        // Zero opts out, so a mechanic must override this with a positive interval to receive
        // onPlacedTick calls.
        return 0;
    }

    /**
     * Called for a placed charge of this mechanic every {@link #placedTickInterval()} ticks.
     */
    default void onPlacedTick(PlacedTnt placed, TntDefinition tnt, CoreFactoryApi api) {
    }

    /**
     * How a charge of this mechanic is ignited.
     */
    enum IgnitionMode {
        /**
         * Spawns a primed TNT entity.
         */
        PRIMED_ENTITY,
        /**
         * Detonates after a delay.
         */
        DELAYED,
        /**
         * Stays active over time.
         */
        PERSISTENT,
        /**
         * Cannot be ignited.
         */
        INERT
    }
}

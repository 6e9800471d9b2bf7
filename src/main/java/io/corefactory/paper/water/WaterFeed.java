package io.corefactory.paper.water;

import java.util.Optional;

import org.bukkit.Location;

/**
 * What other parts of the plugin ask of the water network. {@link #NONE} stands in until a real
 * implementation is wired.
 */
public interface WaterFeed {

    /** Whether the water network can supply {@code block} for {@code processTicks}. */
    boolean canSupply(Location block, int processTicks);

    /** The hologram's water line for {@code block}, or empty when there is none. */
    Optional<String> waterLine(Location block);

    /** Whether the nuclear machine at {@code block} may run, given whether its underwater rule is met. */
    boolean nuclearMayRun(Location block, boolean underwaterRuleMet);

    /** Whether {@code block} is joined to a pipe; false unless an implementation says otherwise. */
    default boolean joinedToPipe(final Location block) {
        // Defaults to false, so an implementation without pipes needs no override.
        return false;
    }

    /**
     * The stand-in feed: never supplies water, has no water line, and lets the nuclear machine run
     * exactly when its underwater rule is met.
     */
    WaterFeed NONE = new WaterFeed() {
        @Override
        public boolean canSupply(final Location block, final int processTicks) {
            // Never supplies water, so any process that needs water does not run under this feed.
            return false;
        }

        @Override
        public Optional<String> waterLine(final Location block) {
            return Optional.empty();
        }

        @Override
        public boolean nuclearMayRun(final Location block, final boolean underwaterRuleMet) {
            // Nuclear machines fall back to the underwater rule alone.
            return underwaterRuleMet;
        }
    };
}

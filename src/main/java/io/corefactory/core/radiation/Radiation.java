package io.corefactory.core.radiation;

import io.corefactory.core.item.ItemFactory;

/**
 * Orchestrates the radiation system and owns its mutable state: the {@link Fallout} field and its ticking, together
 * with the pieces that read it.
 */
public final class Radiation {

    private final Fallout fallout;
    private final RadiationSuit suit;
    private final GeigerCounter geiger;

    /**
     * Creates the system's state.
     *
     * @param items the item layer the suit and the counter read component ids through
     */
    public Radiation(ItemFactory items) {
        // The suit and the counter share the one item layer. The fallout state starts with no
        // zones and no doses.
        this.fallout = new Fallout();
        this.suit = new RadiationSuit(items);
        this.geiger = new GeigerCounter(items);
    }

    /** The shared fallout world state. */
    public Fallout fallout() {
        return fallout;
    }

    /** The radiation suit model. */
    public RadiationSuit suit() {
        return suit;
    }

    /** The Geiger counter model. */
    public GeigerCounter geiger() {
        return geiger;
    }

    /**
     * One server tick of the radiation system: hands the fallout ticker the suit's per-piece shielding. {@link Fallout#tick}
     * gates itself to its own interval, so calling this every tick is harmless.
     */
    public void tick(long tick) {
        // suit::exposure runs once for each player on every interval tick, so shielding is read
        // from the armour currently worn.
        fallout.tick(tick, suit::exposure);
    }
}

package io.corefactory.core.deposit;

/**
 * A deposit's remaining amount worded for a person.
 *
 * <p>Thresholds are fixed rather than derived from the amounts the layout rolls, so a word means the
 * same everywhere.
 */
public enum RichnessTier {

    POOR("Poor", "&7"),
    RICH("Rich", "&6"),
    EXCEPTIONAL("Exceptional", "&d");

    /** The remaining amount from which a deposit is rich. */
    public static final long RICH_FROM = 1_000_000L;

    /** The remaining amount from which a deposit is exceptional. */
    public static final long EXCEPTIONAL_FROM = 10_000_000L;

    private final String label;
    private final String colour;

    /**
     * The colour is kept apart from the label so that label stays plain.
     */
    RichnessTier(String label, String colour) {
        this.label = label;
        this.colour = colour;
    }

    public static RichnessTier of(long remaining) {
        // Tiers are tested from the top, and both thresholds are inclusive: 999,999 is Poor,
        // 1,000,000 is Rich, 10,000,000 is Exceptional.
        if (remaining >= EXCEPTIONAL_FROM) {
            return EXCEPTIONAL;
        }
        if (remaining >= RICH_FROM) {
            return RICH;
        }
        return POOR;
    }

    /** The plain word. */
    public String label() {
        return label;
    }

    /** The word prefixed with its colour code. */
    public String coloured() {
        return colour + label;
    }
}

package io.corefactory.paper.gui;

/**
 * What to do with a single interaction that would move an item, as a pure decision.
 *
 * <p>Stated without a server so it can be tested without one. The caller maps the Bukkit
 * inventory and slot onto {@link Holder} and {@link Slot}, reads one flag off the item, and applies
 * the verdict.
 */
public final class MoveDecision {
    /** Which of our menus a fact is about, or {@link #OTHER} for anything that is none of them. */
    public enum Holder {
        SPLITTER_PANEL,
        MACHINE,
        OTHER
    }

    /** Which place within that menu an item is being placed into, or {@link #OTHER} when it is not one we manage. */
    public enum Slot {
        SPLITTER_LIST,
        SPLITTER_OTHER,
        INPUT,
        FUEL,
        OUTPUT,
        OTHER
    }

    public enum Verdict {
        ALLOW,
        DENY
    }

    private MoveDecision() {
    }

    /**
     * Whether the move may go ahead.
     *
     * <p>The splitter panel allows an accepted item only into its list. A machine allows an accepted
     * item only into its input or fuel slots, never into its output. Anything else is denied.
     */
    public static Verdict decide(Holder holder, Slot slot, boolean accepted) {
        // No default branch, so a new Holder must be decided here before this compiles.
        return switch (holder) {
            // An accepted item in any other panel slot, including SPLITTER_OTHER, is denied.
            case SPLITTER_PANEL -> accepted && slot == Slot.SPLITTER_LIST ? Verdict.ALLOW : Verdict.DENY;
            // The output slot is denied even for an accepted item.
            case MACHINE -> accepted && (slot == Slot.INPUT || slot == Slot.FUEL) ? Verdict.ALLOW : Verdict.DENY;
            // Anything outside our menus is denied whatever the slot or flag.
            case OTHER -> Verdict.DENY;
        };
    }
}

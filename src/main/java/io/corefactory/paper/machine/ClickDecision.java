package io.corefactory.paper.machine;

public enum ClickDecision {

    /** Open the machine's GUI. */
    OPEN_MENU,

    /** Place the held block, as if the barrel were not there. */
    PLACE_BY_HAND,

    /** Not ours: leave it to vanilla, or to nobody. */
    PASS_THROUGH;

    public enum Held {
        EMPTY,
        BLOCK,
        OTHER
    }

    /**
     * @param faceKnown whether the clicked face is known at all
     * @param replaceable whether the target allows replacement
     */
    public static ClickDecision of(boolean sneaking, Held held, boolean faceKnown, boolean replaceable) {
        // Without sneaking the menu opens even with a block in hand; an empty hand opens it even
        // while sneaking.
        if (!sneaking || held == Held.EMPTY) {
            return OPEN_MENU;
        }
        if (held == Held.OTHER) {
            return PASS_THROUGH;
        }
        // Placement needs both a known face and a replaceable target.
        return faceKnown && replaceable ? PLACE_BY_HAND : PASS_THROUGH;
    }
}

package io.corefactory.paper.machine;

/**
 * What a click on a machine does, decided from the click and whether it was the main hand: a
 * right-click from the main hand opens the menu, a left-click from the main hand breaks, and
 * everything else is ignored.
 */
public enum InteractionRoute {

    /** Open the machine's menu. */
    OPEN,
    /** Break the machine. */
    BREAK,
    /** Leave the event alone. */
    IGNORE;

    /** The mouse button of a click. */
    public enum Click {
        /** Right mouse button. */
        RIGHT,
        /** Left mouse button. */
        LEFT
    }

    /** Routes one click; a missing click or an off-hand click is ignored. */
    public static InteractionRoute of(Click click, boolean mainHand) {
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if (click == null || !mainHand) {
            return IGNORE;
        }
        // The switch is exhaustive over Click, so a new button needs a case here.
        return switch (click) {
            case RIGHT -> OPEN;
            case LEFT -> BREAK;
        };
    }
}

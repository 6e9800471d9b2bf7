package io.corefactory.paper.vertical;

import io.corefactory.core.vertical.VerticalDir;

import java.util.Objects;
import java.util.Optional;

/** The Paper-free decisions of the vertical belt: which slot is which
 * button, what a click should do, and which way a new run adopts. */
public final class VerticalRules {

    public enum Verdict {
        /** The click changes the direction. */
        SET,
        /** Already facing that way: nothing happens. */
        SAME,
        /** The change is not allowed. */
        DENIED
    }

    /** Inventory size: three rows. */
    public static final int SIZE = 27;
    /**
     * In the 27-slot inventory, slots 9 to 17 form the middle row, so 11, 13 and 15 are its third,
     * fifth and seventh columns.
     */
    public static final int UP_SLOT = 11;
    public static final int INFO_SLOT = 13;
    public static final int DOWN_SLOT = 15;

    private VerticalRules() {}

    /** The direction of the button at {@code slot}, if any. */
    public static Optional<VerticalDir> buttonAt(int slot) {
        if (slot == UP_SLOT) {
            return Optional.of(VerticalDir.UP);
        }
        if (slot == DOWN_SLOT) {
            return Optional.of(VerticalDir.DOWN);
        }
        // The info slot and every other slot are not buttons.
        return Optional.empty();
    }

    /** A click asks for {@code requested} on a piece facing {@code current}.
     * A denial overrules everything, including a click on the button that
     * already points that way. */
    public static Verdict decide(VerticalDir requested, VerticalDir current, boolean allowed) {
        Objects.requireNonNull(requested, "requested");
        Objects.requireNonNull(current, "current");
        // This check comes before the comparison, so a denied click never reports SAME.
        if (!allowed) {
            return Verdict.DENIED;
        }
        return requested == current ? Verdict.SAME : Verdict.SET;
    }

    /** A freshly placed piece adopts the direction of the first neighbour
     * that has one, or UP when it stands alone. */
    public static VerticalDir adoptDirection(Optional<VerticalDir> first, Optional<VerticalDir> second) {
        // The first neighbour wins even when the second also has a direction. UP is used only when
        // both are empty.
        return first.or(() -> second).orElse(VerticalDir.UP);
    }
}

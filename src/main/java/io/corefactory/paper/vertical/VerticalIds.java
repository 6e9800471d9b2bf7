package io.corefactory.paper.vertical;

import java.util.OptionalInt;

/**
 * The three vertical belt levels and their component ids.
 */
public final class VerticalIds {
    /** The prefix every vertical belt component id carries, followed by the level. */
    public static final String PREFIX = "vertical_belt_";

    /** How many levels exist, and the highest valid one. */
    public static final int MAX_LEVEL = 3;

    private VerticalIds() {
    }

    /**
     * The component id for a level.
     *
     * @throws IllegalArgumentException if {@code level} is not in 1..{@value #MAX_LEVEL}
     */
    public static String componentId(int level) {
        if (level < 1 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("level must be 1 to " + MAX_LEVEL + ": " + level);
        }
        // Level 2 gives "vertical_belt_2".
        return PREFIX + level;
    }

    /**
     * The level a component id names, or empty if the id is missing or is not a
     * vertical belt id with a level from 1 to 3.
     */
    public static OptionalInt levelOf(String componentId) {
        // Exactly one character must follow the prefix, so "vertical_belt_10" and the bare prefix
        // are rejected.
        if (componentId == null || !componentId.startsWith(PREFIX)
                || componentId.length() != PREFIX.length() + 1) {
            return OptionalInt.empty();
        }
        char digit = componentId.charAt(PREFIX.length());
        // The accepted digits are written out here, not derived from MAX_LEVEL, so both must
        // change together.
        if (digit < '1' || digit > '3') {
            return OptionalInt.empty();
        }
        // Subtracting '0' turns the digit into its value: '2' gives 2.
        return OptionalInt.of(digit - '0');
    }

    /** The level in roman numerals, for display names. */
    public static String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            default -> throw new IllegalArgumentException("level must be 1 to " + MAX_LEVEL + ": " + level);
        };
    }
}

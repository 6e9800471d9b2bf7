package io.corefactory.core.railgun;

/**
 * A configured mount power level.
 */
public enum RailgunLevel {
    I, II, III;

    /** One-based level number. */
    public int number() {
        // Numbers come from declaration order, so reordering the constants renumbers the levels.
        return ordinal() + 1;
    }

    /**
     * @param number one-based level number
     * @return the matching level
     * @throws IllegalArgumentException when the number is outside the defined levels
     */
    public static RailgunLevel ofNumber(int number) {
        RailgunLevel[] levels = values();
        // Only 1 to 3 are accepted. 0 and anything beyond the last level throw an exception.
        if (number < 1 || number > levels.length) {
            throw new IllegalArgumentException("railgun level must be from 1 to " + levels.length + ": " + number);
        }
        return levels[number - 1];
    }
}

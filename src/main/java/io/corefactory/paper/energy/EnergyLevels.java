package io.corefactory.paper.energy;

import io.corefactory.core.energy.AccumulatorLevel;
import io.corefactory.core.energy.PylonType;

import java.util.Optional;

/** The levels of the energy components and their item ids. */
public final class EnergyLevels {

    /** The item id prefix of a pylon ({@code pylon_1}..{@code pylon_5}). */
    public static final String PYLON = "pylon_";
    /** The item id prefix of an accumulator ({@code accumulator_1}..). */
    public static final String ACCUMULATOR = "accumulator_";

    /** The highest stocked level. */
    public static final int MAX_LEVEL = 5;

    /**
     * The numerals go up to VII while MAX_LEVEL is 5, so roman accepts 6 and 7, where pylonType
     * and accumulatorLevel throw.
     */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII"};

    private EnergyLevels() {
    }

    /** The pylon of a stocked level. */
    public static PylonType pylonType(int level) {
        return switch (level) {
            case 1 -> PylonType.SMALL;
            case 2 -> PylonType.MEDIUM;
            case 3 -> PylonType.LARGE;
            case 4 -> PylonType.HUGE;
            case 5 -> PylonType.COLOSSAL;
            default -> throw new IllegalArgumentException("no pylon level " + level);
        };
    }

    /** The accumulator of a stocked level. */
    public static AccumulatorLevel accumulatorLevel(int level) {
        return switch (level) {
            case 1 -> AccumulatorLevel.I;
            case 2 -> AccumulatorLevel.II;
            case 3 -> AccumulatorLevel.III;
            case 4 -> AccumulatorLevel.IV;
            case 5 -> AccumulatorLevel.V;
            default -> throw new IllegalArgumentException("no accumulator level " + level);
        };
    }

    /** The roman numeral of a level. */
    public static String roman(int level) {
        // The valid range follows the table's length, not MAX_LEVEL.
        if (level < 1 || level > ROMAN.length) {
            throw new IllegalArgumentException("no level " + level);
        }
        return ROMAN[level - 1];
    }

    /** The item id of a level under the given prefix. */
    public static String componentId(String prefix, int level) {
        return prefix + level;
    }

    /** The level of an item id under this prefix, absent when it is not one of ours. */
    public static java.util.Optional<Integer> levelOf(String componentId, String prefix) {
        if (componentId == null || !componentId.startsWith(prefix)) {
            return java.util.Optional.empty();
        }
        String rest = componentId.substring(prefix.length());
        // Only a single digit from 1 to 5 is accepted, so "pylon_05" and "pylon_10" are absent.
        // The '5' must be changed together with MAX_LEVEL.
        if (rest.length() != 1 || rest.charAt(0) < '1' || rest.charAt(0) > '5') {
            return java.util.Optional.empty();
        }
        // Subtracting the char '0' gives the digit's value: '3' gives 3.
        return java.util.Optional.of(rest.charAt(0) - '0');
    }

}

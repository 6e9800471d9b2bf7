package io.corefactory.core.upgrade;

import java.util.OptionalInt;

/**
 * The five lab-machine levels - worn on the machine, not the player.
 *
 * <p>A lab machine gets better through an upgrade kit: a kit of level 2 or more lifts a machine
 * one level below it to the kit's level.</p>
 *
 * <p>Every level carries a speed factor, and the run credit accrues that much faster per
 * step. Model ids follow the level through {@link #modelId}, and kits are read through
 * {@link #kitLevel}.</p>
 */
public final class LabLevels {

    /** The lowest level a lab machine can carry. */
    public static final int MIN_LEVEL = 1;

    /** The highest level a lab machine can carry. */
    public static final int MAX_LEVEL = 5;

    /** The id prefix every upgrade kit shares; the digit after it is the kit's level. */
    private static final String KIT_PREFIX = "machine_upgrade_";

    /** The outcome of trying to upgrade a lab machine. */
    public enum Upgrade {
        /** The kit is the next level up. */
        OK,
        /** The kit is not the next level up - there is no upgrade to be had. */
        WRONG_LEVEL,
        /** The machine carries the top level already. */
        MAX_LEVEL
    }

    /**
     * Where a run carries on, and how many runs the step banked.
     *
     * @param credit       the run credit the run carries on with, below one
     * @param runs         the whole runs the credit banked this step
     */
    public record Pace(double credit, int runs) {
    }

    private final double[] speeds;

    /**
     * @param speeds the speed factor of each level, lowest first - one per level, not decreasing,
     *               above zero
     */
    public LabLevels(double... speeds) {
        // Exactly one factor per level is required, because a level maps to the array index level
        // - MIN_LEVEL with no other lookup.
        if (speeds == null || speeds.length != MAX_LEVEL) {
            throw new IllegalArgumentException(
                    "needs one speed factor for each of the " + MAX_LEVEL + " levels");
        }
        for (int i = 0; i < speeds.length; i++) {
            if (!Double.isFinite(speeds[i]) || speeds[i] <= 0) {
                throw new IllegalArgumentException(
                        "speed factor of level " + (i + MIN_LEVEL) + " must be above zero");
            }
            // Equal neighbours pass, so two levels may share a speed. Only a drop from one level
            // to the next is rejected.
            if (i > 0 && speeds[i] < speeds[i - 1]) {
                throw new IllegalArgumentException(
                        "speed factor of level " + (i + MIN_LEVEL) + " is lower than the level below");
            }
        }
        // The array is copied, so later writes to the caller's array cannot change the table.
        this.speeds = speeds.clone();
    }

    /** Level 1 is the baseline speed; every level above it is faster. */
    public static LabLevels defaults() {
        // This table passes the checks above: five values, all above zero, none lower than the one
        // before.
        return new LabLevels(1.0, 1.5, 2.0, 2.75, 3.5);
    }

    /** The speed factor of {@code level} - clamped into the known levels. */
    public double speed(int level) {
        // Out-of-range levels read the nearest end of the table: level 0 gets level 1's factor,
        // and level 9 gets level 5's.
        return speeds[clamp(level) - MIN_LEVEL];
    }

    /**
     * The outcome of putting {@code kitLevel} on a machine carrying {@code current}: only the
     * next level will do.
     */
    public static Upgrade canUpgrade(int current, int kitLevel) {
        if (current < MIN_LEVEL || current > MAX_LEVEL) {
            throw new IllegalArgumentException(
                    "a lab machine is level " + MIN_LEVEL + " to " + MAX_LEVEL + ", not " + current);
        }
        // This is checked before the kit, so a level-5 machine reports MAX_LEVEL whatever kit is
        // offered.
        if (current == MAX_LEVEL) {
            return Upgrade.MAX_LEVEL;
        }
        // MIN_LEVEL is 1, so only current + 1 passes. For example, current 2 with kit 3 gives OK,
        // while kit 2 or kit 4 gives WRONG_LEVEL.
        return kitLevel == current + MIN_LEVEL ? Upgrade.OK : Upgrade.WRONG_LEVEL;
    }

    /**
     * The level on an upgrade kit's id, empty for anything else or for a level that cannot
     * be an upgrade target.
     */
    public static OptionalInt kitLevel(String componentId) {
        if (componentId == null || !componentId.startsWith(KIT_PREFIX)) {
            return OptionalInt.empty();
        }
        String tail = componentId.substring(KIT_PREFIX.length());
        // Only one trailing digit is read. "machine_upgrade_10" or "machine_upgrade_3a" give
        // empty.
        if (tail.length() != 1 || !Character.isDigit(tail.charAt(0))) {
            return OptionalInt.empty();
        }
        int level = tail.charAt(0) - '0';
        // Level 1 is excluded because no machine can be upgraded to it. The digits 0 and 6 to 9
        // also give empty.
        return level > MIN_LEVEL && level <= MAX_LEVEL ? OptionalInt.of(level) : OptionalInt.empty();
    }

    /** The model id a lab machine of {@code level} is built from - a machine of level 1 is the plain block. */
    public static String modelId(String machineId, int level) {
        int clamped = clamp(level);
        // For example, ("lab", 3) gives "lab_3". Levels 1 and below give the plain id, and levels
        // above 5 give "lab_5".
        return clamped == MIN_LEVEL ? machineId : machineId + "_" + clamped;
    }

    /** The roman numeral of {@code level}, clamped into the known levels. */
    public static String numeral(int level) {
        return switch (clamp(level)) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            default -> "V";
        };
    }

    /**
     * One step at a lab machine's pace: credit accrues by the satisfaction (capped at one)
     * times the machine's speed factor, and every whole unit banked is one run.
     *
     * <p>With no satisfaction the credit stays where it was: a lab nobody feeds banks nothing.</p>
     */
    public static Pace pace(double credit, double satisfaction, double speed) {
        // Negative satisfaction and NaN both count as zero, because NaN > 0 is false. Anything
        // above one counts as one.
        double s = satisfaction > 0 ? Math.min(1.0, satisfaction) : 0.0;
        double advanced = credit + s * speed;
        // Example: credit 0.6, satisfaction 0.8 and speed 2.0 give advanced 2.2. That makes 2
        // runs, and the credit carries on at 0.2.
        int runs = (int) Math.floor(advanced);
        return new Pace(advanced - runs, runs);
    }

    /** {@code level} clamped into the known levels. */
    public static int clamp(int level) {
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }
}

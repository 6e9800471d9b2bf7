package io.corefactory.core.water;

import java.util.Locale;

/**
 * The water pump's screen wording: every line the pump and its consumers
 * show is built here.
 */
public final class WaterText {

    private WaterText() {
    }

    /**
     * Formats a number for a screen. Whole numbers have no decimals; others
     * show one decimal place.
     *
     * @param value the value
     * @return its text form
     */
    public static String number(double value) {
        // Values within 1e-9 of a whole number print without decimals: 2.0000000001 gives "2".
        // 2.96 is outside that band and gives "3.0".
        if (Math.abs(value - Math.rint(value)) < 1e-9) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * The pump's headline, naming its level.
     *
     * @param level the level
     * @return e.g. {@code Water pump Level III}
     */
    public static String title(int level) {
        return "&fWater pump &7Level " + roman(level);
    }

    /**
     * The delivered flow against the capacity.
     *
     * @param delivered the delivered units per second
     * @param capacity  the capacity
     * @return e.g. {@code Flow  2 of 8 /s}
     */
    public static String flow(double delivered, double capacity) {
        return "&bFlow  &f" + number(delivered) + " &7of " + number(capacity) + " /s";
    }

    /**
     * The source reading.
     *
     * @param blocks  the flood size, capped
     * @param minimum the block count an infinite source needs
     * @return either the infinite line or the blocks-found line
     */
    public static String source(int blocks, int minimum) {
        // The block count is capped at the flood cap, so reaching the minimum is the only way to
        // show Infinite.
        if (blocks >= minimum) {
            return "&7Source  &aInfinite";
        }
        return "&7Source  &c" + blocks + " &7of " + minimum + " blocks";
    }

    /**
     * The fuel line and whether the pump is burning, matched to the fuel it takes.
     *
     * @param level   the pump level, picking the accepted fuel
     * @param items   the fuel items stored
     * @param running whether the pump is burning
     * @return the fuel line
     */
    public static String fuel(int level, int items, boolean running) {
        String state = running ? "  &a\u00b7 burning" : "  &e\u00b7 waiting";
        // Fluid-fed levels ignore the item count, so they never show Empty.
        if (PumpFuel.drawsFluid(level)) {
            return "&7Fuel  &fdiesel from the oil network" + state;
        }
        // The Empty line carries no burning or waiting state.
        if (items <= 0) {
            return "&7Fuel  &cEmpty";
        }
        return "&7Fuel  &f" + items + " coal or charcoal" + state;
    }

    /**
     * The power line, coloured by the satisfaction.
     *
     * @param satisfaction 0 through 1
     * @param demandW      the watts needed
     * @return e.g. {@code Power  64% of 250 kW}
     */
    public static String power(double satisfaction, int demandW) {
        // Zero or negative demand shows "none needed" whatever the satisfaction.
        if (demandW <= 0) {
            return "&7Power  &7none needed";
        }
        double share = Math.max(0, Math.min(1, satisfaction));
        // The colour uses the clamped share, not the rounded percent. 0.996 shows yellow "100%",
        // and NaN shows red "0%".
        String colour = share >= 1 ? "&a" : share > 0 ? "&e" : "&c";
        long percent = Math.round(share * 100);
        // Watts are shown as kilowatts: 250000 gives "250 kW" and 1500 gives "1.5 kW".
        return "&7Power  " + colour + percent + "% &7of " + number(demandW / 1000.0) + " kW";
    }

    /**
     * The power line when there is no grid.
     *
     * @return {@code Power  No grid}
     */
    public static String noGrid() {
        return "&7Power  &cNo grid";
    }

    /**
     * The power line while waiting for a source.
     *
     * @return {@code Power  waiting for a source}
     */
    public static String noSource() {
        return "&7Power  &7waiting for a source";
    }

    /**
     * The status line.
     *
     * @param status the status
     * @return {@code Status  } followed by the status label
     */
    public static String status(PumpStatus status) {
        return "&7Status  " + status.label();
    }

    /**
     * A consumer's own water reading: delivered against requested.
     *
     * @param delivered what the consumer received, units per second
     * @param requested what it asked for
     * @return e.g. {@code Water  4 of 4 /s}
     */
    public static String consumerLine(double delivered, double requested) {
        return "&7Water  &b" + number(delivered) + " &7of &f" + number(requested) + " /s";
    }

    /**
     * A roman numeral for levels one through five; other levels as plain digits.
     *
     * @param level the level
     * @return e.g. {@code III}
     */
    public static String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            // Zero, negative levels and levels above five print as plain digits.
            default -> Integer.toString(level);
        };
    }
}

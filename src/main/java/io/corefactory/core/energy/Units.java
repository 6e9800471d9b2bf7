package io.corefactory.core.energy;

import java.util.Locale;

/**
 * Unit conversions, the grid's electrical model, and the figures shown on holograms and charts
 * (plain text, no colour codes).
 */
public final class Units {

    /** The voltage of an unloaded grid. */
    static final double NOMINAL_V = 400;
    /** Resistance of one block of wire. */
    static final double OHM_PER_BLOCK = 0.0001;

    private Units() {
    }

    public static double wattHours(double watts, double dtSeconds) {
        return watts * dtSeconds / 3600.0;
    }

    public static double watts(double wattHours, double dtSeconds) {
        return wattHours * 3600.0 / dtSeconds;
    }

    public static double joulesFromWattHours(double wattHours) {
        return wattHours * 3600.0;
    }

    public static double kilowatts(double watts) {
        return watts / 1000.0;
    }

    /** The resistance of a grid whose wire runs the given number of blocks. */
    public static double resistanceOhm(double wireBlocks) {
        return Math.max(0.0, wireBlocks) * OHM_PER_BLOCK;
    }

    /**
     * The voltage at the load when {@code drawnW} flows through {@code resistanceOhm} from the nominal
     * source: V = (V0 + sqrt(V0^2 - 4PR)) / 2, never below V0 / 2, the most the line can carry.
     */
    public static double voltageV(double drawnW, double resistanceOhm) {
        double root = NOMINAL_V * NOMINAL_V - 4 * Math.max(0.0, drawnW) * resistanceOhm;
        return (NOMINAL_V + Math.sqrt(Math.max(0.0, root))) / 2;
    }

    public static double currentA(double drawnW, double voltageV) {
        return voltageV <= 0 ? 0 : drawnW / voltageV;
    }

    public static String powerText(double watts) {
        return scaled(watts, "W");
    }

    public static String energyText(double wattHours) {
        return scaled(wattHours, "Wh");
    }

    /** A fraction from 0 to 1 as a whole percentage. */
    public static String percentText(double fraction) {
        return Math.round(fraction * 100) + "%";
    }

    public static String voltageText(double volts) {
        return String.format(Locale.ROOT, "%.0f V", volts);
    }

    public static String currentText(double amps) {
        return String.format(Locale.ROOT, "%.1f A", amps);
    }

    private static String scaled(double value, String unit) {
        if (Math.abs(value) >= 1e9) {
            return String.format(Locale.ROOT, "%.2f G%s", value / 1e9, unit);
        }
        if (Math.abs(value) >= 1e6) {
            return String.format(Locale.ROOT, "%.2f M%s", value / 1e6, unit);
        }
        if (Math.abs(value) >= 1e3) {
            return String.format(Locale.ROOT, "%.1f k%s", value / 1e3, unit);
        }
        return String.format(Locale.ROOT, "%.0f %s", value, unit);
    }
}

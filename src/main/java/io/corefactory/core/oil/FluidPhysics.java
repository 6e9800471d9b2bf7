package io.corefactory.core.oil;

import java.util.Locale;

/**
 * The physics the oil models share.
 */
public final class FluidPhysics {

    public static final double LITRES_PER_CUBIC_METRE = 1000.0;

    /**
     * One watt-hour is 3600 J.
     */
    static final double JOULES_PER_WATT_HOUR = 3600.0;

    private FluidPhysics() {}

    /**
     * The energy a litre of this fluid delivers through an engine of the given efficiency, in W·h.
     */
    public static double watthoursPerLitre(Fluid fuel, double efficiency) {
        requireEfficiency(efficiency);
        // For example, diesel at 0.3 efficiency gives 36.12e6 × 0.3 / 3600 = 3010 W·h.
        return fuel.joulesPerLitre() * efficiency / JOULES_PER_WATT_HOUR;
    }

    /**
     * The fuel flow that makes {@code watts} of output, in litres a second.
     */
    public static double litresPerSecond(Fluid fuel, double watts, double efficiency) {
        requireEfficiency(efficiency);
        if (!Double.isFinite(watts) || watts < 0) {
            throw new IllegalArgumentException("power must be finite and 0 or more, got " + watts);
        }
        // Efficiency is checked above, so the divisor is never zero. For example, 1000 W from
        // diesel at 0.3 needs 1000 / 10.836e6 ≈ 9.23e-5 L/s.
        return watts / (fuel.joulesPerLitre() * efficiency);
    }

    /** How much fuel there is, for a label: {@code 215 L}, then {@code 4.30 m3} once it is worth it. */
    public static String volume(double litres) {
        requireFinite(litres);
        // 4300 shows as "4.30 m3". Just under 1000, such as 999.6, still uses litres and rounds to
        // "1000 L".
        if (litres < LITRES_PER_CUBIC_METRE) {
            return String.format(Locale.ROOT, "%.0f L", litres);
        }
        return String.format(Locale.ROOT, "%.2f m3", litres / LITRES_PER_CUBIC_METRE);
    }

    /** How fast fuel is moving or burning, in litres a second, large amounts in cubic metres an hour. */
    public static String rate(double litresPerSecond) {
        requireFinite(litresPerSecond);
        // Small flows get four decimals so they do not show as 0.00.
        if (litresPerSecond < 0.1) {
            return String.format(Locale.ROOT, "%.4f L/s", litresPerSecond);
        }
        if (litresPerSecond < LITRES_PER_CUBIC_METRE) {
            return String.format(Locale.ROOT, "%.2f L/s", litresPerSecond);
        }
        // For example, 1000 L/s is 3600 m3/h.
        double cubicMetresPerHour = litresPerSecond * 3600.0 / LITRES_PER_CUBIC_METRE;
        return String.format(Locale.ROOT, "%.2f m3/h", cubicMetresPerHour);
    }

    private static void requireEfficiency(double efficiency) {
        // Efficiency must lie in (0, 1]. NaN and infinities fail isFinite.
        if (!Double.isFinite(efficiency) || efficiency <= 0 || efficiency > 1) {
            throw new IllegalArgumentException(
                    "efficiency must be above 0 and up to 1, got " + efficiency);
        }
    }

    private static void requireFinite(double value) {
        // Negatives are rejected as well as non-finite values.
        if (!Double.isFinite(value) || value < 0) {
            throw new IllegalArgumentException("value must be finite and 0 or more, got " + value);
        }
    }
}

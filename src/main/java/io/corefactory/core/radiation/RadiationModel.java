package io.corefactory.core.radiation;

import java.util.Locale;

/**
 * The physics of fallout and radiation sickness, measured in the sievert (Sv).
 *
 * <p>The simplifications are deliberate: shielding is one reduction fraction per suit piece, and the rates are
 * tuning values, not a radiochemistry table.</p>
 *
 * <p>Stateless: every rate, threshold and half-life is a constant here.</p>
 */
public final class RadiationModel {

    /** Millisieverts per sievert. */
    public static final double MSV_PER_SV = 1000.0;

    /** Seconds per hour, so fluxes read in millisieverts an hour rather than sievert a second. */
    public static final double SECONDS_PER_HOUR = 3600.0;

    /**
     * The ambient natural background flux, Sv/s: 0.1 uSv/h, so the counter always reads something.
     */
    public static final double BACKGROUND_SV_PER_SECOND = 0.1e-6 / SECONDS_PER_HOUR;

    /**
     * The body's radiological half-life, seconds: 20 minutes, so long exposure accumulates and short exposure is
     * survived.
     */
    public static final double PLAYER_HALF_LIFE_SECONDS = 20.0 * 60.0;

    /** Dose, Sv, at which the nausea starts. */
    public static final double NAUSEA_SV = 1.0;

    /** Dose, Sv, at which steady damage starts. */
    public static final double DAMAGE_SV = 2.0;

    /** Dose, Sv, for harsher damage. */
    public static final double SEVERE_SV = 5.0;

    /**
     * Gamma rate at a zone's centre per square root of megaton of yield, Sv/s:
     * {@code centreRate = FALLOUT_RATE_PER_SQRT_MEGATON * sqrt(megatons)}.
     */
    public static final double FALLOUT_RATE_PER_SQRT_MEGATON = 0.01;

    private RadiationModel() {
    }

    /**
     * The gamma rate at a zone's centre the instant after it detonates, Sv/s.
     *
     * @param megatons the nuclear yield in megatons
     * @return the centre rate, Sv/s
     */
    public static double centreRate(double megatons) {
        // A negative yield is treated as zero, giving a zero rate. For example, 1 Mt gives 0.01
        // Sv/s (36 Sv/h), and 4 Mt gives 0.02 Sv/s.
        return (FALLOUT_RATE_PER_SQRT_MEGATON * Math.sqrt(Math.max(0.0, megatons)));
    }

    /**
     * The half-life curve: the fraction of a decaying source that survives {@code ageSeconds} given its half-life.
     *
     * @param ageSeconds      the source's age, seconds (0 or less - fresh)
     * @param halfLifeSeconds the half-life, seconds; 0 or less means the source is gone as soon as it has any age
     * @return the fraction of the starting strength remaining, 0 to 1
     */
    public static double decay(double ageSeconds, double halfLifeSeconds) {
        // Age is tested first, so a fresh source is at full strength even when its half-life is 0.
        if (ageSeconds <= 0.0) return 1.0;
        if (halfLifeSeconds <= 0.0) return 0.0;
        // For example, 90 minutes at a 90-minute half-life gives 0.5, and 180 minutes gives 0.25.
        return (Math.pow(0.5, ageSeconds / halfLifeSeconds));
    }

    /**
     * The gamma rate at a distance from a zone's centre: linear from full at the centre to nothing at the
     * contamination edge, scaled by the zone's decay. At or beyond the radius the rate is 0.
     *
     * @param centreRate      the zone's strength at detonation, Sv/s
     * @param radius          the zone's contamination radius, blocks
     * @param distance        the distance from the zone's centre, blocks
     * @param ageSeconds      the zone's age, seconds
     * @param halfLifeSeconds the zone's half-life, seconds
     * @return the gamma rate at this point, Sv/s
     */
    public static double rateAt(double centreRate, double radius, double distance, double ageSeconds, double halfLifeSeconds) {
        // This early return also covers a zero radius before the division below.
        if (radius <= 0.0 || distance >= radius) return 0.0;
        // A negative distance counts as the centre. For example, radius 100 at distance 25 gives a
        // falloff of 0.75.
        double falloff = 1.0 - Math.max(0.0, distance) / radius;
        return (centreRate * falloff * decay(ageSeconds, halfLifeSeconds));
    }

    /**
     * Dose folded in over an interval at a constant rate.
     *
     * @param dose          the accumulator before, Sv
     * @param rateSvPerSecond the flux while exposed, Sv/s
     * @param seconds       how long the exposure lasted, seconds
     * @return the accumulator after, Sv
     */
    public static double absorb(double dose, double rateSvPerSecond, double seconds) {
        // A negative rate or duration adds nothing, so absorbing can never lower the dose.
        return (dose + Math.max(0.0, rateSvPerSecond) * Math.max(0.0, seconds));
    }

    /**
     * The body shedding dose over an interval - the half-life curve turned on the accumulator itself, so the sickness
     * recovers over minutes rather than lingering forever.
     *
     * @param dose the accumulator before, Sv
     * @param seconds how much time has passed, seconds
     * @return the accumulator after, Sv
     */
    public static double recover(double dose, double seconds) {
        // The 20-minute body half-life means 1.6 Sv falls to 0.8 Sv after 20 minutes without
        // exposure.
        return (dose * decay(seconds, PLAYER_HALF_LIFE_SECONDS));
    }

    /**
     * The health lost per second at a dose: nothing below {@link #DAMAGE_SV}, steady damage above it, harsher at or
     * above {@link #SEVERE_SV}.
     *
     * @param dose the accumulator, Sv
     * @return health points lost per second, 0 when still well
     */
    public static double damagePerSecond(double dose) {
        // The highest threshold is tested first. The result is 0.25 hp/s from 2 Sv up to 5 Sv, and
        // 1 hp/s at 5 Sv or more.
        if (dose >= SEVERE_SV) return 1.0;
        if (dose >= DAMAGE_SV) return 0.25;
        return 0.0;
    }

    /** Whether a dose is enough to give the player nausea. */
    public static boolean causesNausea(double dose) {
        return dose >= NAUSEA_SV;
    }

    /**
     * A rate in millisieverts an hour - the unit the counter's severity colour is keyed to.
     *
     * @param svPerSecond the rate, Sv/s
     * @return the rate, mSv/h
     */
    public static double mSvPerHour(double svPerSecond) {
        // For example, 1e-7 Sv/s is 0.36 mSv/h, and background comes to 0.0001 mSv/h.
        return (svPerSecond * SECONDS_PER_HOUR * MSV_PER_SV);
    }

    /**
     * The counter's severity colour for a rate, in {@code &} chat-format: green for ambient background, yellow a
     * little above, gold at a dangerous flux, red when severe.
     *
     * @param mSvPerHour the rate, mSv/h
     * @return a colour-code prefix such as {@code "&c"}
     */
    public static String severityColour(double mSvPerHour) {
        // The thresholds must stay in ascending order, because the first bound that the rate falls
        // below picks the colour.
        if (mSvPerHour < 0.1) return "&a";
        if (mSvPerHour < 10.0) return "&e";
        if (mSvPerHour < 1000.0) return "&6";
        return "&c";
    }

    /**
     * Formats a rate: micro-sieverts an hour while it is below 1 mSv/h, millisieverts an hour above that.
     *
     * @param svPerSecond the rate, Sv/s
     * @return a short rate string, uSv/h below 1 mSv/h else mSv/h
     */
    public static String formatRate(double svPerSecond) {
        double msvPerHour = mSvPerHour(svPerSecond);
        // For example, 0.0001 mSv/h prints "0.10 uSv/h", 0.36 mSv/h prints "360.00 uSv/h", and
        // 36000 mSv/h prints "36000.0 mSv/h".
        if (msvPerHour < 1.0) {
            return String.format(Locale.ROOT, "%.2f uSv/h", msvPerHour * 1000.0);
        }
        return String.format(Locale.ROOT, "%.1f mSv/h", msvPerHour);
    }
}

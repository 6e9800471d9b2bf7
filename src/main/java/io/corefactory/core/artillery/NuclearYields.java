package io.corefactory.core.artillery;

import io.corefactory.core.config.ConfigValues;

import java.util.Map;

/**
 * The yield of each nuke, read from {@code tnts.yml} in megatons and converted to tons
 * of TNT equivalent.
 *
 * @param littleBoyTons     the Little Boy's TNT equivalent, in tons
 * @param davyCrockettTons  the Davy Crockett's TNT equivalent, in tons
 */
public record NuclearYields(double littleBoyTons, double davyCrockettTons) {

    /** The default yield of each of {@code tnts.yml}'s two nukes, in megatons of TNT equivalent. */
    static final double DEFAULT_LITTLE_BOY_MEGATONS = 0.015;
    /**
     * 0.00002 megatons is 20 tons, and Little Boy's 0.015 is 15,000 tons.
     */
    static final double DEFAULT_DAVY_CROCKETT_MEGATONS = 0.00002;

    /** The {@code tnts.yml} ids of the two nukes. */
    public static final String LITTLE_BOY = "nuke_little_boy";
    public static final String DAVY_CROCKETT = "nuke_davy_crockett";

    /** Tons of TNT equivalent in one megaton. */
    public static final double TONS_PER_MEGATON = 1_000_000;

    /**
     * Reads each nuke's yield from the already-loaded {@code tnts.yml}. Missing, non-finite
     * or non-positive yields fall back to the defaults.
     */
    public static NuclearYields from(Map<String, Object> tnts) {
        return new NuclearYields(
                tons(tnts, LITTLE_BOY, DEFAULT_LITTLE_BOY_MEGATONS),
                tons(tnts, DAVY_CROCKETT, DEFAULT_DAVY_CROCKETT_MEGATONS));
    }

    public static NuclearYields defaults() {
        // A null map makes every lookup miss, so both defaults apply.
        return from(null);
    }

    private static double tons(Map<String, Object> tnts, String id, double defaultMegatons) {
        // The path starts at the top of tnts.yml. It descends tnts, then the id, then settings,
        // then yield-megatons.
        double megatons = ConfigValues.number(
                tnts, "tnts." + id + ".settings.yield-megatons", defaultMegatons);
        // NaN, infinite, zero or negative values all revert to the default before conversion.
        if (!Double.isFinite(megatons) || megatons <= 0) {
            megatons = defaultMegatons;
        }
        return megatons * TONS_PER_MEGATON;
    }
}

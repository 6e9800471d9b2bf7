package io.corefactory.core.railgun;

import io.corefactory.core.turret.LaserRules;

/**
 * Stateless railgun calculations: armour reduction and the charge light ramp.
 */
public final class RailgunRules {

    private RailgunRules() {
    }

    /**
     * The hit's damage after the target's armour and toughness, through the railgun's armour bypass -
     * {@link LaserRules#damageAfterArmour} with the railgun's values.
     *
     * @param settings the railgun settings
     * @param level the configured mount level
     * @param armour the target's total armour points
     * @param toughness the target's total armour-toughness points
     * @return the effective damage
     */
    public static double damageAfterArmour(RailgunSettings settings, RailgunLevel level, double armour, double toughness) {
        // Only the per-level damage changes between levels. The armour bypass is one setting
        // shared by every level.
        return LaserRules.damageAfterArmour(settings.level(level).damage(), armour, toughness, settings.armourBypass());
    }

    /**
     * The light level reached once {@code chargedSeconds} have accumulated toward the level's charge time: rising
     * linearly to the configured maximum.
     *
     * @param settings the railgun settings
     * @param level the configured mount level
     * @param chargedSeconds  the seconds actually spent charging this shot
     * @return the light level for this charge, 0 to the configured maximum
     */
    public static int lightLevel(RailgunSettings settings, RailgunLevel level, double chargedSeconds) {
        int max = settings.maxLight();
        double charge = settings.level(level).chargeSeconds();
        // NaN and non-positive charge both give 0. This is checked first, so even a zero charge
        // time shows dark before any charge.
        if (Double.isNaN(chargedSeconds) || chargedSeconds <= 0.0) {
            return 0;
        }
        // A zero charge time goes straight to the maximum and never divides by it.
        if (charge <= 0.0 || chargedSeconds >= charge) {
            return max;
        }
        // Rounds down. For example, a maximum of 15 with 1 s of a 4 s charge gives floor(3.75) =
        // 3.
        return (int) Math.floor(max * chargedSeconds / charge);
    }
}

package io.corefactory.core.turret;

/**
 * The numeric tuning of a single turret level.
 */
public record TurretLevel(
        int level,
        double damage,
        int damageBoostPercent,
        int fireIntervalTicks,
        double range,
        int ammoCapacity,
        int cannons,
        int powerDemandW,
        boolean tall,
        double rotationDegreesPerTick
) {
    // Hard ceilings applied in the constructor.
    private static final double MAX_DAMAGE = 10_000.0;
    private static final double MAX_RANGE_BLOCKS = 128.0;
    private static final int MAX_POWER_W = 10_000_000;
    private static final double MAX_ROTATION_DEGREES = 90.0;

    /** Constructor without a per-level rotation speed. */
    public TurretLevel(int level, double damage, int damageBoostPercent, int fireIntervalTicks,
                       double range, int ammoCapacity, int cannons, int powerDemandW,
                       boolean tall) {
        this(level, damage, damageBoostPercent, fireIntervalTicks, range, ammoCapacity,
                cannons, powerDemandW, tall, 0.0);
    }

    public TurretLevel {
        // Each field is clamped into its range, so out-of-range tuning never fails construction.
        // Level always ends up between 1 and 5.
        level = Math.max(1, Math.min(level, 5));
        damage = clamp(damage, 0.0, MAX_DAMAGE);
        damageBoostPercent = Math.max(0, Math.min(damageBoostPercent, 1_000));
        // The fire interval is held between 1 and 1200 ticks.
        fireIntervalTicks = Math.max(1, Math.min(fireIntervalTicks, 1_200));
        range = clamp(range, 1.0, MAX_RANGE_BLOCKS);
        // A capacity of zero means no magazine, as hasMagazine reports.
        ammoCapacity = Math.max(0, Math.min(ammoCapacity, 4_096));
        // Every level keeps at least one cannon, capped at DualTargeting.MAX_CANNONS.
        cannons = Math.max(1, Math.min(cannons, DualTargeting.MAX_CANNONS));
        powerDemandW = Math.max(0, Math.min(powerDemandW, MAX_POWER_W));
        // A rate of zero means none is set, so rotationDegreesOr returns its fallback.
        rotationDegreesPerTick = clamp(rotationDegreesPerTick, 0.0, MAX_ROTATION_DEGREES);
    }

    /** Damage actually dealt per shot: base damage boosted by {@link #damageBoostPercent}. */
    public double effectiveDamage() {
        // Damage 10 with a 50 percent boost gives 10 × 150 / 100 = 15. At the ceilings the result
        // is 110,000.
        return damage * (100 + damageBoostPercent) / 100.0;
    }

    /** This level's own slew rate, or {@code fallback} when it sets none. */
    public double rotationDegreesOr(double fallback) {
        return rotationDegreesPerTick > 0.0 ? rotationDegreesPerTick : fallback;
    }

    /** {@code true} when this level has an ammunition capacity. */
    public boolean hasMagazine() {
        return ammoCapacity > 0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Math.max and Math.min pass NaN through, so NaN is mapped to the minimum explicitly.
        if (Double.isNaN(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}

package io.corefactory.core.turret;

import io.corefactory.core.config.ConfigValues;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every tunable for the turret block family, parsed from the {@code turrets} section of the config.
 *
 * <p>Nothing here keeps a reference to the config map. Values are clamped to safe ranges rather
 * than rejected, so a single bad key never fails the whole section.
 *
 * @param targets  the classes of creature a turret is hostile to
 * @param rounds   per-round settings, always holding an entry for every {@link RoundType}, so a
 *                 config that omits the {@code rounds} section still knows every round
 */
public record TurretSettings(
        boolean enabled,
        double range,
        int searchIntervalTicks,
        int firingIntervalTicks,
        double rotationSpeedDegrees,
        double arcDegrees,
        double pitchLimitDegrees,
        boolean idleSweep,
        double accuracySpread,
        int ammoCapacity,
        int ammoPerShot,
        int powerDemandW,
        Set<TargetKind> targets,
        boolean targetNamed,
        boolean targetTamed,
        Map<RoundType, TurretSettings.Round> rounds) {

    /** The level 1 machine gun's range. */
    public static final double DEFAULT_RANGE = TurretLevels.MACHINE_GUN.level(1).range();

    /**
     * 20 ticks is one second, on the scale where 1200 ticks is 60 s.
     */
    public static final int DEFAULT_SEARCH_INTERVAL_TICKS = 20;

    /** The initial level's rate. */
    public static final int DEFAULT_FIRING_INTERVAL_TICKS = TurretLevels.MACHINE_GUN.level(1).fireIntervalTicks();

    public static final double DEFAULT_ROTATION_SPEED_DEGREES = 6.0;

    /** A full circle. */
    public static final double DEFAULT_ARC_DEGREES = 360.0;

    public static final double DEFAULT_PITCH_LIMIT_DEGREES = 90.0;

    public static final double DEFAULT_ACCURACY_SPREAD = 3.0;

    /** The initial level's magazine. */
    public static final int DEFAULT_AMMO_CAPACITY = TurretLevels.MACHINE_GUN.level(1).ammoCapacity();

    public static final int DEFAULT_AMMO_PER_SHOT = 1;

    /**
     * Reading level 1 here initialises TurretLevels, so the values are 24.0 range, 10 ticks, 128
     * rounds and 24,000 W.
     */
    public static final int DEFAULT_POWER_DEMAND_W = TurretLevels.MACHINE_GUN.level(1).powerDemandW();

    private static final String SECTION = "turrets";

    private static final double MAX_RANGE = 128.0;
    private static final int MAX_INTERVAL_TICKS = 1200; // 60 s

    public TurretSettings {
        // OTHER is never a target.
        EnumSet<TargetKind> selectable = EnumSet.noneOf(TargetKind.class);
        // A null targets set throws here. The result is an unmodifiable copy with OTHER removed
        // even if the caller passes it.
        selectable.addAll(targets);
        selectable.remove(TargetKind.OTHER);
        targets = Set.copyOf(selectable);

        // One entry per round, even when the config section omits a round entirely.
        EnumMap<RoundType, Round> completeRounds = new EnumMap<>(RoundType.class);
        for (RoundType round : RoundType.values()) {
            // Any round missing from the given map gets its default. A null map throws.
            Round configured = rounds.get(round);
            completeRounds.put(round, configured == null ? defaultRound(round) : configured);
        }
        // Map.copyOf gives an unmodifiable map but does not keep the EnumMap iteration order.
        rounds = Map.copyOf(completeRounds);

        // NaN falls to the minimum, so a NaN range becomes 1.0.
        range = clamp(range, 1.0, MAX_RANGE);
        searchIntervalTicks = Math.max(1, Math.min(searchIntervalTicks, MAX_INTERVAL_TICKS));
        firingIntervalTicks = Math.max(1, Math.min(firingIntervalTicks, MAX_INTERVAL_TICKS));
        rotationSpeedDegrees = clamp(rotationSpeedDegrees, 0.5, 90.0);
        arcDegrees = clamp(arcDegrees, 10.0, 360.0);
        pitchLimitDegrees = clamp(pitchLimitDegrees, 0.0, 90.0);
        accuracySpread = clamp(accuracySpread, 0.0, 45.0);
        ammoCapacity = Math.max(1, Math.min(ammoCapacity, 4096));
        // This must come after ammoCapacity is clamped, so a shot never needs more than a full
        // magazine. For example, capacity 0 becomes 1, and then ammo per shot becomes 1.
        ammoPerShot = Math.max(1, Math.min(ammoPerShot, ammoCapacity));
        // Power demand has a floor of 0 and no upper bound here.
        powerDemandW = Math.max(0, powerDemandW);
    }

    /** Every shipped default, as read from an empty config. */
    public static TurretSettings defaults() {
        // Defaults go through the same parse and clamping as a real config.
        return from(Map.of());
    }

    /** Parses the whole {@code turrets} section. Any value that is missing falls back to its default. */
    public static TurretSettings from(Map<String, Object> config) {
        Map<String, Object> section = ConfigValues.section(config, SECTION);

        Set<TargetKind> targets = targetsOf(section);
        EnumMap<RoundType, Round> rounds = new EnumMap<>(RoundType.class);
        Map<String, Object> roundsSection = ConfigValues.optionalSection(section, "rounds");
        for (RoundType round : RoundType.values()) {
            rounds.put(round, roundOf(round, roundsSection));
        }

        // Range, firing interval, ammo capacity and power demand are not read from this section.
        // They are always the level 1 machine gun values.
        return new TurretSettings(
                ConfigValues.bool(section, "enabled", true),
                DEFAULT_RANGE,
                ConfigValues.integer(section, "search-interval-ticks", DEFAULT_SEARCH_INTERVAL_TICKS),
                DEFAULT_FIRING_INTERVAL_TICKS,
                ConfigValues.number(section, "rotation-speed-degrees", DEFAULT_ROTATION_SPEED_DEGREES),
                ConfigValues.number(section, "arc-degrees", DEFAULT_ARC_DEGREES),
                ConfigValues.number(section, "pitch-limit-degrees", DEFAULT_PITCH_LIMIT_DEGREES),
                ConfigValues.bool(section, "idle-sweep", true),
                ConfigValues.number(section, "accuracy-spread", DEFAULT_ACCURACY_SPREAD),
                DEFAULT_AMMO_CAPACITY,
                ConfigValues.integer(section, "ammo-per-shot", DEFAULT_AMMO_PER_SHOT),
                DEFAULT_POWER_DEMAND_W,
                targets,
                ConfigValues.bool(section, "target-named", false),
                ConfigValues.bool(section, "target-tamed", false),
                rounds);
    }

    /** The settings of one round; every round is present. */
    public Round round(RoundType type) {
        return rounds.get(type);
    }

    public boolean targets(TargetKind kind) {
        return targets.contains(kind);
    }

    /**
     * Without a {@code targets} key, turrets target monsters only. Names that are not recognized
     * are skipped.
     */
    private static Set<TargetKind> targetsOf(Map<String, Object> section) {
        // Only a missing key gives monsters. A present but empty list, or one with only
        // unrecognised names, leaves the turret with no targets.
        if (!ConfigValues.contains(section, "targets")) {
            return EnumSet.of(TargetKind.MONSTER);
        }
        List<String> configured = ConfigValues.stringList(section, "targets", List.of());
        EnumSet<TargetKind> read = EnumSet.noneOf(TargetKind.class);
        for (String name : configured) {
            TargetKind.ofConfigName(name).ifPresent(read::add);
        }
        return read;
    }

    private static Round roundOf(RoundType round, Map<String, Object> roundsSection) {
        Round fallback = defaultRound(round);
        if (roundsSection == null) {
            return fallback;
        }
        Map<String, Object> one = ConfigValues.optionalSection(roundsSection, round.configKey());
        if (one == null) {
            return fallback;
        }
        // The Round constructor clamps whatever is read here.
        return new Round(
                ConfigValues.number(one, "damage", fallback.damage()),
                ConfigValues.number(one, "armour-bypass", fallback.armourBypass()),
                ConfigValues.integer(one, "fire-ticks", fallback.fireTicks()),
                ConfigValues.number(one, "spread-factor", fallback.spreadFactor()));
    }

    static Round defaultRound(RoundType round) {
        return switch (round) {
            // DEPLETED_URANIUM's 0.5 spread factor halves the base spread: the 3.0 default becomes
            // 1.5. INCENDIARY's 80 fire ticks are 4 s.
            case REGULAR -> new Round(6.0, 0.0, 0, 1.0);
            case ARMOR_PIERCING -> new Round(7.0, 0.5, 0, 1.0);
            case INCENDIARY -> new Round(5.0, 0.0, 80, 1.0);
            case DEPLETED_URANIUM -> new Round(9.0, 0.35, 0, 0.5);
        };
    }

    private static double clamp(double value, double min, double max) {
        // Math.max and Math.min pass NaN through, so NaN is mapped to the minimum explicitly.
        if (Double.isNaN(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * What one round does.
     *
     * @param damage         damage per shot, clamped to 0 to 1000
     * @param armourBypass   0 = full armour applies, 1 = armour is ignored entirely
     * @param fireTicks      duration of fire on hit; 0 keeps it off
     * @param spreadFactor   multiplies the base accuracy spread
     */
    public record Round(double damage, double armourBypass, int fireTicks, double spreadFactor) {
        public Round {
            damage = clamp(damage, 0.0, 1000.0);
            armourBypass = clamp(armourBypass, 0.0, 1.0);
            // 6000 ticks is 5 min at 20 ticks per second.
            fireTicks = Math.max(0, Math.min(fireTicks, 6000)); // 5 min
            spreadFactor = clamp(spreadFactor, 0.0, 4.0);
        }
    }
}

package io.corefactory.core.turret;

import io.corefactory.core.config.ConfigValues;
import io.corefactory.core.railgun.RailgunSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The upgrade curve of one turret type: what each level can do.
 *
 * <p>The player reaches a level by applying its kit to the turret, one level at a time. Only the
 * machine gun has a magazine; laser and railgun levels carry no ammo capacity. Laser and railgun
 * define their own curves in their own sections.
 */
public record TurretLevels(TurretType type, List<TurretLevel> levels) {

    /** The ceiling the machine gun and laser ship with. */
    public static final int MAX_LEVEL = 5;

    /**
     * These constants are built during class initialisation through defaults(). TurretType reads
     * MAX_LEVEL as a compile-time constant, so building them does not wait on TurretType needing
     * this class first.
     */
    public static final TurretLevels MACHINE_GUN = defaults(TurretType.MACHINE_GUN);
    public static final TurretLevels LASER = defaults(TurretType.LASER);
    public static final TurretLevels RAILGUN = defaults(TurretType.RAILGUN);

    // Upper bounds applied to configured range, damage and power demand.
    private static final double MAX_CONFIG_RANGE_BLOCKS = 64.0;
    private static final double MAX_CONFIG_DAMAGE = 1000.0;
    private static final int MAX_CONFIG_POWER_W = 1_000_000;

    public TurretLevels {
        Objects.requireNonNull(type, "type");
        // The copy makes the levels unmodifiable. List.copyOf rejects a null list or a null entry
        // with a NullPointerException.
        levels = List.copyOf(levels);
        // The count must match the type's ceiling: 5 for machine gun and laser, 3 for railgun. A
        // RailgunSettings curve of any other length fails here.
        if (levels.size() != type.maxLevel()) {
            throw new IllegalArgumentException(name(type) + " has " + type.maxLevel()
                    + " levels, not " + levels.size());
        }
        // Levels must be numbered 1 to N in list order, so that level(n) can read index n - 1
        // directly.
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).level() != i + 1) {
                throw new IllegalArgumentException("level " + (i + 1) + " is listed as level "
                        + levels.get(i).level());
            }
        }
    }

    /** The levels one type ships with, before its config is read. */
    public static TurretLevels defaults(TurretType type) {
        return switch (type) {
            case MACHINE_GUN -> new TurretLevels(type, machineGunDefaults());
            case LASER -> new TurretLevels(type, laserDefaults());
            case RAILGUN -> RailgunSettings.defaults().turretLevels();
        };
    }

    /**
     * The levels one type's config section describes.
     *
     * <p>A {@code levels:} mapping under the section replaces the defaults level by level; a level
     * that is not listed keeps its default stats. Damage, range and power demand read from config
     * are capped at fixed upper bounds.
     */
    public static TurretLevels from(TurretType type, Map<String, Object> config) {
        // The railgun ignores any levels mapping in its section and takes the whole curve from
        // RailgunSettings.
        if (type == TurretType.RAILGUN) {
            // The railgun's levels come from its own settings.
            return RailgunSettings.from(config).turretLevels();
        }
        Map<String, Object> section = ConfigValues.optionalSection(config, type.section());
        Map<String, Object> levelsSection = section == null
                ? null : ConfigValues.optionalSection(section, "levels");

        List<TurretLevel> levels = new ArrayList<>();
        // Iterating the defaults means every level is always present. Config keys are the level
        // numbers as strings ("1" to "5"); any other key under levels is never looked up.
        for (TurretLevel fallback : defaults(type).levels()) {
            Map<String, Object> one = levelsSection == null
                    ? null : ConfigValues.optionalSection(levelsSection, String.valueOf(fallback.level()));
            levels.add(one == null ? fallback : readLevel(type, fallback, one));
        }
        return new TurretLevels(type, levels);
    }

    /** Level N (1-based). Throws for a level outside 1 to {@link #maxLevel()}. */
    public TurretLevel level(int level) {
        if (level < 1 || level > type.maxLevel()) {
            throw new IllegalArgumentException("no " + name(type) + " level " + level
                    + "; its levels are 1 to " + type.maxLevel());
        }
        // For example, level 3 is index 2.
        return levels.get(level - 1);
    }

    /** The highest level of this type. */
    public int maxLevel() {
        return type.maxLevel();
    }

    private static TurretLevel readLevel(TurretType type, TurretLevel fallback, Map<String, Object> section) {
        // Only the machine gun reads ammo-capacity, with a floor of 1. Other types get 0 whatever
        // the config says.
        int ammoCapacity = type.hasMagazine() ? Math.max(1,
                ConfigValues.integer(section, "ammo-capacity", fallback.ammoCapacity())) : 0;
        // Rotation is configurable only for types without a magazine. The machine gun always keeps
        // its default rotation.
        double rotation = type.hasMagazine() ? fallback.rotationDegreesPerTick()
                : ConfigValues.number(section, "rotation-degrees-per-tick", fallback.rotationDegreesPerTick());

        // Damage, range and power demand are capped only from above here. tall always comes from
        // the default level.
        return new TurretLevel(
                fallback.level(),
                Math.min(MAX_CONFIG_DAMAGE, ConfigValues.number(section, "damage", fallback.damage())),
                ConfigValues.integer(section, "damage-boost-percent", fallback.damageBoostPercent()),
                ConfigValues.integer(section, "fire-interval-ticks", fallback.fireIntervalTicks()),
                Math.min(MAX_CONFIG_RANGE_BLOCKS, ConfigValues.number(section, "range", fallback.range())),
                ammoCapacity,
                ConfigValues.integer(section, "cannons", fallback.cannons()),
                Math.min(MAX_CONFIG_POWER_W, ConfigValues.integer(section, "power-demand-w", fallback.powerDemandW())),
                fallback.tall(),
                rotation);
    }

    private static String name(TurretType type) {
        // For example, MACHINE_GUN becomes "machine gun" in error messages.
        return type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static List<TurretLevel> machineGunDefaults() {
        // Levels 3 to 5 are tall, matching TurretUpgrade.TALL_FROM. These use the constructor
        // without a rotation argument.
        return List.of(
                new TurretLevel(1, 6.0, 0, 10, 24.0, 128, 1, 24_000, false),
                new TurretLevel(2, 6.0, 10, 8, 26.0, 256, 1, 33_000, false),
                new TurretLevel(3, 6.0, 20, 7, 28.0, 384, 1, 42_000, true),
                new TurretLevel(4, 6.0, 35, 5, 30.0, 512, 2, 51_000, true),
                new TurretLevel(5, 6.0, 50, 4, 32.0, 768, 2, 60_000, true));
    }

    private static List<TurretLevel> laserDefaults() {
        // Ammo capacity is 0 because the laser has no magazine. The last argument is rotation
        // degrees per tick.
        return List.of(
                new TurretLevel(1, 12.0, 0, 10, 40.0, 0, 1, 60_000, false, 6.0),
                new TurretLevel(2, 12.0, 10, 8, 44.0, 0, 1, 75_000, false, 6.0),
                new TurretLevel(3, 12.0, 20, 6, 48.0, 0, 1, 90_000, true, 8.0),
                new TurretLevel(4, 12.0, 35, 5, 54.0, 0, 1, 105_000, true, 10.0),
                new TurretLevel(5, 12.0, 50, 4, 60.0, 0, 1, 120_000, true, 12.0));
    }
}

/*
 * Holds turret tuning read from the config map: shared TurretSettings, laser and railgun settings,
 * dual-barrel spacing and a level table per kind, with railgun levels taken from RailgunSettings.
 * The constructor precomputes a TurretSettings view for every kind and level by merging the shared
 * settings with that level's values. Every per-level accessor clamps the requested level into
 * 1..maxLevel of the kind before reading.
 */
package io.corefactory.paper.turret;

import io.corefactory.core.railgun.RailgunSettings;
import io.corefactory.core.turret.DualTargeting;
import io.corefactory.core.turret.LaserSettings;
import io.corefactory.core.turret.TurretLevel;
import io.corefactory.core.turret.TurretLevels;
import io.corefactory.core.turret.TurretSettings;

import java.util.Map;

/** The tuned turret constants. */
public final class TurretStats {

    private final TurretSettings settings;
    private final LaserSettings laser;
    private final RailgunSettings railgun;
    private final double spacing;
    private final TurretLevels machineGun;
    private final TurretLevels lasers;
    private final TurretLevels railguns;
    /** Each kind's view at each level, computed once rather than on every read. */
    private final TurretSettings[][] views;

    private TurretStats(TurretSettings settings, LaserSettings laser, RailgunSettings railgun, double spacing,
                        TurretLevels machineGun, TurretLevels lasers) {
        this.settings = settings;
        this.laser = laser;
        this.railgun = railgun;
        this.spacing = spacing;
        this.machineGun = machineGun;
        this.lasers = lasers;
        this.railguns = railgun.turretLevels();
        // Indexed by kind ordinal, then by level.
        this.views = new TurretSettings[TurretKind.values().length][];
        for (TurretKind kind : TurretKind.values()) {
            TurretLevels levels = levels(kind);
            // Index 0 stays unused and levels 1 to 5 fit, so this relies on no kind's maxLevel
            // exceeding 5.
            TurretSettings[] byLevel = new TurretSettings[6];
            for (int level = 1; level <= kind.type().maxLevel(); level++) {
                byLevel[level] = viewOf(kind, levels.level(level));
            }
            views[kind.ordinal()] = byLevel;
        }
    }

    public static TurretStats from(Map<String, Object> config) {
        return new TurretStats(
                TurretSettings.from(config), LaserSettings.from(config), RailgunSettings.from(config),
                DualTargeting.spacingOf(config),
                TurretLevels.from(TurretKind.MACHINE_GUN.type(), config),
                TurretLevels.from(TurretKind.LASER.type(), config));
    }

    public TurretSettings settings() {
        return settings;
    }

    public LaserSettings laser() {
        return laser;
    }

    public RailgunSettings railgun() {
        return railgun;
    }

    /** The spacing between a dual turret's two barrels. */
    public double spacing() {
        return spacing;
    }

    public TurretLevels levels(TurretKind kind) {
        // Exhaustive over the three kinds, so a new kind will not compile until it is added here.
        return switch (kind) {
            case MACHINE_GUN -> machineGun;
            case LASER -> lasers;
            case RAILGUN -> railguns;
        };
    }

    public TurretLevel level(TurretKind kind, int level) {
        // Out-of-range levels read the nearest valid one: with a max of 5, level 9 reads level 5
        // and level 0 reads level 1.
        return levels(kind).level(clamp(kind, level));
    }

    public TurretSettings view(TurretKind kind, int level) {
        // The level is clamped to this kind's own maximum.
        return views[kind.ordinal()][clamp(kind, level)];
    }

    public int magazineCapacity(TurretKind kind, int level) {
        // Always at least 1, because viewOf raises a zero capacity to 1.
        return view(kind, level).ammoCapacity();
    }

    /** Damage per projectile. */
    public double damage(TurretKind kind, int level) {
        return level(kind, level).effectiveDamage();
    }

    /** The barrels this kind fires from at this level. */
    public int cannons(TurretKind kind, int level) {
        return level(kind, level).cannons();
    }

    /**
     * The level supplies range, fire interval, rotation speed (falling back to the shared value),
     * capacity and power demand; everything else is shared. Example: a level capacity of 0 becomes
     * 1.
     */
    private TurretSettings viewOf(TurretKind kind, TurretLevel level) {
        // An electric Turret searches at the laser interval and has no accuracy spread.
        boolean lasing = kind.isElectric();
        return new TurretSettings(
                settings.enabled(), level.range(), lasing ? laser.searchIntervalTicks() : settings.searchIntervalTicks(),
                level.fireIntervalTicks(), level.rotationDegreesOr(settings.rotationSpeedDegrees()), settings.arcDegrees(),
                settings.pitchLimitDegrees(), settings.idleSweep(),
                lasing ? 0 : settings.accuracySpread(),
                Math.max(1, level.ammoCapacity()), settings.ammoPerShot(), level.powerDemandW(),
                settings.targets(), settings.targetNamed(), settings.targetTamed(), settings.rounds());
    }

    private static int clamp(TurretKind kind, int level) {
        // Example: with cap 3, level -2 gives 1 and level 7 gives 3.
        int cap = kind.type().maxLevel();
        return Math.max(1, Math.min(level, cap));
    }
}

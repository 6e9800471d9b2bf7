package io.corefactory.core.railgun;

import io.corefactory.core.config.ConfigValues;
import io.corefactory.core.turret.TurretLevel;
import io.corefactory.core.turret.TurretLevels;
import io.corefactory.core.turret.TurretSettings;
import io.corefactory.core.turret.TurretType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Typed access to the {@code railgun} block of config.yml: the per-level damage,
 * power demand, range and charge/reload timers, plus the visual helix behind the
 * shot, built from code defaults plus the config so the plugin runs without any
 * hand-edited values. Every value is clamped into a safe band.
 *
 * @param enabled                kill switch, ANDed with the machine gun's own flag.
 * @param hitDistanceBlocks      how near the shot's path must come to a target to hit it.
 * @param armourBypass           the fraction of armour the shot ignores.
 * @param helixSpeedLevelOne     helix speed at level 1.
 * @param helixSpeedLevelThree   helix speed at level 3; level 2 lies between.
 * @param spiralDelaySeconds     how long before the spiral begins.
 * @param strandRadiusBlocks     how far, in blocks, the core's strands orbit the shot's path.
 * @param strands                the core's strand count.
 * @param strandTwistTurnsPerBlock how many times the strands wind about the path per block.
 * @param spiralRadiusBlocks     how far the spiral stands off from the path.
 * @param spiralTurnsPerBlock    how many times the spiral winds around the path per block.
 * @param sampleSpacingBlocks    path spacing in blocks between drawn particle samples.
 * @param spinTurnsPerSecond     rotation speed of the spiral, in turns per second.
 * @param particleBudget         cap on path samples drawn.
 * @param maxParticlesPerTick    hard ceiling on particle spawns per tick, to bound cost.
 * @param maxLight               the highest block light the shot is drawn with.
 * @param levels   one {@link LevelStats} per {@link RailgunLevel}, in declared order.
 */
public record RailgunSettings(
        boolean enabled,
        double hitDistanceBlocks,
        double armourBypass,
        double helixSpeedLevelOne,
        double helixSpeedLevelThree,
        double spiralDelaySeconds,
        double strandRadiusBlocks,
        int strands,
        double strandTwistTurnsPerBlock,
        double spiralRadiusBlocks,
        double spiralTurnsPerBlock,
        double sampleSpacingBlocks,
        double spinTurnsPerSecond,
        int particleBudget,
        int maxParticlesPerTick,
        int maxLight,
        List<LevelStats> levels) {

    /**
     * Converts the second-based settings into server ticks, e.g. 0.5 s of spiral delay becomes 10
     * ticks.
     */
    public static final int TICKS_PER_SECOND = 20;
    public static final String SECTION = "railgun";

    public static final double DEFAULT_HIT_DISTANCE_BLOCKS = 0.5;
    public static final double DEFAULT_ARMOUR_BYPASS = 0.75;
    public static final double DEFAULT_HELIX_SPEED_LEVEL_ONE = 2.0;
    public static final double DEFAULT_HELIX_SPEED_LEVEL_THREE = 9.0;
    public static final double DEFAULT_SPIRAL_DELAY_SECONDS = 0.5;
    public static final double DEFAULT_STRAND_RADIUS_BLOCKS = 0.3;
    public static final int DEFAULT_STRANDS = 4;
    public static final double DEFAULT_STRAND_TWIST_TURNS_PER_BLOCK = 0.5;
    public static final double DEFAULT_SPIRAL_RADIUS_BLOCKS = 0.75;
    public static final double DEFAULT_SPIRAL_TURNS_PER_BLOCK = 1.0;
    public static final int DEFAULT_PARTICLE_BUDGET = 96;
    public static final double DEFAULT_SAMPLE_SPACING_BLOCKS = 0.25;
    public static final double DEFAULT_SPIN_TURNS_PER_SECOND = 1.0;
    public static final int DEFAULT_MAX_PARTICLES_PER_TICK = 192;
    public static final int DEFAULT_MAX_LIGHT = 15;

    /** Ceilings that turn garbage config values into capped ones, never a crash. */
    private static final double MAX_DAMAGE = 10_000.0;
    private static final double MAX_POWER_W = 10_000_000.0;
    private static final double MAX_RANGE_BLOCKS = 128.0;
    private static final double MAX_PHASE_SECONDS = 30.0;

    /** Canonical constructor: clamps every value into a safe band. */
    public RailgunSettings {
        Objects.requireNonNull(levels, "levels");
        // An unmodifiable copy, so the list cannot change after the size and order checks below. A
        // null element fails here.
        levels = List.copyOf(levels);
        // level(RailgunLevel) reads this list by index, so it needs exactly one entry per level.
        if (levels.size() != RailgunLevel.values().length) {
            throw new IllegalArgumentException("a rail gun has " + RailgunLevel.values().length
                    + " levels, not " + levels.size());
        }
        // Entry i must hold level number i + 1. A list that is complete but reordered fails here
        // rather than returning the wrong level's stats.
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).level() != RailgunLevel.ofNumber(i + 1)) {
                throw new IllegalArgumentException("level " + (i + 1) + " is listed as level "
                        + levels.get(i).level().number());
            }
        }
        // These bands match the ones from() passes to finite(), so a config value is clamped twice
        // to the same result. Change both places together.
        hitDistanceBlocks = clamp(hitDistanceBlocks, 0.05, 4.0);
        armourBypass = clamp(armourBypass, 0.0, 1.0);
        helixSpeedLevelOne = clamp(helixSpeedLevelOne, 0.1, 200.0);
        helixSpeedLevelThree = clamp(helixSpeedLevelThree, 0.1, 200.0);
        spiralDelaySeconds = clamp(spiralDelaySeconds, 0.0, 60.0);
        strandRadiusBlocks = clamp(strandRadiusBlocks, 0.01, 2.0);
        strands = Math.max(1, Math.min(strands, 8));
        strandTwistTurnsPerBlock = clamp(strandTwistTurnsPerBlock, 0.0, 4.0);
        spiralRadiusBlocks = clamp(spiralRadiusBlocks, 0.01, 3.0);
        spiralTurnsPerBlock = clamp(spiralTurnsPerBlock, 0.0, 8.0);
        sampleSpacingBlocks = clamp(sampleSpacingBlocks, 0.05, 2.0);
        spinTurnsPerSecond = clamp(spinTurnsPerSecond, 0.0, 10.0);
        particleBudget = Math.max(0, Math.min(particleBudget, 256));
        maxParticlesPerTick = Math.max(0, Math.min(maxParticlesPerTick, 2000));
        maxLight = Math.max(0, Math.min(maxLight, 15));
    }

    /**
     * One level's full set of rail-gun stats.
     *
     * @param damage        damage a direct hit deals.
     * @param powerDemandW  electrical draw in watts.
     * @param range         reach in blocks.
     * @param chargeSeconds charge time before the shot is released.
     * @param reloadSeconds rearm delay after the shot, before the next cycle.
     */
    public record LevelStats(
            RailgunLevel level,
            double damage,
            int powerDemandW,
            double range,
            double chargeSeconds,
            double reloadSeconds) {

        /** Canonical constructor: clamps into a safe band. */
        public LevelStats {
            Objects.requireNonNull(level, "level");
            damage = clamp(damage, 0.0, MAX_DAMAGE);
            // The 10,000,000 W ceiling fits in an int, so the cast back cannot overflow.
            powerDemandW = (int) clamp(powerDemandW, 0.0, MAX_POWER_W);
            range = clamp(range, 1.0, MAX_RANGE_BLOCKS);
            chargeSeconds = clamp(chargeSeconds, 0.0, MAX_PHASE_SECONDS);
            reloadSeconds = clamp(reloadSeconds, 0.0, MAX_PHASE_SECONDS);
        }

        /** Ticks between shots ({@code charge + reload}, never below one tick). */
        public int fireIntervalTicks() {
            return Math.max(1, (int) Math.round((chargeSeconds + reloadSeconds) * TICKS_PER_SECOND));
        }
    }

    /** Valid defaults; same as {@code from(Map.of())}. */
    public static RailgunSettings defaults() {
        // This goes through the same parsing and clamps as real config, so the defaults can never
        // fall outside the bands.
        return from(Map.of());
    }

    /** Reads the {@code railgun} block, applying defaults for any unspecified key. */
    public static RailgunSettings from(Map<String, Object> config) {
        Map<String, Object> section = ConfigValues.section(config, SECTION);
        Map<String, Object> table = ConfigValues.optionalSection(section, "levels");
        List<LevelStats> levels = new ArrayList<>();
        for (RailgunLevel level : RailgunLevel.values()) {
            levels.add(levelOf(level, table));
        }
        return new RailgunSettings(
                ConfigValues.bool(section, "enabled", true),
                finite(section, "hit-distance-blocks", DEFAULT_HIT_DISTANCE_BLOCKS, 0.05, 4.0),
                finite(section, "armour-bypass", DEFAULT_ARMOUR_BYPASS, 0.0, 1.0),
                finite(section, "helix-speed-level-1", DEFAULT_HELIX_SPEED_LEVEL_ONE, 0.1, 200.0),
                finite(section, "helix-speed-level-3", DEFAULT_HELIX_SPEED_LEVEL_THREE, 0.1, 200.0),
                finite(section, "spiral-delay-seconds", DEFAULT_SPIRAL_DELAY_SECONDS, 0.0, 60.0),
                finite(section, "strand-radius-blocks", DEFAULT_STRAND_RADIUS_BLOCKS, 0.01, 2.0),
                (int) finite(section, "strands", DEFAULT_STRANDS, 1.0, 8.0),
                finite(section, "strand-twist-turns-per-block",
                        DEFAULT_STRAND_TWIST_TURNS_PER_BLOCK, 0.0, 4.0),
                finite(section, "spiral-radius-blocks", DEFAULT_SPIRAL_RADIUS_BLOCKS, 0.01, 3.0),
                finite(section, "spiral-turns-per-block", DEFAULT_SPIRAL_TURNS_PER_BLOCK, 0.0, 8.0),
                finite(section, "sample-spacing-blocks", DEFAULT_SAMPLE_SPACING_BLOCKS, 0.05, 2.0),
                finite(section, "spin-turns-per-second", DEFAULT_SPIN_TURNS_PER_SECOND, 0.0, 10.0),
                (int) finite(section, "particle-budget", DEFAULT_PARTICLE_BUDGET, 0.0, 256.0),
                (int) finite(section, "max-particles-per-tick", DEFAULT_MAX_PARTICLES_PER_TICK, 0.0, 2000.0),
                (int) finite(section, "max-light", DEFAULT_MAX_LIGHT, 0.0, 15.0),
                levels);
    }

    /** The stats for {@code level}. */
    public LevelStats level(RailgunLevel level) {
        // This relies on the constructor's check that the list runs in level-number order.
        return levels.get(level.ordinal());
    }

    /**
     * How fast the helix advances at {@code level}, interpolated linearly between
     * the level-one and level-three speeds.
     *
     * @param level the level.
     * @return the helix speed.
     */
    public double helixSpeed(RailgunLevel level) {
        // Level 1 gives 0, level 2 gives 0.5 and level 3 gives 1. With the default speeds of 2.0
        // and 9.0, level 2 runs at 5.5.
        double fraction = (level.number() - 1) / 2.0;
        return helixSpeedLevelOne
                + (helixSpeedLevelThree - helixSpeedLevelOne) * fraction;
    }

    /** The spiral's delay, in ticks. */
    public int spiralDelayTicks() {
        // With the 60 s ceiling this is at most 1200 ticks, and 0 means the spiral starts at once.
        return (int) Math.round(spiralDelaySeconds * TICKS_PER_SECOND);
    }

    /**
     * The shared {@link TurretLevels} for the rail gun, one level per rail-gun level,
     * built from each level's damage, firing interval, range and power demand.
     *
     * @return the ascending level table.
     */
    public TurretLevels turretLevels() {
        List<TurretLevel> out = new ArrayList<>();
        for (LevelStats stats : levels) {
            // The boolean passed below is true only for level three and up. The zero and one
            // arguments are the same for every level.
            int number = stats.level().number();
            out.add(new TurretLevel(
                    number,
                    stats.damage(),
                    0,
                    stats.fireIntervalTicks(),
                    stats.range(),
                    0,
                    1,
                    stats.powerDemandW(),
                    number >= 3,
                    0.0));
        }
        return new TurretLevels(TurretType.RAILGUN, out);
    }

    /**
     * The shared {@link TurretSettings} for {@code level}: the rail gun's range,
     * firing interval and power demand, with everything else taken from the machine
     * gun's settings.
     *
     * @param machineGun the machine gun's settings, supplying the shared values.
     * @param level      the installed level.
     * @return the turret settings.
     */
    public TurretSettings asTurret(TurretSettings machineGun, RailgunLevel level) {
        LevelStats stats = level(level);
        return new TurretSettings(
                enabled && machineGun.enabled(),
                stats.range(),
                machineGun.searchIntervalTicks(),
                stats.fireIntervalTicks(),
                machineGun.rotationSpeedDegrees(),
                machineGun.arcDegrees(),
                machineGun.pitchLimitDegrees(),
                machineGun.idleSweep(),
                0.0,
                machineGun.ammoCapacity(),
                machineGun.ammoPerShot(),
                stats.powerDemandW(),
                machineGun.targets(),
                machineGun.targetNamed(),
                machineGun.targetTamed(),
                machineGun.rounds());
    }

    private static LevelStats levelOf(RailgunLevel level, Map<String, Object> table) {
        LevelStats fallback = defaultLevel(level);
        // With no levels table, or no entry for this level, every stat comes from the built-in
        // table. Within an entry, each missing key falls back separately.
        Map<String, Object> section = table == null
                ? null
                : ConfigValues.optionalSection(table, String.valueOf(level.number()));
        if (section == null) {
            return fallback;
        }
        return new LevelStats(
                level,
                finite(section, "damage", fallback.damage(), 0.0, MAX_DAMAGE),
                (int) finite(section, "power-demand-w", fallback.powerDemandW(), 0.0, MAX_POWER_W),
                finite(section, "range", fallback.range(), 1.0, MAX_RANGE_BLOCKS),
                finite(section, "charge-seconds", fallback.chargeSeconds(), 0.0, MAX_PHASE_SECONDS),
                finite(section, "reload-seconds", fallback.reloadSeconds(), 0.0, MAX_PHASE_SECONDS));
    }

    /**
     * The built-in stats table used when the config gives no level entry.
     *
     * @param level the level.
     * @return its built-in stats.
     */
    private static LevelStats defaultLevel(RailgunLevel level) {
        return switch (level) {
            // Default fire intervals are 320, 280 and 240 ticks for levels I, II and III.
            case I -> new LevelStats(RailgunLevel.I, 400.0, 2_000_000, 60.0, 6.0, 10.0);
            case II -> new LevelStats(RailgunLevel.II, 1_200.0, 4_000_000, 80.0, 5.0, 9.0);
            case III -> new LevelStats(RailgunLevel.III, 3_500.0, 8_000_000, 110.0, 4.0, 8.0);
        };
    }

    /** A finite config number clamped into {@code [min, max]}, or the default. */
    private static double finite(Map<String, Object> section, String key,
            double def, double min, double max) {
        double value = ConfigValues.number(section, key, def);
        // Infinity or NaN yields the default, not the band edge. A value in config that overflows
        // to infinity therefore does not become the maximum.
        return Double.isFinite(value) ? clamp(value, min, max) : def;
    }

    /** Clamps {@code value} into {@code [min, max]}, treating NaN as {@code min}. */
    private static double clamp(double value, double min, double max) {
        // NaN would pass through Math.max and Math.min unchanged, so it is pinned to min
        // explicitly.
        if (Double.isNaN(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}

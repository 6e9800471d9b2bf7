/*
 * Turns a parsed config map into one immutable bundle of artillery numbers, falling back to a
 * built-in reference value wherever a key is missing or fails its range check. The two-argument
 * from reads the artillery section and the separate tnts section, builds the per-tier charge map
 * and the per-shell warhead map in loops over the enums, and then fills every scalar and nested
 * record through small validating readers. The canonical constructor copies the collections and
 * rejects any bundle lacking one height and one power per level, or an entry for every charge tier
 * and shell. Accessors then look values up by enum, and ArtilleryTable derives range, reload and
 * scatter from the level endpoints stored here.
 */
package io.corefactory.core.artillery;

import io.corefactory.core.config.ConfigValues;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Tunable numbers for the artillery, read from the {@code artillery} config section.
 *
 * <p>Covers the per-level heights and powers, the range / scatter / reload endpoints, the charge
 * multipliers, the per-shell yields and bursts, the shell effects, the safety restraints and the
 * launch, flight and impact presentation.
 */
public record ArtillerySettings(
        List<Double> heightBlocks, List<Double> powerW,
        double rangeLevelOneBlocks, double rangeLevelSevenBlocks,
        int reloadLevelOneTicks, int reloadLevelSevenTicks,
        double scatterLevelOneBlocks, double scatterLevelSevenBlocks,
        double dragPerSecond, int magazineCapacity,
        Map<ChargeTier, ChargeMultipliers> charges, Map<ArtilleryShell, ShellSpec> shells,
        Phosphorus phosphorus, Napalm napalm, Cluster cluster,
        ClusterEnriched clusterEnriched, Safety safety, Presentation presentation) {

    /**
     * Name of the top-level config section that from reads every other key beneath, so all paths
     * below are relative to it.
     */
    public static final String SECTION = "artillery";

    /**
     * Used both as the default and as the fallback when a configured list is rejected, so it must
     * hold exactly LEVEL_COUNT entries or every construction from it fails in the constructor.
     */
    public static final List<Double> DEFAULT_HEIGHT_BLOCKS =
            List.of(1.5, 1.5, 2.5, 2.5, 2.5, 3.0, 3.75);
    public static final List<Double> DEFAULT_POWER_W = List.of(
            100_000.0, 150_000.0, 230_000.0, 350_000.0, 540_000.0, 830_000.0, 1_270_000.0);

    /**
     * The two range endpoints are interpolated geometrically by ArtilleryTable; at ramp position
     * 0.5 the base range is 1500 × (9000 / 1500)^0.5, about 3674 blocks, before the charge
     * multiplier.
     */
    public static final double DEFAULT_RANGE_LEVEL_ONE_BLOCKS = 1500;
    public static final double DEFAULT_RANGE_LEVEL_SEVEN_BLOCKS = 9000;
    /**
     * Reload rises linearly between these endpoints; at ramp position 0.5 it is 400 + 800 × 0.5 =
     * 800 ticks, and a tier-2 charge's 1.25 multiplier makes it 1000.
     */
    public static final int DEFAULT_RELOAD_LEVEL_ONE_TICKS = 400;
    public static final int DEFAULT_RELOAD_LEVEL_SEVEN_TICKS = 1200;
    public static final double DEFAULT_SCATTER_LEVEL_ONE_BLOCKS = 60;
    public static final double DEFAULT_SCATTER_LEVEL_SEVEN_BLOCKS = 8;
    public static final double DEFAULT_LAUNCH_VOLUME = 4.0;
    public static final double DEFAULT_LAUNCH_PITCH = 0.5;
    public static final double DEFAULT_RECOIL_BLOCKS = 0.5;
    public static final double DEFAULT_WHISTLE_VOLUME = 0.5;
    public static final int DEFAULT_WHISTLE_INTERVAL_TICKS = 40;
    public static final int DEFAULT_TRAIL_PUFFS_PER_TICK = 3;
    public static final double DEFAULT_IMPACT_VOLUME = 3.0;
    public static final int DEFAULT_DEBRIS_PARTICLES = 60;
    public static final double DEFAULT_HAZARD_VOLUME = 0.6;
    public static final int DEFAULT_HAZARD_INTERVAL_TICKS = 80;
    public static final double DEFAULT_RELOAD_VOLUME = 0.7;
    /**
     * Read with nonNegative, so zero is accepted here while most other numbers must be strictly
     * positive.
     */
    public static final double DEFAULT_DRAG_PER_SECOND = 0.002;
    /**
     * Read with positiveInt, so zero or a negative capacity falls back to 16.
     */
    public static final int DEFAULT_MAGAZINE_CAPACITY = 16;

    /** The number of artillery levels; heights and powers need one value each. */
    static final int LEVEL_COUNT = ArtilleryLevel.values().length;

    /** Canonical construction: defensively copies the lists and maps so the record is immutable. */
    public ArtillerySettings {
        // List.copyOf makes the stored lists unmodifiable and independent of the caller's lists,
        // and it throws if any element is null.
        heightBlocks = List.copyOf(heightBlocks);
        powerW = List.copyOf(powerW);
        // The size check runs on the copies, so the lists as stored are the ones guaranteed to
        // have one entry per level, which heightOf and powerOf depend on when they index by
        // ordinal.
        if (heightBlocks.size() != LEVEL_COUNT || powerW.size() != LEVEL_COUNT) {
            throw new IllegalArgumentException(
                    "heights and powers need one value per artillery level, " + LEVEL_COUNT);
        }
        // Copying into an EnumMap keeps keys in enum order, and wrapping it stops callers from
        // changing the record's maps.
        charges = Collections.unmodifiableMap(new EnumMap<>(charges));
        shells = Collections.unmodifiableMap(new EnumMap<>(shells));
        // EnumMap keys are distinct enum constants, so a size equal to the constant count proves
        // that every tier and every shell has an entry and charge and shell never return null for
        // a non-null key.
        if (charges.size() != ChargeTier.values().length || shells.size() != ArtilleryShell.values().length) {
            throw new IllegalArgumentException("every charge tier and every shell needs its settings");
        }
    }

    /** The reference settings, built from no config at all. */
    public static ArtillerySettings defaults() {
        // A one-argument call, so it goes through the single-map overload, which also passes null
        // for the tnts section.
        return from(null);
    }

    /** Build from a parsed config, using each key's reference value where absent or invalid. */
    public static ArtillerySettings from(Map<String, Object> config, Map<String, Object> tnts) {
        // Every lookup below uses this section map, never the top-level config.
        var artillery = ConfigValues.section(config, SECTION);
        // Supplies the reference tonnages that the two enriched-uranium shells take their yields
        // from.
        var yields = NuclearYields.from(tnts);

        var charges = new EnumMap<ChargeTier, ChargeMultipliers>(ChargeTier.class);
        for (var tier : ChargeTier.values()) {
            var fallback = defaultCharge(tier);
            // Builds prefixes such as "charges.tier-2.", so each multiplier is read from a key
            // like "charges.tier-2.range" with that tier's default as the fallback.
            var path = "charges." + tier.key() + ".";
            charges.put(tier, new ChargeMultipliers(
                    positive(artillery, path + "range", fallback.range()),
                    positive(artillery, path + "reload", fallback.reload()),
                    positive(artillery, path + "scatter", fallback.scatter())));
        }

        // These three shared inputs are read once before the loop because the yield switch below
        // combines them rather than reading a per-shell yield key.
        var tntTons = positive(artillery, "shells.tnt-block-tons", 1.0);
        var explosiveBlocks = positiveInt(artillery, "shells.high-explosive.tnt-blocks", 10);
        var bombShareKey = "shells.cluster-enriched-uranium.bomb-share-of-davy-crockett";
        var bombShare = share(artillery, bombShareKey, 0.75);
        var shells = new EnumMap<ArtilleryShell, ShellSpec>(ArtilleryShell.class);
        for (var shell : ArtilleryShell.values()) {
            var fallback = defaultShell(shell);
            var path = "shells." + shell.key() + ".";
            // Only four shells read their own yield-tons key; high explosive is blocks × tons per
            // block (10 × 1.0 = 10 by default), enriched uranium takes the Little Boy tonnage, the
            // enriched cluster takes the Davy Crockett tonnage × the share (× 0.75 by default),
            // and phosphorus and napalm are forced to 0 whatever the config says.
            double yield = switch (shell) {
                case HIGH_EXPLOSIVE -> explosiveBlocks * tntTons;
                case ENRICHED_URANIUM -> yields.littleBoyTons();
                case CLUSTER_ENRICHED_URANIUM -> yields.davyCrockettTons() * bombShare;
                case WHITE_PHOSPHORUS, NAPALM -> 0;
                default -> nonNegative(artillery, path + "yield-tons", fallback.yieldTons());
            };
            // Burst heights are read for every shell, including those whose yield is derived, so
            // their burst keys still apply.
            var burstMin = nonNegative(artillery, path + "burst-min-blocks", fallback.burstMinBlocks());
            // Clamping the maximum to at least the minimum keeps the burst range ordered; a
            // configured min of 40 with a max of 30 gives 40 to 40.
            var burstMax = Math.max(burstMin,
                    nonNegative(artillery, path + "burst-max-blocks", fallback.burstMaxBlocks()));
            shells.put(shell, new ShellSpec(yield, burstMin, burstMax));
        }

        // Arguments are positional against the record components and most are doubles, so swapping
        // two of them would still compile but would wire one setting into another's slot.
        return new ArtillerySettings(
                positiveList(ConfigValues.numberList(artillery, "levels.height-blocks",
                        DEFAULT_HEIGHT_BLOCKS), DEFAULT_HEIGHT_BLOCKS),
                positiveList(ConfigValues.numberList(artillery, "levels.power-w",
                        DEFAULT_POWER_W), DEFAULT_POWER_W),
                positive(artillery, "levels.range-level-1-blocks", DEFAULT_RANGE_LEVEL_ONE_BLOCKS),
                positive(artillery, "levels.range-level-7-blocks", DEFAULT_RANGE_LEVEL_SEVEN_BLOCKS),
                positiveInt(artillery, "levels.reload-level-1-ticks", DEFAULT_RELOAD_LEVEL_ONE_TICKS),
                positiveInt(artillery, "levels.reload-level-7-ticks", DEFAULT_RELOAD_LEVEL_SEVEN_TICKS),
                positive(artillery, "levels.scatter-level-1-blocks", DEFAULT_SCATTER_LEVEL_ONE_BLOCKS),
                positive(artillery, "levels.scatter-level-7-blocks", DEFAULT_SCATTER_LEVEL_SEVEN_BLOCKS),
                nonNegative(artillery, "ballistics.drag-per-second", DEFAULT_DRAG_PER_SECOND),
                positiveInt(artillery, "magazine-capacity", DEFAULT_MAGAZINE_CAPACITY),
                charges,
                shells,
                new Phosphorus(
                        positive(artillery, "shells.white-phosphorus.cloud-radius-blocks", 8.0),
                        nonNegative(artillery, "shells.white-phosphorus.damage-per-tick", 0.05),
                        positive(artillery, "shells.white-phosphorus.duration-seconds", 60.0),
                        positive(artillery, "shells.white-phosphorus.half-life-seconds", 20.0),
                        positiveInt(artillery, "shells.white-phosphorus.light-particles", 600)),
                new Napalm(
                        positive(artillery, "shells.napalm.length-blocks", 30.0),
                        positive(artillery, "shells.napalm.width-blocks", 12.0)),
                new Cluster(
                        positiveInt(artillery, "shells.cluster.submunitions", 40),
                        positive(artillery, "shells.cluster.spread-radius-blocks", 30.0),
                        nonNegative(artillery, "shells.cluster.min-spacing-blocks", 4.0)),
                new ClusterEnriched(
                        positiveInt(artillery, "shells.cluster-enriched-uranium.bombs", 5),
                        positive(artillery,
                                "shells.cluster-enriched-uranium.spread-radius-blocks", 50.0),
                        nonNegative(artillery,
                                "shells.cluster-enriched-uranium.min-spacing-blocks", 40.0),
                        nonNegative(artillery,
                                "shells.cluster-enriched-uranium.min-elevation-degrees", 25.0)),
                new Safety(
                        nonNegative(artillery, "safety.minimum-distance-conventional-blocks", 50.0),
                        nonNegative(artillery, "safety.minimum-distance-nuclear-blocks", 200.0),
                        nonNegative(artillery, "safety.minimum-distance-antimatter-blocks", 2000.0),
                        nonNegative(artillery, "safety.blast-margin-blocks", 20.0),
                        nonNegative(artillery, "safety.scatter-sigmas", 3.0),
                        positive(artillery, "safety.blast-radius-constant", 1.15),
                        nonNegative(artillery, "safety.blast-radius-floor-blocks", 15.0),
                        positive(artillery, "safety.fallout-multiple", 3.0),
                        nonNegative(artillery, "safety.min-elevation-degrees", 5.0),
                        nonNegative(artillery, "safety.max-elevation-degrees", 85.0),
                        nonNegative(artillery, "safety.antimatter-cooldown-hours", 12.0)),
                new Presentation(
                        positive(artillery, "presentation.launch-volume", DEFAULT_LAUNCH_VOLUME),
                        positive(artillery, "presentation.launch-pitch", DEFAULT_LAUNCH_PITCH),
                        nonNegative(artillery, "presentation.recoil-blocks", DEFAULT_RECOIL_BLOCKS),
                        positive(artillery, "presentation.whistle-volume", DEFAULT_WHISTLE_VOLUME),
                        positiveInt(artillery, "presentation.whistle-interval-ticks",
                                DEFAULT_WHISTLE_INTERVAL_TICKS),
                        nonNegativeInt(artillery, "presentation.trail-puffs-per-tick",
                                DEFAULT_TRAIL_PUFFS_PER_TICK),
                        positive(artillery, "presentation.impact-volume", DEFAULT_IMPACT_VOLUME),
                        nonNegativeInt(artillery, "presentation.debris-particles",
                                DEFAULT_DEBRIS_PARTICLES),
                        positive(artillery, "presentation.hazard-volume", DEFAULT_HAZARD_VOLUME),
                        positiveInt(artillery, "presentation.hazard-interval-ticks",
                                DEFAULT_HAZARD_INTERVAL_TICKS),
                        positive(artillery, "presentation.reload-volume", DEFAULT_RELOAD_VOLUME)));
    }

    /** Build without the {@code tnts} section. */
    public static ArtillerySettings from(Map<String, Object> config) {
        // Passing null for tnts leaves NuclearYields to choose the tonnages behind the nuclear
        // shells.
        return from(config, null);
    }

    /** The gun's height at a level, in blocks. */
    public double heightOf(ArtilleryLevel level) {
        // Indexing by ordinal assumes the list is in level order; the constructor guarantees only
        // the length, not that the entries rise with level.
        return heightBlocks.get(level.ordinal());
    }

    /** The gun's power at a level, in watts. */
    public double powerOf(ArtilleryLevel level) {
        return powerW.get(level.ordinal());
    }

    /** The charge multipliers for a tier. */
    public ChargeMultipliers charge(ChargeTier tier) {
        // Never null for a non-null tier, because the constructor refuses a map missing any tier.
        return charges.get(tier);
    }

    /** The warhead record for a shell. */
    public ShellSpec shell(ArtilleryShell shell) {
        return shells.get(shell);
    }

    /** Sound and particle settings for launch, flight, impact, hazards and reload. */
    public record Presentation(
            double launchVolume, double launchPitch, double recoilBlocks,
            double whistleVolume, int whistleIntervalTicks, int trailPuffsPerTick,
            double impactVolume, int debrisParticles,
            double hazardVolume, int hazardIntervalTicks, double reloadVolume) {
    }

    /** The antimatter cooldown, in milliseconds. */
    public long antimatterCooldownMillis() {
        // Hours × 3,600,000 ms per hour, rounded to a whole number; the default of 12 hours gives
        // 43,200,000 ms.
        return Math.round(safety.antimatterCooldownHours() * 3_600_000.0);
    }

    /** A charge tier's multipliers for range, reload and scatter. */
    public record ChargeMultipliers(double range, double reload, double scatter) {
    }

    /** The warhead per shell: its yield and the range of its burst height. */
    public record ShellSpec(double yieldTons, double burstMinBlocks, double burstMaxBlocks) {
    }

    /** White phosphorus: the cloud's reach, damage, lifetime, decay and particle count. */
    public record Phosphorus(double cloudRadiusBlocks, double damagePerTick,
            double durationSeconds, double halfLifeSeconds, int lightParticles) {
    }

    /** Napalm: the incendiary sheet's footprint. */
    public record Napalm(double lengthBlocks, double widthBlocks) {
    }

    /** Cluster munitions: submunition count and how wide the bomblets spread. */
    public record Cluster(int submunitions, double spreadRadiusBlocks, double minSpacingBlocks) {
    }

    /** The enriched-uranium cluster shell: its bomb count, spread, spacing and minimum elevation. */
    public record ClusterEnriched(int bombs, double spreadRadiusBlocks,
            double minSpacingBlocks, double minElevationDegrees) {
    }

    /** The safety restraints: minimum distances, blast and fallout reach, scatter cut and elevation bounds. */
    public record Safety(double minDistanceConventionalBlocks, double minDistanceNuclearBlocks,
            double minDistanceAntimatterBlocks, double blastMarginBlocks, double scatterSigmas,
            double blastRadiusConstant, double blastRadiusFloorBlocks, double falloutMultiple,
            double minElevationDegrees, double maxElevationDegrees, double antimatterCooldownHours) {
    }

    private static ChargeMultipliers defaultCharge(ChargeTier tier) {
        // Enum switch expressions must be exhaustive, so adding a ChargeTier constant fails to
        // compile until it is given defaults here.
        return switch (tier) {
            case TIER_I -> new ChargeMultipliers(1.0, 1.0, 1.0);
            case TIER_II -> new ChargeMultipliers(1.25, 1.25, 1.2);
            case TIER_III -> new ChargeMultipliers(1.6, 1.5, 1.5);
        };
    }

    private static ShellSpec defaultShell(ArtilleryShell shell) {
        // Only the burst bounds are used for the high-explosive, phosphorus, napalm and both
        // enriched-uranium shells, whose yields the loop in from computes itself; a new shell
        // constant must also be added here before the code compiles.
        return switch (shell) {
            case EXPLOSIVE -> new ShellSpec(1, 0, 0);
            case HIGH_EXPLOSIVE -> new ShellSpec(10, 0, 0);
            case WHITE_PHOSPHORUS -> new ShellSpec(0, 25, 35);
            case NAPALM -> new ShellSpec(0, 0, 0);
            case CLUSTER -> new ShellSpec(3, 30, 50);
            case ENRICHED_URANIUM -> new ShellSpec(15_000, 8, 8);
            case HYDROGEN_THERMONUCLEAR -> new ShellSpec(1_000_000, 20, 30);
            case CLUSTER_ENRICHED_URANIUM -> new ShellSpec(15, 8, 8);
            case CONDENSED_ANTIMATTER -> new ShellSpec(500_000_000, 50, 50);
        };
    }

    private static List<Double> positiveList(List<Double> values, List<Double> fallback) {
        // The list is all-or-nothing: one bad entry, such as a zero, a NaN or a list of six
        // values, discards the whole configured list for the fallback.
        var ok = values.size() == LEVEL_COUNT
                && values.stream().allMatch(Double::isFinite)
                && values.stream().allMatch(value -> value > 0);
        return ok ? values : fallback;
    }

    private static double positive(Map<String, Object> section, String path, double fallback) {
        var value = ConfigValues.number(section, path, fallback);
        // NaN and infinities fail isFinite, and zero or negatives fail the sign test; any of them,
        // for example −5, yields the fallback rather than an error.
        return Double.isFinite(value) && value > 0 ? value : fallback;
    }

    private static double nonNegative(Map<String, Object> section, String path, double fallback) {
        var value = ConfigValues.number(section, path, fallback);
        return Double.isFinite(value) && value >= 0 ? value : fallback;
    }

    private static double share(Map<String, Object> section, String path, double fallback) {
        var value = ConfigValues.number(section, path, fallback);
        // The share must lie in the half-open interval (0, 1]; 1.5 or 0 falls back, while exactly
        // 1 keeps the full Davy Crockett yield for each bomb.
        return Double.isFinite(value) && value > 0 && value <= 1 ? value : fallback;
    }

    private static int positiveInt(Map<String, Object> section, String path, int fallback) {
        var value = ConfigValues.integer(section, path, fallback);
        // Zero and negatives fall back, so a count or interval read this way is always at least 1.
        return value > 0 ? value : fallback;
    }

    private static int nonNegativeInt(Map<String, Object> section, String path, int fallback) {
        var value = ConfigValues.integer(section, path, fallback);
        // Unlike positiveInt, zero is accepted, so trail puffs or debris particles can be turned
        // off entirely.
        return value >= 0 ? value : fallback;
    }

}

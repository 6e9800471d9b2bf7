package io.corefactory.core.artillery;

import java.util.Locale;

/**
 * The shell a crew chambers — the warhead, the effect, the detonation.
 *
 * <p>Each shell needs a charge tier and a gun level (see {@link #requiredTier} and
 * {@link #minimumLevel}).
 */
public enum ArtilleryShell {

    /** The plain artillery shell, going off on contact: a small blast. */
    EXPLOSIVE(ChargeTier.TIER_I, ArtilleryLevel.I, Detonation.CONTACT, Effect.BLAST, false),

    /** HE-filled, going off on contact: a blast of TNT blocks. */
    HIGH_EXPLOSIVE(ChargeTier.TIER_I, ArtilleryLevel.I, Detonation.CONTACT, Effect.BLAST, false),

    /** White-phosphorus smoke: bursts in the air and blankets the ground in an obscuring cloud. */
    WHITE_PHOSPHORUS(ChargeTier.TIER_I, ArtilleryLevel.I, Detonation.AIR_BURST, Effect.SMOKE, false),

    /** Napalm: a sheet of fire under where it lands. */
    NAPALM(ChargeTier.TIER_I, ArtilleryLevel.I, Detonation.CONTACT, Effect.FIRE, false),

    /** Many submunitions scattered over a small area. */
    CLUSTER(ChargeTier.TIER_II, ArtilleryLevel.II, Detonation.AIR_BURST, Effect.SUBMUNITIONS, false),

    /** An enriched-uranium warhead, air-bursting. */
    ENRICHED_URANIUM(ChargeTier.TIER_II, ArtilleryLevel.VI, Detonation.AIR_BURST, Effect.BLAST, true),

    /** A hydrogen-fusion warhead, air-bursting. */
    HYDROGEN_THERMONUCLEAR(ChargeTier.TIER_III, ArtilleryLevel.VI, Detonation.AIR_BURST, Effect.BLAST, true),

    /** Cluster munitions loaded with enriched-uranium bombs — few, large, very wide. */
    CLUSTER_ENRICHED_URANIUM(ChargeTier.TIER_III, ArtilleryLevel.VII, Detonation.AIR_BURST, Effect.SUBMUNITIONS, true),

    /** A condensed-antimatter warhead, air-bursting. */
    CONDENSED_ANTIMATTER(ChargeTier.TIER_III, ArtilleryLevel.VII, Detonation.AIR_BURST, Effect.BLAST, true);

    /** Whether the warhead goes off on contact or bursts above the target. */
    public enum Detonation {
        /**
         * EXPLOSIVE, HIGH_EXPLOSIVE and NAPALM go off on contact; every other shell air-bursts.
         */
        CONTACT,
        AIR_BURST
    }

    /** What the shell <em>does</em> when it goes off — the effect, not the size. */
    public enum Effect {
        /** damage and blast displacement */
        BLAST,
        /** an obscuring cloud */
        SMOKE,
        /** a sheet of fire laid down */
        FIRE,
        /** many submunitions */
        SUBMUNITIONS
    }

    /** The weakest charge tier that will chamber this shell. */
    private final ChargeTier requiredTier;

    /** The lowest gun level for this shell. */
    private final ArtilleryLevel minimumLevel;

    private final Detonation detonation;
    private final Effect effect;
    /**
     * True only for the enriched-uranium, hydrogen, cluster-enriched-uranium and antimatter
     * shells.
     */
    private final boolean nuclear;

    /**
     * Every argument is stored as given, so the constant list alone fixes each shell's gates and
     * behaviour.
     */
    ArtilleryShell(ChargeTier requiredTier, ArtilleryLevel minimumLevel,
            Detonation detonation, Effect effect, boolean nuclear) {
        this.requiredTier = requiredTier;
        this.minimumLevel = minimumLevel;
        this.detonation = detonation;
        this.effect = effect;
        this.nuclear = nuclear;
    }

    /** The weakest charge tier that will chamber this shell. */
    public ChargeTier requiredTier() {
        return requiredTier;
    }

    /** The lowest gun level for this shell. */
    public ArtilleryLevel minimumLevel() {
        return minimumLevel;
    }

    /** Whether the warhead goes off on contact or bursts above the target. */
    public Detonation detonation() {
        return detonation;
    }

    /** What the shell does when it goes off — blast, smoke, fire or submunitions. */
    public Effect effect() {
        return effect;
    }

    /** Whether this shell is nuclear. */
    public boolean nuclear() {
        return nuclear;
    }

    /** The shell's config key, lower-case and hyphenated. */
    public String key() {
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        // CLUSTER_ENRICHED_URANIUM gives "cluster-enriched-uranium", the segment in
        // "shells.cluster-enriched-uranium."; renaming a constant changes the config key it reads.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}

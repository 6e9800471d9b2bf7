package io.corefactory.core.artillery;

/**
 * Maps a gun level and a charge tier to usable numbers — the reach, the reload and the scatter.
 *
 * <p>Reach and dispersion run exponentially from level I to level VII; the reload runs linearly
 * between its level I and level VII values.
 */
public final class ArtilleryTable {

    private final ArtillerySettings settings;

    public ArtilleryTable(ArtillerySettings settings) {
        this.settings = settings;
    }

    /** Position in the ramp: zero at level I, one at level VII. */
    static double position(ArtilleryLevel level) {
        // Divides by 6 for levels numbered 1 to 7; for example, number 4 gives 3 / 6 = 0.5.
        return (level.number() - 1) / 6.0;
    }

    /** The range for a level and charge tier, in blocks. */
    public double rangeBlocks(ArtilleryLevel level, ChargeTier tier) {
        double base = settings.rangeLevelOneBlocks()
                * Math.pow(settings.rangeLevelSevenBlocks() / settings.rangeLevelOneBlocks(), position(level));
        return base * settings.charge(tier).range();
    }

    /** The reload for a level and charge tier, in ticks. */
    public int reloadTicks(ArtilleryLevel level, ChargeTier tier) {
        // Linear interpolation: with the defaults, level IV gives 400 + 800 × 0.5 = 800 ticks, and
        // tier II's 1.25 makes that 1000.
        double base = settings.reloadLevelOneTicks()
                + (settings.reloadLevelSevenTicks() - settings.reloadLevelOneTicks()) * position(level);
        return (int) Math.round(base * settings.charge(tier).reload());
    }

    /** The scatter sigma at a range of 1000 blocks, in blocks, with the charge tier's multiplier applied. */
    public double scatterSigmaAt1000Blocks(ArtilleryLevel level, ChargeTier tier) {
        // Same curve as the range; with the defaults, level IV gives 60 × (8/60)^0.5 ≈ 21.9
        // blocks.
        double base = settings.scatterLevelOneBlocks()
                * Math.pow(settings.scatterLevelSevenBlocks() / settings.scatterLevelOneBlocks(), position(level));
        return base * settings.charge(tier).scatter();
    }

    /**
     * The scatter sigma at a given horizontal range, in blocks — {@link #scatterSigmaAt1000Blocks}
     * scaled linearly with the range.
     */
    public double scatterSigmaBlocks(ArtilleryLevel level, ChargeTier tier, double rangeBlocks) {
        // For example, a sigma of 8 at 1000 blocks becomes 20 at 2500 blocks.
        return scatterSigmaAt1000Blocks(level, tier) * rangeBlocks / 1000.0;
    }
}

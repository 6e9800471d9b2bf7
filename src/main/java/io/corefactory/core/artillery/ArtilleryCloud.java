package io.corefactory.core.artillery;

/** The clouds a burst of the tactical artillery leaves behind. Pure calculations. */
public final class ArtilleryCloud {

    private ArtilleryCloud() {}

    /**
     * How far the effect in a cloud has faded, as a multiple of its initial strength — after one
     * half-life half of it, after two a quarter.
     */
    public static double strength(double ageSeconds, double halfLifeSeconds) {
        // NaN, infinite, zero and negative half-lives are refused.
        if (!(halfLifeSeconds > 0) || !Double.isFinite(halfLifeSeconds)) {
            throw new IllegalArgumentException("half-life must be finite and above 0: " + halfLifeSeconds);
        }
        // A negative age counts as zero, so the strength never exceeds 1.
        double age = Math.max(0, ageSeconds);
        // E.g. an age of 30 s with a half-life of 20 s gives 0.5^1.5 ≈ 0.354.
        return Math.pow(0.5, age / halfLifeSeconds);
    }

    /** The damage per tick that the cloud does at this distance from its centre; none outside its radius. */
    public static double damagePerTick(double baseDamagePerTick, double strength,
                                       double distanceFromCentreBlocks, double cloudRadiusBlocks) {
        // A point exactly on the radius still takes damage.
        return distanceFromCentreBlocks <= cloudRadiusBlocks ? baseDamagePerTick * strength : 0;
    }

    /** Whether the cloud is still standing. */
    public static boolean standing(double ageSeconds, double durationSeconds) {
        // At exactly the duration the cloud is gone.
        return ageSeconds < durationSeconds;
    }
}

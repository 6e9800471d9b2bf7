package io.corefactory.core.artillery;

import java.util.Random;

/** Where a shell really comes down in relation to where was aimed. */
public final class ArtilleryDispersion {

    private final ArtilleryTable table;

    public ArtilleryDispersion(ArtilleryTable table) {
        this.table = table;
    }

    /** Scatter sigma in blocks for this level, charge and distance. */
    public double sigmaBlocks(ArtilleryLevel level, ChargeTier tier, double distanceBlocks) {
        return table.scatterSigmaBlocks(level, tier, distanceBlocks);
    }

    /**
     * Where the shell impacts: the scatter is taken around the aimed point, not around the gun.
     * {@code random} comes from outside, so that the scatter can be fixed.
     */
    public GroundPoint landing(GroundPoint target, double distanceBlocks,
                               ArtilleryLevel level, ChargeTier tier, Random random) {
        // x and z get independent Gaussian draws with the same sigma, so about 68 % of impacts lie
        // within one sigma on each axis.
        double sigma = sigmaBlocks(level, tier, distanceBlocks);
        return new GroundPoint(
                target.x() + random.nextGaussian() * sigma,
                target.z() + random.nextGaussian() * sigma);
    }
}

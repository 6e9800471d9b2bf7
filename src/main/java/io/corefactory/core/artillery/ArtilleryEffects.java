package io.corefactory.core.artillery;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The area and position math of the burst effects. Pure calculations. */
public final class ArtilleryEffects {

    /**
     * Draws per submunition before the whole placement gives up.
     */
    static final int ATTEMPTS_PER_POINT = 1000;

    private ArtilleryEffects() {}

    /** A block column on the ground. */
    public record Column(int x, int z) {}

    /** Which ground columns the phosphorus cloud covers, and its number of light particles. */
    public record PhosphorusCloud(List<Column> ground, int lightParticles) {}

    /**
     * Where the submunitions of a cluster shell come down: a uniform random draw in the disc around
     * the burst, with a minimum distance between two centres. The draw comes from the given seed,
     * so that the impact points can be fixed.
     *
     * @throws IllegalArgumentException when the radius is not strictly positive, the count negative or
     *         the spacing negative.
     * @throws IllegalStateException when a submunition gets no spot within {@value #ATTEMPTS_PER_POINT}
     *         attempts: the disc is too small for that many pieces at that spacing.
     */
    public static List<GroundPoint> clusterImpacts(double centreX, double centreZ, double radiusBlocks,
                                                   int count, long seed, double minSpacingBlocks) {
        // These negated checks refuse NaN as well.
        if (!(radiusBlocks > 0) || !Double.isFinite(radiusBlocks)) {
            throw new IllegalArgumentException("radius must be finite and above 0: " + radiusBlocks);
        }
        if (count < 0) {
            throw new IllegalArgumentException("count must be 0 or more: " + count);
        }
        if (!(minSpacingBlocks >= 0) || !Double.isFinite(minSpacingBlocks)) {
            throw new IllegalArgumentException(
                    "min spacing must be finite and 0 or more: " + minSpacingBlocks);
        }
        // The same seed, centre, radius, count and spacing always give the same points.
        Random random = new Random(seed);
        List<GroundPoint> placed = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            GroundPoint candidate = null;
            for (int attempt = 0; attempt < ATTEMPTS_PER_POINT && candidate == null; attempt++) {
                // The square root makes points uniform over the disc's area. A linear radius would
                // crowd them at the centre.
                double r = radiusBlocks * Math.sqrt(random.nextDouble());
                double angle = random.nextDouble() * 2 * Math.PI;
                GroundPoint draw = new GroundPoint(
                        centreX + r * Math.cos(angle), centreZ + r * Math.sin(angle));
                // Each draw is tested against every placed point, so the work grows with the
                // square of the count.
                if (clearOf(placed, draw, minSpacingBlocks)) {
                    candidate = draw;
                }
            }
            // One piece without a spot fails the whole call, and no partial list is returned.
            if (candidate == null) {
                throw new IllegalStateException(
                        "no free spot for submunition " + (i + 1) + " of " + count
                                + " in a disc of radius " + radiusBlocks
                                + " with spacing " + minSpacingBlocks);
            }
            placed.add(candidate);
        }
        return List.copyOf(placed);
    }

    /**
     * The area of a napalm burst: an ellipse around the aim point with the length along the direction
     * and the width across it.
     *
     * <p>Without a direction the area is a disc whose diameter equals the length.
     */
    public static List<Column> napalmBurst(double aimX, double aimZ, double directionDx, double directionDz,
                                           double lengthBlocks, double widthBlocks) {
        if (!(lengthBlocks > 0) || !Double.isFinite(lengthBlocks)
                || !(widthBlocks > 0) || !Double.isFinite(widthBlocks)) {
            throw new IllegalArgumentException("burst length and width must be finite and above 0");
        }
        double direction = Math.hypot(directionDx, directionDz);
        // Without a direction the axes default to x along and z across.
        double ux = direction > 0 ? directionDx / direction : 1;
        double uz = direction > 0 ? directionDz / direction : 0;
        // Half axes along and across the direction.
        double halfDownrange = lengthBlocks / 2;
        // Without a direction both half axes are half the length, giving a disc.
        double halfCrossing = direction > 0 ? widthBlocks / 2 : lengthBlocks / 2;

        // The scan square spans the longer half axis on every side, so any rotation of the ellipse
        // fits. One extra column on each side absorbs rounding.
        double reach = Math.max(halfDownrange, halfCrossing);
        List<Column> columns = new ArrayList<>();
        for (int x = (int) Math.floor(aimX - reach) - 1; x <= (int) Math.ceil(aimX + reach) + 1; x++) {
            for (int z = (int) Math.floor(aimZ - reach) - 1; z <= (int) Math.ceil(aimZ + reach) + 1; z++) {
                // Each column is tested at its centre.
                double px = x + 0.5 - aimX;
                double pz = z + 0.5 - aimZ;
                // Rotates into the ellipse's frame: along is the projection on the direction,
                // across is the projection on its perpendicular.
                double along = px * ux + pz * uz;
                double across = -px * uz + pz * ux;
                // The boundary counts as inside. E.g. with length 10 and width 4, a column 5 along
                // and 0 across is in, and one 0 along and 2.1 across is out.
                if (along * along / (halfDownrange * halfDownrange)
                        + across * across / (halfCrossing * halfCrossing) <= 1) {
                    columns.add(new Column(x, z));
                }
            }
        }
        return List.copyOf(columns);
    }

    /** The ground columns within the phosphorus cloud's radius, together with its light particle count. */
    public static PhosphorusCloud phosphorusCloud(double centreX, double centreZ, double radiusBlocks,
                                                  int lightParticles) {
        if (!(radiusBlocks > 0) || !Double.isFinite(radiusBlocks)) {
            throw new IllegalArgumentException("radius must be finite and above 0: " + radiusBlocks);
        }
        if (lightParticles < 0) {
            throw new IllegalArgumentException(
                    "light particles must be 0 or more: " + lightParticles);
        }
        List<Column> ground = new ArrayList<>();
        // Same column-centre test as a napalm burst without a direction.
        for (int x = (int) Math.floor(centreX - radiusBlocks) - 1;
                x <= (int) Math.ceil(centreX + radiusBlocks) + 1; x++) {
            for (int z = (int) Math.floor(centreZ - radiusBlocks) - 1;
                    z <= (int) Math.ceil(centreZ + radiusBlocks) + 1; z++) {
                double dx = x + 0.5 - centreX;
                double dz = z + 0.5 - centreZ;
                if (dx * dx + dz * dz <= radiusBlocks * radiusBlocks) {
                    ground.add(new Column(x, z));
                }
            }
        }
        return new PhosphorusCloud(List.copyOf(ground), lightParticles);
    }

    /** A ring of equally spaced points around the burst. */
    public static List<GroundPoint> explosionRing(double centreX, double centreZ, double radiusBlocks,
                                                  int points) {
        if (!(radiusBlocks > 0) || !Double.isFinite(radiusBlocks)) {
            throw new IllegalArgumentException("radius must be finite and above 0: " + radiusBlocks);
        }
        if (points < 3) {
            throw new IllegalArgumentException("a ring needs at least 3 points: " + points);
        }
        List<GroundPoint> ring = new ArrayList<>(points);
        for (int i = 0; i < points; i++) {
            // Point 0 lies on the +x axis. E.g. 4 points sit at 0°, 90°, 180° and 270°.
            double angle = 2 * Math.PI * i / points;
            ring.add(new GroundPoint(
                    centreX + radiusBlocks * Math.cos(angle), centreZ + radiusBlocks * Math.sin(angle)));
        }
        return List.copyOf(ring);
    }

    private static boolean clearOf(List<GroundPoint> placed, GroundPoint candidate, double minSpacingBlocks) {
        for (GroundPoint other : placed) {
            double dx = other.x() - candidate.x();
            double dz = other.z() - candidate.z();
            // Compares squared distances. A gap of exactly the spacing counts as clear, and a
            // spacing of 0 lets points coincide.
            if (dx * dx + dz * dz < minSpacingBlocks * minSpacingBlocks) {
                return false;
            }
        }
        return true;
    }
}

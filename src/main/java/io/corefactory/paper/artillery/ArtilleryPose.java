package io.corefactory.paper.artillery;

import io.corefactory.core.turret.TurretAim;

/**
 * The pure geometry behind the artillery models: which way a barrel faces, and
 * where its parts sit for that facing.
 *
 * <p>{@link #bodyYaw} answers the simulation yaw; {@link #displayYaw} turns it
 * into the yaw the model is displayed at, {@code NORTH_YAW - bodyYaw} folded
 * into {@code [0, 360)}.
 */
public final class ArtilleryPose {

    /** The facing the stock model is authored in. */
    public static final double NORTH_YAW = 180.0;

    /** The pitch at rest: the barrel is level. */
    public static final double IDLE_PITCH = 0.0;

    private static final double EPS = 1e-9;

    private ArtilleryPose() {}

    /**
     * The simulation yaw for a barrel that must lie from {@code (fromX, fromZ)}
     * toward {@code (aimX, aimZ)}. {@code current} is answered when the two
     * points coincide, since there is no direction to turn to.
     */
    public static double bodyYaw(double fromX, double fromZ, double aimX, double aimZ, double current) {
        double dx = aimX - fromX;
        double dz = aimZ - fromZ;
        // Points closer than EPS count as the same point.
        if (Math.abs(dx) < EPS && Math.abs(dz) < EPS) {
            return current;
        }
        return normalize(TurretAim.yawOf(dx, dz));
    }

    /** The displayed yaw for {@code bodyYaw}: {@code NORTH_YAW - bodyYaw}, folded into {@code [0, 360)}. */
    public static double displayYaw(double bodyYaw) {
        return normalize(NORTH_YAW - bodyYaw);
    }

    /**
     * The barrel's translation once the piece is turned to {@code bodyYaw} and
     * pitched to {@code pitch} about {@code trunnion}, as {@code (x, y, z)}.
     * At zero pitch it is the rest translation on y and nothing else.
     */
    public static double[] barrelTranslation(double restTranslation, double trunnion, double scale, double bodyYaw, double pitch) {
        double theta = Math.toRadians(displayYaw(bodyYaw));
        double phi = Math.toRadians(pitch);
        // The trunnion's offset from rest in unscaled units. The result swings the barrel about
        // the trunnion, and at zero pitch both sines and 1 - cos are zero.
        double dx = (trunnion - restTranslation) / scale;
        return new double[] {
            -scale * dx * Math.sin(phi) * Math.sin(theta),
            restTranslation + scale * dx * (1.0 - Math.cos(phi)),
            -scale * dx * Math.sin(phi) * Math.cos(theta),
        };
    }

    /** The unit direction the barrel points for a piece heading {@code bodyYaw} at {@code pitch}. */
    public static double[] muzzle(double bodyYaw, double pitch) {
        double theta = Math.toRadians(displayYaw(bodyYaw));
        double phi = Math.toRadians(pitch);
        return new double[] {
            -Math.cos(phi) * Math.sin(theta),
            Math.sin(phi),
            -Math.cos(phi) * Math.cos(theta),
        };
    }

    /**
     * How far the barrel springs back at a piece heading {@code bodyYaw},
     * tilted to {@code pitch}: {@code blocks} straight against the muzzle.
     */
    public static double[] recoil(double bodyYaw, double pitch, double blocks) {
        double[] muzzle = muzzle(bodyYaw, pitch);
        // Recoil points straight against the muzzle, scaled to the given blocks.
        return new double[] {-muzzle[0] * blocks, -muzzle[1] * blocks, -muzzle[2] * blocks};
    }

    /** Folds {@code degrees} into {@code [0, 360)}; adding 0.0 turns -0.0 into 0.0. */
    static double normalize(double degrees) {
        // Java's % keeps the dividend's sign, so -90 % 360 is -90, which becomes 270.
        double wrapped = degrees % 360.0;
        if (wrapped < 0.0) {
            wrapped += 360.0;
        }
        return wrapped + 0.0;
    }
}

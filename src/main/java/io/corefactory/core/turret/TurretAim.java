package io.corefactory.core.turret;

/**
 * Pure aiming and rotation math for direct-fire turrets — the Minecraft yaw
 * convention, slew stepping, and arc gating, with no Bukkit types involved.
 *
 * <p>Yaw is measured in degrees from {@code -180} up to {@code 180}. Zero faces
 * south along {@code +Z}; west along {@code -X} is {@code +90} and east along
 * {@code +X} is {@code -90}.
 *
 * <p>Pitch is zero on the horizon, {@code -90} up, {@code +90} straight down.
 * {@link #inReach} bounds how steeply a turret may fire.
 */
public final class TurretAim {

    private TurretAim() {}

    /** Half-width, in degrees, of the "on target" cone used to decide when to fire. */
    public static final double AIM_TOLERANCE_DEGREES = 3.0;

    private static final double FULL_TURN_DEGREES = 360.0;
    private static final double EPS = 1e-9;

    /** Wraps an angle into the {@code [-180, 180)} range. */
    public static double wrap(double degrees) {
        // Java's % keeps the sign of the dividend, so negative remainders are shifted up. For
        // example, -190 becomes -10, then 350, then 170. An input of 180 maps to -180.
        double wrapped = (degrees + 180.0) % FULL_TURN_DEGREES;
        if (wrapped < 0.0) {
            wrapped += FULL_TURN_DEGREES;
        }
        return wrapped - 180.0;
    }

    /**
     * Yaw pointing from the turret's XZ position toward a target's XZ position.
     * Coincident XZ positions yield a yaw of zero.
     */
    public static double yawOf(double dx, double dz) {
        // Arguments are (-dx, dz) to match the yaw convention. A target at dx 1, dz 0 gives -90,
        // east.
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Pitch pointing from the turret's position toward a target, where
     * {@code dy} is the target's height minus the turret's. Negative is up.
     */
    public static double pitchOf(double dx, double dy, double dz) {
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // A target above gives a negative pitch: dy 1 over a horizontal distance of 1 gives -45.
        return Math.toDegrees(-Math.atan2(dy, horizontal));
    }

    /** Unit direction vector {@code {dx, dy, dz}} for a yaw/pitch pair. */
    public static double[] direction(double yaw, double pitch) {
        // Yaw 0 with pitch 0 gives {0, 0, 1}, due south. Pitch -90 gives {0, 1, 0}, straight up.
        double rYaw = Math.toRadians(yaw);
        double rPitch = Math.toRadians(pitch);
        return new double[] {
                -Math.sin(rYaw) * Math.cos(rPitch),
                -Math.sin(rPitch),
                Math.cos(rYaw) * Math.cos(rPitch)
        };
    }

    /**
     * {@code true} when {@code yaw} lies within half of {@code arcDegrees} of
     * {@code homeYaw}, either side (arc {@code 90} allows ±45). An arc of 360
     * or more means a full turn.
     */
    public static boolean withinArc(double yaw, double homeYaw, double arcDegrees) {
        if (arcDegrees >= FULL_TURN_DEGREES) {
            return true;
        }
        // EPS absorbs rounding error at the edge, so an arc of 90 still allows a yaw of exactly
        // ±45.
        return Math.abs(wrap(yaw - homeYaw)) <= arcDegrees / 2.0 + EPS;
    }

    /** Whether the turret's rotation sound plays: only while aiming at a target and turning. */
    public static boolean playsRotationSound(boolean aimingAtTarget, boolean turning) {
        return aimingAtTarget && turning;
    }

    /**
     * Whether a target heading lies inside the turret's whole reach: within the
     * mount's arc <em>and</em> within its pitch limit.
     */
    public static boolean inReach(double targetYaw, double targetPitch,
                                  double homeYaw, TurretSettings settings) {
        return withinArc(targetYaw, homeYaw, settings.arcDegrees())
                && Math.abs(targetPitch) <= settings.pitchLimitDegrees() + EPS;
    }

    /**
     * Slews {@code current} toward {@code target} by at most {@code maxStep}
     * degrees — the turret slews, it does not snap — taking the short way
     * around the seam between {@code -180} and {@code 180}.
     */
    public static double step(double current, double target, double maxStep) {
        double diff = wrap(target - current);
        // Within one step the turret lands exactly on the target instead of overshooting.
        if (Math.abs(diff) <= maxStep) {
            return wrap(current + diff);
        }
        // The sign of the wrapped difference picks the short way. From 170 toward -170 the
        // difference is +20, so the turret turns through 180.
        return wrap(current + Math.copySign(maxStep, diff));
    }

    /** {@code true} when current aim is within {@link #AIM_TOLERANCE_DEGREES} of the target. */
    public static boolean aligned(double yaw, double pitch, double targetYaw, double targetPitch) {
        // Pitch is not wrapped because it only runs from -90 to 90.
        return Math.abs(wrap(yaw - targetYaw)) <= AIM_TOLERANCE_DEGREES
                && Math.abs(pitch - targetPitch) <= AIM_TOLERANCE_DEGREES;
    }

    /**
     * One idle scan step. Sweeps toward an arc endpoint, reverses on reaching it
     * and sweeps to the other endpoint, repeating.
     *
     * <p>For a full-turn arc ({@code >= 360}) it free-rotates continuously in
     * the {@code forward} direction instead.
     */
    public static Idle idle(double yaw, double homeYaw, double arc, double stepDeg, boolean forward) {
        if (arc >= FULL_TURN_DEGREES) {
            // In a full turn the home yaw is ignored and the direction never flips.
            return new Idle(wrap(yaw + (forward ? stepDeg : -stepDeg)), forward);
        }
        // The endpoint is left unwrapped. With home 170 and arc 40 it is 190, which step handles
        // through its wrapped difference.
        double end = homeYaw + (forward ? arc / 2.0 : -arc / 2.0);
        double next = step(yaw, end, stepDeg);
        // Because end may be unwrapped, the arrival check compares the wrapped difference. On
        // arrival the direction flips for the next call.
        boolean reached = Math.abs(wrap(next - end)) < EPS;
        return new Idle(next, reached ? !forward : forward);
    }

    /**
     * A shot's bearing offset from the aimed lane: {@code unit}, clamped to
     * {@code [-1, 1]}, scaled by {@code spreadDeg}.
     */
    public static double spreadOffset(double unit, double spreadDeg) {
        // Clamping keeps the offset inside ±spreadDeg: unit 0.4 with a spread of 5 gives 2
        // degrees.
        return Math.max(-1.0, Math.min(1.0, unit)) * spreadDeg;
    }

    /** The turret's aim after one idle step, plus which way the sweep now runs. */
    public record Idle(double yaw, boolean forward) {}
}

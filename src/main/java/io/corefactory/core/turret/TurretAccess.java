package io.corefactory.core.turret;

/**
 * Who may use a turret.
 *
 * <p>A pure decision: the caller supplies the facts and gets a verdict.
 */
public final class TurretAccess {

    public enum Verdict {
        /** Proceed. */
        ALLOW,
        /** Not allowed to use this turret at all. */
        NOT_ALLOWED,
        /** Allowed, but lacking the permission. */
        NO_PERMISSION
    }

    private TurretAccess() {}

    /**
     * @param allowed   whether they are allowed to use this turret
     * @param permitted whether they hold the permission (checked only when {@code allowed} is true)
     */
    public static Verdict decide(boolean allowed, boolean permitted) {
        // Permission is consulted only once the player is allowed. Someone who is neither allowed
        // nor permitted gets NOT_ALLOWED.
        if (!allowed) {
            return Verdict.NOT_ALLOWED;
        }
        return permitted ? Verdict.ALLOW : Verdict.NO_PERMISSION;
    }
}

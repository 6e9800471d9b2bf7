package io.corefactory.core.artillery;

/**
 * The result of checking whether a shot may be fired. {@link #OK} is the only passing
 * verdict; every other value names the reason the shot is refused.
 */
public enum FiringVerdict {
    /**
     * OK must remain the only passing value, because ok() tests identity with it.
     */
    OK,
    CHARGE_TOO_LOW,
    LEVEL_TOO_LOW,
    ELEVATION_TOO_LOW,
    ELEVATION_TOO_HIGH,
    CLUSTER_ELEVATION_TOO_LOW,
    OUT_OF_RANGE,
    TOO_CLOSE,
    BLAST_REACHES_ARTILLERY,
    BLAST_REACHES_PLAYER,
    NUCLEAR_NEAR_PLAYER,
    COOLDOWN_ACTIVE,
    POWER_SHORT;

    public boolean ok() {
        return this == OK;
    }
}

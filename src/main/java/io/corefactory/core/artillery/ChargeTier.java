package io.corefactory.core.artillery;

/**
 * The charges a gun bay chambers. Each tier has its own multipliers in
 * {@link ArtillerySettings.ChargeMultipliers}, and each {@link ArtilleryShell} names the weakest
 * tier that chambers it.
 */
public enum ChargeTier {

    /** The first charge tier. */
    TIER_I,

    /** The second charge tier. */
    TIER_II,

    /** The third charge tier. */
    TIER_III;

    /** The charge's config key, lower-case and hyphenated ({@code tier-1} … {@code tier-3}). */
    public String key() {
        // Built from the ordinal, so reordering the constants changes which config section each
        // tier reads.
        return "tier-" + (ordinal() + 1);
    }
}

package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryMagazine;
import io.corefactory.core.artillery.FiringVerdict;

/** Maps magazine and firing verdicts to their chat messages. */
public final class ArtilleryVerdicts {

    private ArtilleryVerdicts() {}

    /**
     * With no default branch, a new Verdict constant makes this switch fail to compile until it
     * gets a message.
     */
    public static String message(ArtilleryMagazine.Verdict verdict) {
        return switch (verdict) {
            // OK yields an empty string, never null.
            case OK -> "";
            case FULL -> "&cThe magazine is full.";
            case NO_SHELL -> "&cThe magazine has no shell: load a shell and a charge.";
            case NO_CHARGE -> "&cThe magazine has no charge: load a shell and a charge.";
            case EMPTY -> "&cThe magazine is empty: load a shell and a charge.";
        };
    }

    /** The message for a piece in an unloaded chunk, with its coordinates.
     *  A held source is told the chunk loads again soon; otherwise the
     *  player is asked to walk near it. */
    public static String pieceNotLoaded(boolean handheld, int x, int y, int z) {
        // For example, pieceNotLoaded(false, 10, 64, -5) ends "at 10, 64, -5 is in an unloaded
        // chunk; walk near it to load it."
        String where = "&cThe artillery piece at " + x + ", " + y + ", " + z
                + " is in an unloaded chunk; ";
        return where + (handheld
                ? "it loads again in a few seconds, or walk near it."
                : "walk near it to load it.");
    }

    /** The message for a target area that is not loaded. A held source is
     *  asked to try again shortly; otherwise the message names the target
     *  column and asks the player to walk near it. */
    public static String aimNotLoaded(boolean handheld, int x, int z) {
        // The held-source message leaves the coordinates out.
        if (handheld) return "&cThe target area is loading; try again in a few seconds.";
        return "&cThe target area at " + x + ", " + z
                + " is not loaded; walk near it to load it.";
    }

    /**
     * Like the magazine switch, this must name every FiringVerdict constant.
     */
    public static String message(FiringVerdict verdict) {
        return switch (verdict) {
            case OK -> "";
            case CHARGE_TOO_LOW -> "&cThe charge is too weak for this shell. Load a higher tier.";
            case LEVEL_TOO_LOW -> "&cThis piece is too small for this shell. It needs a higher level.";
            case ELEVATION_TOO_LOW -> "&cThe barrel is too low. Raise the elevation.";
            case ELEVATION_TOO_HIGH -> "&cThe barrel is too high. Lower the elevation.";
            case CLUSTER_ELEVATION_TOO_LOW -> "&cThis shell needs a steeper elevation, so its bombs fall from above.";
            case OUT_OF_RANGE -> "&cThat spot is beyond the range of this piece.";
            case TOO_CLOSE -> "&cThat spot is too close for this shell.";
            case BLAST_REACHES_ARTILLERY -> "&cThe blast would reach the piece. Aim further away.";
            case BLAST_REACHES_PLAYER -> "&cThe blast would reach you. Aim further away.";
            case NUCLEAR_NEAR_PLAYER -> "&cA nuclear shell may not land this near a player.";
            case COOLDOWN_ACTIVE -> "&cAntimatter shells are on cooldown for you.";
            case POWER_SHORT -> "&cThe piece does not have its full power.";
        };
    }
}

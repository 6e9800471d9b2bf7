package io.corefactory.core.deposit;

import io.corefactory.core.drill.DrillText;

/**
 * The deposit wording shared by every on-screen place, so each reads the same deposit the same way.
 *
 * <p>The tier is worded as well as coloured.
 */
public final class DepositText {

    private DepositText() {}

    /**
     * Where a deposit is, from a position: its rounded distance and compass word, or {@value
     * Compass#HERE} on top of it.
     */
    public static String place(Deposit deposit, int x, int z) {
        // The result is HERE only on the centre block itself, not anywhere else on the disc.
        String point = Compass.point(deposit.centreX() - x, deposit.centreZ() - z);
        if (point.equals(Compass.HERE)) {
            return Compass.HERE;
        }
        // The rounded distance comes first, then the compass word.
        return DrillText.distance(DepositScan.blocksTo(deposit, x, z)) + " " + point;
    }

    /** A single line naming the nearest deposit of an ore. */
    public static String actionLine(String oreName, Deposit deposit, int x, int z) {
        // The tier comes from the remaining stock, not the initial amount, so a drained deposit
        // that was once rich reads as Poor.
        return "&7Nearest &f" + oreName + "&7: &f" + place(deposit, x, z)
                + "&7, " + RichnessTier.of(deposit.remaining()).coloured()
                + "&7, &f" + DrillText.amount(deposit.remaining()) + " &7left";
    }

    /** One line of a deposit list, with the share left in brackets. */
    public static String listLine(String oreName, Deposit deposit, int x, int z) {
        // The bracketed share is worded by DrillText from the whole deposit.
        return "&8 - &f" + oreName + "&7: &f" + place(deposit, x, z)
                + "&7, " + RichnessTier.of(deposit.remaining()).coloured()
                + "&7, &f" + DrillText.amount(deposit.remaining()) + " &7left"
                + " &8(" + DrillText.share(deposit) + ")";
    }

    /** One surveyed deposit: where its centre lies and its radius. */
    public static String surveyLine(String oreName, Deposit deposit) {
        // Absolute coordinates, unlike place, which is relative to the viewer.
        return "&8 - &f" + oreName + "&7: centre &f" + deposit.centreX() + ", " + deposit.centreZ()
                + "&7, radius &f" + deposit.radius() + " &7blocks";
    }
}

package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.FiringVerdict;

import java.util.List;
import java.util.Locale;

/**
 * Builds the command center's screen lines as markup text.
 */
public final class CommandCenterScreen {

    private static final String HEADER =
            "<gradient:#FFB02E:#FFE070><b>ARTILLERY COMMAND</b></gradient>";

    /**
     * The readout drawn on the screen.
     *
     * @param aimX       aim X block, or <code>NaN</code> when unset
     * @param aimZ       aim Z block, or <code>NaN</code> when unset
     * @param shell      the selected shell, or <code>null</code>
     * @param tier       tier label of the shell
     * @param elevation  selected barrel elevation in degrees
     * @param connected  number of connected artillery pieces
     * @param wattsNeeded power the connected artillery needs
     * @param satisfaction grid satisfaction 0-1, <code>NaN</code> without a grid
     * @param safety     short description of the blocking safety reason
     * @param safe       whether every safety condition passes
     */
    public record Readout(
            double aimX,
            double aimZ,
            String shell,
            String tier,
            double elevation,
            int connected,
            double wattsNeeded,
            double satisfaction,
            String safety,
            boolean safe) {
    }

    private CommandCenterScreen() {
    }

    /** The screen lines for a readout, in display order. */
    public static List<String> lines(Readout readout) {
        // show compares these lists for equality, so any change in wording or order rewrites the
        // screen.
        return List.of(
                HEADER,
                impact(readout.aimX(), readout.aimZ()),
                shell(readout.shell(), readout.tier()),
                String.format(Locale.ROOT, "Elevation <value>%.0f</value> deg", readout.elevation()),
                readout.connected() == 0
                        ? "Artillery <bad>none connected</bad>"
                        : String.format(Locale.ROOT, "Artillery <value>%d</value> connected", readout.connected()),
                "Needs <value>" + power(readout.wattsNeeded()) + "</value>",
                satisfied(readout.satisfaction()),
                readout.safe()
                        ? "Safety <good>OK</good>"
                        : "Safety <bad>" + readout.safety() + "</bad>");
    }

    /** Short screen wording for a verdict. */
    public static String reason(FiringVerdict verdict) {
        // The switch has no default, so every FiringVerdict constant needs a case or the code will
        // not compile.
        return switch (verdict) {
            case CHARGE_TOO_LOW -> "charge too weak";
            case LEVEL_TOO_LOW -> "piece too small";
            case ELEVATION_TOO_LOW -> "elevation too low";
            case ELEVATION_TOO_HIGH -> "elevation too high";
            case CLUSTER_ELEVATION_TOO_LOW -> "needs a steeper elevation";
            case OUT_OF_RANGE -> "out of range";
            case TOO_CLOSE -> "too close";
            case BLAST_REACHES_ARTILLERY -> "blast reaches the piece";
            case BLAST_REACHES_PLAYER -> "blast reaches you";
            case NUCLEAR_NEAR_PLAYER -> "players too near";
            case COOLDOWN_ACTIVE -> "antimatter cooldown";
            case POWER_SHORT -> "piece lacks power";
            case OK -> "OK";
        };
    }

    /** A watt figure scaled to the readable unit. */
    public static String power(double watts) {
        // Each unit starts at its own threshold: 2 500 000 gives "2.50 MW", 1500 gives "1.5 kW"
        // and 999 gives "999 W".
        if (watts >= 1_000_000_000) {
            return String.format(Locale.ROOT, "%.2f GW", watts / 1_000_000_000);
        }
        if (watts >= 1_000_000) {
            return String.format(Locale.ROOT, "%.2f MW", watts / 1_000_000);
        }
        if (watts >= 1000) {
            return String.format(Locale.ROOT, "%.1f kW", watts / 1000);
        }
        return String.format(Locale.ROOT, "%.0f W", watts);
    }

    private static String impact(double aimX, double aimZ) {
        // If either coordinate is NaN, the aim counts as not set.
        if (Double.isNaN(aimX) || Double.isNaN(aimZ)) {
            return "Impact <hint>not set</hint>";
        }
        // Math.round rounds half up, so -3.5 shows as -3 and 3.5 shows as 4.
        return String.format(Locale.ROOT, "Impact <value>X %d   Z %d</value>", Math.round(aimX), Math.round(aimZ));
    }

    private static String shell(String shell, String tier) {
        if (shell == null) {
            return "Shell <hint>none chosen</hint>";
        }
        return "Shell <value>" + shell + "</value> <muted>tier " + tier + "</muted>";
    }

    private static String satisfied(double satisfaction) {
        if (Double.isNaN(satisfaction)) {
            return "Satisfied <bad>no grid</bad>";
        }
        // Values above 1 show above 100%; for example 1.2 shows 120%.
        long percent = Math.round(satisfaction * 100.0);
        // Only 0.9995 and above count as good. 0.9996 shows "100%" as good and 0.95 shows "95%" as
        // a warning.
        String colour = satisfaction >= 0.9995 ? "good" : "warn";
        return "Satisfied <" + colour + ">" + percent + "%</" + colour + ">";
    }
}

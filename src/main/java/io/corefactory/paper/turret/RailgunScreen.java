package io.corefactory.paper.turret;

import io.corefactory.core.railgun.RailgunCycle;
import io.corefactory.paper.artillery.CommandCenterScreen;

import java.util.List;
import java.util.Locale;

/**
 * The railgun screen's five lines: header, power, satisfaction, charge and
 * switch state.
 *
 * <p>Pure and Bukkit-free: it turns a sampled state into formatted lines.
 */
final class RailgunScreen {
    /** The charge bar's length in cells. */
    static final int BAR_CELLS = 10;

    private static final String HEADER =
            "<gradient:#FF2A2A:#FF8A8A><b>RAIL GUN</b></gradient>";

    private RailgunScreen() {}

    /** One sampled state of the mount. */
    record Readout(
            double watts, double demandW, double satisfaction,
            double charge, RailgunCycle.Phase phase, boolean on) {}

    static List<String> lines(Readout readout) {
        return List.of(
                HEADER,
                power(readout.watts(), readout.demandW()),
                satisfied(readout.satisfaction()),
                charge(readout.charge(), readout.on()),
                state(readout.phase(), readout.on()));
    }

    /** Current power against demand. */
    static String power(double watts, double demanded) {
        return "Power <value>" + CommandCenterScreen.power(watts)
                + "</value> <muted>of " + CommandCenterScreen.power(demanded)
                + "</muted>";
    }

    /** Delivery ratio as a percent, or "no grid" when unknown. */
    static String satisfied(double ratio) {
        // Checked first because NaN fails every comparison below.
        if (Double.isNaN(ratio)) return "Satisfied <bad>no grid</bad>";
        long percent = Math.round(Math.max(0.0, Math.min(1.0, ratio)) * 100.0);
        // Rounding shows 100% from 0.995, but "good" starts at 0.9995, so 0.996 reads as a
        // warn-tinted 100%. Ratios above 1 show 100% and good.
        String tag = ratio >= 0.9995 ? "good" : "warn";
        return "Satisfied <" + tag + ">" + percent + "%</" + tag + ">";
    }

    /** Charge as a bar and a percent; a switched-off mount says so instead. */
    static String charge(double charged, boolean on) {
        if (!on) return "Charge <muted>off</muted>";
        // A NaN charge counts as empty, and out-of-range values are clamped to 0 to 1.
        double share = Math.max(0.0, Math.min(1.0, Double.isNaN(charged) ? 0.0 : charged));
        // Always 0 to 10 cells: 0.45 rounds half up to 5 cells and shows 45%.
        int filled = (int) Math.round(share * BAR_CELLS);
        // Locale.ROOT fixes the number format, and %% prints a literal percent sign.
        return String.format(Locale.ROOT,
                "Charge <good>%s</good><muted>%s</muted> <value>%d%%</value>",
                "|".repeat(filled), ".".repeat(BAR_CELLS - filled),
                Math.round(share * 100.0));
    }

    static String state(RailgunCycle.Phase phase, boolean on) {
        // A switched-off mount shows OFF whatever its phase.
        if (!on) return "Switch <bad>OFF</bad>";
        String word = switch (phase) {
            case IDLE -> "idle";
            case CHARGING -> "charging";
            case RELOADING -> "reloading";
        };
        return "Switch <good>ON</good> <muted>" + word + "</muted>";
    }
}

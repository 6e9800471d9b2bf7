package io.corefactory.paper.machine;

import io.corefactory.core.deposit.DrillYield;
import io.corefactory.core.drill.DrillTable;

import java.util.List;
import java.util.logging.Logger;

/**
 * Reads the drill-rates yield curve from the config, warning and
 * falling back to the defaults whenever the configured curve is
 * not usable.
 */
public final class DrillRates {

    static final List<Double> DEFAULTS = List.of(1.0, 1.5, 2.5, 4.0, 6.0);

    private DrillRates() {
    }

    /**
     * The configured yield curve for five drill levels, or the
     * default curve when the configured one is missing, sized
     * wrong, or rejected by DrillYield - the call warns about
     * whatever it found.
     */
    public static DrillYield read(List<Double> configured, Logger log) {
        // The list must hold exactly one rate per level up to DrillTable.MAX_LEVEL. A missing list
        // is treated the same way.
        if (configured == null || configured.size() != DrillTable.MAX_LEVEL) {
            warn(log, "drill-rates needs one rate for each of the 5 drill levels; the defaults are used.");
            return defaults();
        }
        double[] rates = new double[configured.size()];
        for (int i = 0; i < rates.length; i++) {
            Double rate = configured.get(i);
            // A null entry goes in as NaN, which leaves its acceptance to DrillYield rather than
            // failing here on unboxing.
            rates[i] = rate == null ? Double.NaN : rate;
        }
        try {
            return new DrillYield(rates);
        } catch (IllegalArgumentException e) {
            // DrillYield's own message says which rate was wrong.
            warn(log, "drill-rates " + e.getMessage() + "; the defaults are used.");
            return defaults();
        }
    }

    static DrillYield defaults() {
        return new DrillYield(DEFAULTS.stream().mapToDouble(Double::doubleValue).toArray());
    }

    private static void warn(Logger log, String message) {
        // A null logger silences the warnings, but the fallback still applies.
        if (log != null) {
            log.warning("config.yml: " + message);
        }
    }
}

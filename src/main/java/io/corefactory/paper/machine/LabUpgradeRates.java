package io.corefactory.paper.machine;

import io.corefactory.core.upgrade.LabLevels;

import java.util.List;
import java.util.logging.Logger;

/** Reads the lab's five speed factors from config.yml, tolerating missing, short, or unusable values. */
public final class LabUpgradeRates {

    /** The default factors for the five levels. */
    static final List<Double> DEFAULTS = List.of(1.0, 1.5, 2.0, 2.75, 3.5);

    private LabUpgradeRates() {}

    /**
     * The factors the file asks for, or the defaults when the list is missing, has the wrong
     * length, or is rejected by {@link LabLevels}. A null entry is passed on as NaN.
     */
    public static LabLevels read(List<Double> configured, Logger log) {
        // The list length must equal LabLevels.MAX_LEVEL. Any other length gives the defaults.
        if (configured == null || configured.size() != LabLevels.MAX_LEVEL) {
            warn(log, "machine-upgrades.speed needs one factor for each of the 5 machine levels; "
                    + "the defaults are used.");
            return LabLevels.defaults();
        }
        double[] factors = new double[configured.size()];
        for (int level = 0; level < factors.length; level++) {
            Double factor = configured.get(level);
            // A null entry becomes NaN, leaving LabLevels to accept or reject it.
            factors[level] = factor == null ? Double.NaN : factor;
        }
        try {
            // A rejected list gives the defaults as a whole, never a partial mix with the
            // configured values.
            return new LabLevels(factors);
        } catch (IllegalArgumentException invalid) {
            warn(log, "machine-upgrades.speed " + invalid.getMessage() + "; the defaults are used.");
            return LabLevels.defaults();
        }
    }

    private static void warn(Logger log, String message) {
        // With a null logger, the warnings are skipped and the defaults still apply.
        if (log != null) {
            log.warning("config.yml: " + message);
        }
    }
}

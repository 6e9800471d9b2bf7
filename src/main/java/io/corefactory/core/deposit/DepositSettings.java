package io.corefactory.core.deposit;

import io.corefactory.core.config.ConfigValues;

import java.util.Map;
import java.util.logging.Logger;

/**
 * The deposit-field tunables read from the {@code deposits:} section of {@code config.yml}: how
 * often a cell carries a deposit, how large it is when it does, and what it holds.
 */
public record DepositSettings(
        int cellSize,
        double density,
        double oilShare,
        int minRadius,
        int maxRadius,
        long minAmount,
        long maxAmount,
        double oreBlockDensity) {

    /** The largest disc a deposit may have, in blocks of radius. */
    public static final int MAX_RADIUS = 256;

    /** The widest cell accepted. */
    public static final int MAX_CELL_SIZE = 4096;

    public static final String SECTION = "deposits";

    public DepositSettings {
        // Both bounds are inclusive.
        requireRange("density", density, 0.0, 1.0);
        requireRange("oilShare", oilShare, 0.0, 1.0);
        requireRange("oreBlockDensity", oreBlockDensity, 0.0, 1.0);
        if (minRadius < 1 || minRadius > maxRadius || maxRadius > MAX_RADIUS) {
            throw new IllegalArgumentException("The radius range must be 1 to " + MAX_RADIUS
                    + " with minRadius <= maxRadius, not " + minRadius + " to " + maxRadius);
        }
        // The layout keeps a deposit's centre at least one radius inside its cell, so a cell must be
        // at least two of the largest radii wide.
        if (cellSize < 2 * maxRadius || cellSize > MAX_CELL_SIZE) {
            throw new IllegalArgumentException("The cell size must be " + (2 * maxRadius) + " to "
                    + MAX_CELL_SIZE + " for this radius, not " + cellSize);
        }
        // The layout takes the logarithm of both ends, so zero cannot be allowed: its logarithm is
        // negative infinity.
        if (minAmount < 1 || maxAmount < minAmount) {
            throw new IllegalArgumentException("The amount range must start at 1 or more and not end"
                    + " below its start: " + minAmount + " to " + maxAmount);
        }
    }

    /** The built-in settings. */
    public static DepositSettings defaults() {
        // Arguments follow the record's component order: cell size, density, oil share, radius
        // range, amount range, ore-block density.
        return new DepositSettings(160, 0.6, 0.25, 24, 48, 500_000, 25_000_000, 0.3);
    }

    /** The settings in the loaded config; if they are invalid, all defaults are used instead. */
    public static DepositSettings from(Map<String, Object> config, Logger log) {
        Map<String, Object> section = ConfigValues.section(config, SECTION);
        DepositSettings defaults = defaults();
        // Any value the constructor rejects discards every configured value in the section, not
        // only the bad one.
        try {
            return new DepositSettings(
                    ConfigValues.integer(section, "cell-size", defaults.cellSize()),
                    ConfigValues.number(section, "density", defaults.density()),
                    ConfigValues.number(section, "oil-share", defaults.oilShare()),
                    ConfigValues.integer(section, "min-radius", defaults.minRadius()),
                    ConfigValues.integer(section, "max-radius", defaults.maxRadius()),
                    ConfigValues.longValue(section, "min-amount", defaults.minAmount()),
                    ConfigValues.longValue(section, "max-amount", defaults.maxAmount()),
                    ConfigValues.number(section, "ore-block-density", defaults.oreBlockDensity()));
        } catch (IllegalArgumentException e) {
            // The message names the rule that failed.
            log.warning("config.yml: 'deposits' is invalid (" + e.getMessage() + "); the defaults are used.");
            return defaults;
        }
    }

    private static void requireRange(String name, double value, double min, double max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " must be from " + min + " to " + max + ", not " + value);
        }
    }
}

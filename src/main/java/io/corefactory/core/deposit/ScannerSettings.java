package io.corefactory.core.deposit;

import io.corefactory.core.config.ConfigValues;

import java.util.Map;
import java.util.logging.Logger;

/**
 * The deposit scanner settings as read from {@code config.yml}.
 *
 * <pre>
 * deposits:
 *   scanner-radius: 96       # block distance at which a scanner reveals a deposit
 *   scan-cooldown-ticks: 60  # ticks between two scans
 *   outline-seconds: 20      # how long the glowing outline lasts around a revealed deposit
 * </pre>
 *
 * <p>{@code scan-cooldown-ticks} may be 0; the radius and the outline time must be positive. Any key
 * left out falls back to {@link #defaults()}.
 */
public record ScannerSettings(int scannerRadius, int scanCooldownTicks, int outlineSeconds) {

    /** The widest scanner radius allowed. */
    public static final int MAX_RADIUS = 512;

    /** The longest cooldown allowed: one minute. */
    public static final int MAX_COOLDOWN_TICKS = 1200;

    /** The longest outline allowed: two minutes. */
    public static final int MAX_OUTLINE_SECONDS = 120;

    /**
     * Any value out of range throws here, and from() relies on that exception to fall back to the
     * defaults. A cooldown of 0 is allowed; the radius and outline time start at 1.
     */
    public ScannerSettings {
        if (scannerRadius < 1 || scannerRadius > MAX_RADIUS) {
            throw new IllegalArgumentException(
                    "The scanner radius must be 1 to " + MAX_RADIUS + ", not " + scannerRadius);
        }
        if (scanCooldownTicks < 0 || scanCooldownTicks > MAX_COOLDOWN_TICKS) {
            throw new IllegalArgumentException(
                    "The scan cooldown must be 0 to " + MAX_COOLDOWN_TICKS + " ticks, not " + scanCooldownTicks);
        }
        if (outlineSeconds < 1 || outlineSeconds > MAX_OUTLINE_SECONDS) {
            throw new IllegalArgumentException(
                    "The outline time must be 1 to " + MAX_OUTLINE_SECONDS + " seconds, not " + outlineSeconds);
        }
    }

    /** The shipped defaults: radius 96, cooldown 60 ticks, outline 20 seconds. */
    public static ScannerSettings defaults() {
        // These numbers must pass the range checks above, or defaults() itself would throw.
        return new ScannerSettings(96, 60, 20);
    }

    /** Reads the {@code deposits} block, falling back to the defaults when a value is invalid. */
    public static ScannerSettings from(Map<String, Object> config, Logger log) {
        Map<String, Object> section = ConfigValues.section(config, "deposits");
        ScannerSettings defaults = defaults();
        // The three keys stand or fall together. One out-of-range key discards the other two, even
        // valid ones, and all three fall back to the defaults.
        try {
            return new ScannerSettings(
                    ConfigValues.integer(section, "scanner-radius", defaults.scannerRadius()),
                    ConfigValues.integer(section, "scan-cooldown-ticks", defaults.scanCooldownTicks()),
                    ConfigValues.integer(section, "outline-seconds", defaults.outlineSeconds()));
        } catch (IllegalArgumentException e) {
            log.warning("config.yml: the scanner keys of 'deposits' are invalid ("
                    + e.getMessage() + "); the defaults are used.");
            // This returns the instance built at the top, so no second construction can fail here.
            return defaults;
        }
    }
}

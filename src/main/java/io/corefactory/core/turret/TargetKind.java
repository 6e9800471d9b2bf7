package io.corefactory.core.turret;

import java.util.Locale;
import java.util.Optional;

/**
 * What a turret is permitted to engage at all.
 *
 * <p>Pure logic — no Bukkit types.
 */
public enum TargetKind {
    MONSTER("monsters"),
    PHANTOM("phantoms"),
    SLIME("slimes"),
    GHAST("ghasts"),
    /** A kind the config does not name — never engaged. */
    OTHER("");

    private final String configName;

    TargetKind(String configName) {
        this.configName = configName;
    }

    /** The config key of this kind. */
    public String configName() {
        return configName;
    }

    /** The kind whose config key is {@code name}, or empty for an unknown key or {@link #OTHER}. */
    public static Optional<TargetKind> ofConfigName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // Trimming and root-locale lowercasing make the lookup ignore spacing and case on any host
        // locale.
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        for (TargetKind kind : values()) {
            // OTHER is skipped, so no config name can ever select it.
            if (kind != OTHER && kind.configName.equals(wanted)) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }
}

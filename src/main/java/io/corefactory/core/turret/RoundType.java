package io.corefactory.core.turret;

import java.util.Locale;
import java.util.Optional;

/**
 * The rounds a cannon can load.
 *
 * <p>This enum only names the four rounds and maps each to its item id and config key.
 *
 * <p>Kept pure (no Bukkit types).
 */
public enum RoundType {
    REGULAR("round_regular", "regular"),
    ARMOR_PIERCING("round_armor_piercing", "armor-piercing"),
    INCENDIARY("round_incendiary", "incendiary"),
    DEPLETED_URANIUM("round_depleted_uranium", "depleted-uranium");

    private final String itemId;
    private final String configKey;

    RoundType(String itemId, String configKey) {
        this.itemId = itemId;
        this.configKey = configKey;
    }

    /** The custom-item id this round corresponds to (e.g. {@code "round_incendiary"}). */
    public String itemId() {
        return itemId;
    }

    /** The kebab-case config key of this round (e.g. {@code "depleted-uranium"}). */
    public String configKey() {
        return configKey;
    }

    /** The round whose item id is {@code itemId}, or empty for an unknown id or a null value. */
    public static Optional<RoundType> ofItem(String itemId) {
        if (itemId == null) {
            return Optional.empty();
        }
        for (RoundType type : values()) {
            // Item ids must match exactly, with case and spacing as given. Only config keys are
            // normalised.
            if (type.itemId.equals(itemId)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /** The round read from a config key, tolerant of case and whitespace; empty when unknown. */
    public static Optional<RoundType> ofConfigKey(String key) {
        if (key == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so a key reads the same
        // on every host. Unlike ofItem, surrounding spaces and any letter case are accepted.
        String wanted = key.trim().toLowerCase(Locale.ROOT);
        for (RoundType type : values()) {
            if (type.configKey.equals(wanted)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}

package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryLevel;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.NamespacedKey;

/**
 * Id scheme for artillery pieces, shells, charges and the command center.
 */
public final class ArtilleryIds {
    /** Prefix of the {@code artillery_N} piece ids. */
    public static final String ITEM_PREFIX = "artillery_";

    /** Device type of placed pieces. */
    public static final String DEVICE_TYPE = "artillery";

    /** Item id of the command center. */
    public static final String COMMAND_CENTER = "command_center";

    /**
     * For example, constant CLUSTER gives "cluster_shell".
     */
    static final String SHELL_SUFFIX = "_shell";
    static final String CHARGE_PREFIX = "tier";
    static final String CHARGE_SUFFIX = "_explosive_charge";

    /** Type string of the command center. */
    public static final String COMMAND_CENTER_TYPE = "command-center";

    /** PDC marker key for artillery. */
    static final NamespacedKey MARK = new NamespacedKey("corefactory", "artillery");

    private ArtilleryIds() {
    }

    public static String itemOf(ArtilleryLevel level) {
        // For example, level number 3 gives "artillery_3".
        return ITEM_PREFIX + level.number();
    }

    public static String shellItemOf(ArtilleryShell shell) {
        return shell.name().toLowerCase(Locale.ROOT) + SHELL_SUFFIX;
    }

    public static String chargeItemOf(ChargeTier tier) {
        // Uses declaration order: the first constant gives "tier1_explosive_charge". Reordering
        // ChargeTier changes the ids.
        return CHARGE_PREFIX + (tier.ordinal() + 1) + CHARGE_SUFFIX;
    }

    /** @return the level when the item id is an artillery piece, empty otherwise. */
    public static Optional<ArtilleryLevel> levelOfItem(String componentId) {
        // Null and ids without the prefix give empty.
        if (componentId == null || !componentId.startsWith(ITEM_PREFIX)) {
            return Optional.empty();
        }
        String number = componentId.substring(ITEM_PREFIX.length());
        for (ArtilleryLevel level : ArtilleryLevel.values()) {
            // The rest must equal the number text exactly, so "artillery_07" and
            // "artillery_7_body" give empty.
            if (String.valueOf(level.number()).equals(number)) {
                return Optional.of(level);
            }
        }
        return Optional.empty();
    }

    public static boolean isItem(String componentId) {
        return levelOfItem(componentId).isPresent();
    }

    public static boolean isCommandCenter(String componentId) {
        return COMMAND_CENTER.equals(componentId);
    }
}

package io.corefactory.core.drill;

import io.corefactory.core.process.ItemRef;

import java.util.Map;
import java.util.Set;

/**
 * Pure drill rules: the efficiency a cycle runs at, the status shown, what an ore mines into and
 * which base blocks count as hard.
 *
 * <p>Pure logic, no Bukkit.
 */
public final class DrillRules {

    /** The deposit a petroleum drill pumps. */
    public static final String DEPOSIT = "crude_petroleum_deposit";

    /** The coal ore id. */
    public static final String COAL = "coal_ore";

    /** The item coal ore yields: charcoal. */
    public static final ItemRef CHARCOAL = ItemRef.material("CHARCOAL");

    /** The diamond ore id. */
    public static final String DIAMOND = "diamond_ore";

    /** What a vanilla ore mines into. */
    private static final Map<String, ItemRef> VANILLA_PRODUCTS = Map.of(
            COAL, CHARCOAL,
            DIAMOND, ItemRef.material("DIAMOND"));

    /** The base block materials that count as hard. */
    private static final Set<String> HARD_BASE = Set.of(
            "STONE", "GRANITE", "DIORITE", "ANDESITE", "TUFF", "DEEPSLATE");

    private DrillRules() {
    }

    /**
     * The efficiency a drill's cycle runs at: the grid satisfaction held to [0, 1], with NaN as 0.
     */
    public static double efficiency(double satisfaction) {
        // This check comes first because Math.max(0.0, NaN) is NaN, so the clamp alone would let
        // NaN through.
        if (Double.isNaN(satisfaction)) {
            return 0.0;
        }
        // Infinities clamp to 1 and 0.
        return Math.min(1.0, Math.max(0.0, satisfaction));
    }

    /**
     * The status a drill shows: no power first, then full when there is no room left, then no target
     * when no deposit is in range, otherwise running or exhausted.
     *
     * @param powered whether the grid powers the drill
     */
    public static DrillStatus status(boolean powered, boolean roomLeft, boolean targetInRange,
            boolean working) {
        // The order sets priority: an unpowered drill shows NO_POWER even when it is also full or
        // has no target.
        if (!powered) {
            return DrillStatus.NO_POWER;
        }
        if (!roomLeft) {
            return DrillStatus.FULL;
        }
        if (!targetInRange) {
            return DrillStatus.NO_TARGET;
        }
        // With a target in range but nothing worked, the status is EXHAUSTED.
        return working ? DrillStatus.RUNNING : DrillStatus.EXHAUSTED;
    }

    /**
     * What an ore mines into: a vanilla ore its own product (coal yields charcoal), any other ore the
     * item {@code drop}.
     *
     * @param drop the ore's item id
     */
    public static ItemRef mined(String oreId, String drop) {
        ItemRef vanilla = VANILLA_PRODUCTS.get(oreId);
        // A vanilla product wins over drop; drop is used only for ores outside the table.
        return vanilla != null ? vanilla : ItemRef.item(drop);
    }

    /**
     * Whether a material is one of the hard base blocks.
     *
     * @param material the base block's material name, or null
     */
    public static boolean hardBase(String material) {
        // Set.of sets throw on contains(null), hence the null check. The match is case-sensitive.
        return material != null && HARD_BASE.contains(material);
    }
}

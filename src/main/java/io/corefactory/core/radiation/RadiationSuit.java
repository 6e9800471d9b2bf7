package io.corefactory.core.radiation;

import io.corefactory.core.item.ItemFactory;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The radiation suit's shielding, read off the four pieces worn.
 *
 * <p>Each piece is checked by its component id - {@code radioactive_helmet}, {@code radioactive_chestplate},
 * {@code radioactive_leggings}, {@code radioactive_boots}. Shielding is quarter by quarter: a quarter of the gear
 * leaves three quarters of the exposure, the full suit is immunity to fallout. Each piece also earns a fixed cut in
 * blast damage.</p>
 */
public final class RadiationSuit {

    /** The four radioactive-* pieces in body order - helmet, chestplate, leggings, boots - naming their component ids. */
    public static final List<String> PIECES = List.of(
            "radioactive_helmet", "radioactive_chestplate", "radioactive_leggings", "radioactive_boots");

    /** The blast-damage cut each worn suit piece earns. */
    public static final double BLAST_REDUCTION_PER_PIECE = 0.04;

    private final ItemFactory items;

    /**
     * @param items the item layer that reads the component id off each worn piece
     */
    public RadiationSuit(ItemFactory items) {
        this.items = items;
    }

    /** How many suit pieces the player is wearing. */
    public int wornPieces(Player player) {
        int count = 0;
        for (ItemStack piece : player.getInventory().getArmorContents()) {
            // Empty slots are skipped. Any suit id counts in any armour slot, because only
            // membership in PIECES is checked.
            if (piece != null && items.componentId(piece).filter(PIECES::contains).isPresent()) count++;
        }
        return count;
    }

    /** The share of the fallout's gamma that reaches the player: 1 unshielded down to 0 in full suit. */
    public double exposure(Player player) {
        // Three pieces worn leaves 1 - 3/4 = 0.25 of the gamma, and all four leave 0.
        return (1.0 - wornPieces(player) / (double) PIECES.size());
    }

    /** The cut in blast damage the player's suit grants them: 0 to 0.16. */
    public double blastReduction(Player player) {
        // The reduction runs from 0 with no pieces up to 4 x 0.04 = 0.16 with the full suit.
        return (wornPieces(player) * BLAST_REDUCTION_PER_PIECE);
    }
}

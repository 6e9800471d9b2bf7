package io.corefactory.paper.gui;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

/**
 * Click sounds for the menu screens.
 *
 * <p>A soft {@code UI_BUTTON_CLICK} for moving around, a book page for paging, and
 * {@code ENTITY_ITEM_PICKUP} for actually taking something.
 */
final class GuiSounds {
    /**
     * Every menu sound plays at half volume. Only the pitch varies.
     */
    private static final float VOLUME = 0.5f;

    private GuiSounds() {
    }

    static void click(Player player) {
        play(player, Sound.UI_BUTTON_CLICK, 1.0f);
    }

    static void page(Player player) {
        play(player, Sound.ITEM_BOOK_PAGE_TURN, 1.0f);
    }

    static void back(Player player) {
        // The lower pitch sets going back apart from an ordinary click.
        play(player, Sound.UI_BUTTON_CLICK, 0.8f);
    }

    /** An item was handed to the player. */
    static void take(Player player) {
        play(player, Sound.ENTITY_ITEM_PICKUP, 1.0f);
    }

    private static void play(Player player, Sound sound, float pitch) {
        // Played to this player only, in the UI category, so the player's UI volume setting
        // applies.
        player.playSound(player.getLocation(), sound, SoundCategory.UI, VOLUME, pitch);
    }
}

/*
 * Parses a colour-coded string with Text.parse and shows the result on the player's action bar.
 */
package io.corefactory.paper.scanner;

import io.corefactory.core.text.Text;

import org.bukkit.entity.Player;

final class ActionBars {
    private ActionBars() {
    }

    static void send(Player player, String text) {
        player.sendActionBar(Text.parse(text));
    }
}

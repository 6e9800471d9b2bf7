package io.corefactory.paper.artillery;

import org.bukkit.entity.Player;

/** Starts aiming a command center: what the dialog's "Set Target" button calls, without knowing the map wall. */
public interface TargetingMode {

    /** Opens a targeting session for the player on the center. */
    void begin(Player player, CommandCenter center);
}

package io.corefactory.api;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Client-only visual effects: per-player time and weather, and blocks that exist only for one
 * client.
 */
public interface ClientEffects {

    /** Shows the player a client-side time of day. */
    void setClientTime(Player player, long worldTime);

    /** Restores the player to the world's normal, server-driven time. */
    void resetClientTime(Player player);

    /** Shows the player a client-side weather (rain / thunder). */
    void setClientWeather(Player player, boolean raining, boolean thundering);

    /**
     * Shows {@code changes} to the player as fake blocks; the real world is untouched.
     */
    void showBlocks(Player player, World world, BlockChangeSet changes);

    /**
     * Restores the real blocks at the positions of {@code changes} for the player.
     */
    void restoreBlocks(Player player, World world, BlockChangeSet changes);
}

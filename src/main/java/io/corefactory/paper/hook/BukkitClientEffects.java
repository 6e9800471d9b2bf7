package io.corefactory.paper.hook;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.ClientEffects;

import org.bukkit.Location;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Per-player client effects for the Paper platform, using only Bukkit API calls.
 */
public final class BukkitClientEffects implements ClientEffects {

    /** The length of a Minecraft day in ticks. */
    private static final long DAY_LENGTH = 24_000;

    /**
     * floorMod keeps the result within 0 to 23999 even for negative input: -1000 becomes 23000 and
     * 30000 becomes 6000.
     */
    @Override
    public void setClientTime(Player player, long timeOfDay) {
        // A non-relative player time stays fixed regardless of the world clock; the modulo keeps it within one day.
        player.setPlayerTime(Math.floorMod(timeOfDay, DAY_LENGTH), false);
    }

    @Override
    public void resetClientTime(Player player) {
        // Back to the world clock.
        player.resetPlayerTime();
    }

    @Override
    public void setClientWeather(Player player, boolean raining, boolean thundering) {
        // Per-player weather is only clear or downfall, so thundering is not shown.
        player.setPlayerWeather(raining ? WeatherType.DOWNFALL : WeatherType.CLEAR);
    }

    /**
     * Only the client sees these blocks; restoreBlocks sends the world's own blocks back for the
     * same cells.
     */
    @Override
    public void showBlocks(Player player, World world, BlockChangeSet changes) {
        for (int i = 0; i < changes.size(); i++) {
            Location at = new Location(world, changes.x(i), changes.y(i), changes.z(i));
            // Client-side only; the world itself is not changed.
            player.sendBlockChange(at, changes.data(i));
        }
    }

    @Override
    public void restoreBlocks(Player player, World world, BlockChangeSet changes) {
        // The block is read from the world when this runs, so a cell that changed in the meantime
        // shows its current state.
        for (int i = 0; i < changes.size(); i++) {
            Location at = new Location(world, changes.x(i), changes.y(i), changes.z(i));
            // The block as the world actually holds it.
            player.sendBlockChange(at, world.getBlockData(at));
        }
    }
}

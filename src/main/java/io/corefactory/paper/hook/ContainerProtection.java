package io.corefactory.paper.hook;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Decides whether a container may be used by a device, by asking the installed GriefPrevention claims and WorldGuard regions.
 *
 * <p>With neither installed every container is permitted. A protection plugin that is installed but could not be linked closes every container to devices, so a claim that cannot be asked is never treated as one that does not exist.
 */
public final class ContainerProtection {

    /** GriefPrevention's land claims when it is installed and answers as expected, otherwise null. */
    private final GriefPreventionGuard claims;

    /** WorldGuard's regions when it is installed and could be linked, otherwise null. */
    private final WorldGuardGuard regions;

    /** Whether a container protection was installed but could not be spoken to. */
    private final boolean unavailable;

    private ContainerProtection(GriefPreventionGuard claims, WorldGuardGuard regions, boolean unavailable) {
        this.claims = claims;
        this.regions = regions;
        this.unavailable = unavailable;
    }

    /** Find the protections that are installed, among the configured ones. */
    public static ContainerProtection of(Plugin plugin, FileConfiguration config, Logger log) {
        PluginManager manager = plugin.getServer().getPluginManager();

        boolean unavailable = false;
        WorldGuardGuard regions = null;
        // The integration is on by default and is only tried when WorldGuard is present. A missing
        // WorldGuard class surfaces as a LinkageError from the constructor.
        if (config.getBoolean("integrations.worldguard", true) && manager.getPlugin("WorldGuard") != null) {
            try {
                regions = new WorldGuardGuard();
            } catch (LinkageError | RuntimeException e) {
                unavailable = true;
                log.log(Level.WARNING,
                        "WorldGuard found but could not be linked; containers in its regions are closed to devices.", e);
            }
        }
        GriefPreventionGuard claims = null;
        if (config.getBoolean("integrations.griefprevention", true)) {
            Plugin griefPrevention = manager.getPlugin("GriefPrevention");
            if (griefPrevention != null) {
                claims = GriefPreventionGuard.create(griefPrevention, log).orElse(null);
                // Installed but unrecognised counts as unavailable. A plugin that is absent or
                // switched off in config is simply not consulted.
                unavailable |= claims == null;
            }
        }
        return new ContainerProtection(claims, regions, unavailable);
    }

    /** Whether no protection is present at all, so every container is permitted. */
    public boolean isEmpty() {
        return !unavailable && claims == null && regions == null;
    }

    /** Whether {@code owner}'s devices may put things into, or take things from, this container. */
    public boolean permits(Block block, UUID owner) {
        return permits(block.getLocation(), owner);
    }

    /** Whether {@code owner}'s devices may put things into, or take things from, a container at this place. */
    public boolean permits(Location location, UUID owner) {
        // A protection that should have answered and could not is treated as refusing everyone.
        if (unavailable) return false;
        // unavailable was checked just above, so reaching this check means neither protection is
        // present.
        if (isEmpty()) return true;
        // A place without a world cannot be looked up, so it is refused rather than allowed.
        if (location == null || location.getWorld() == null) return false;

        // Claims that trust by name need the owner's recorded name.
        String name = owner == null ? null : nameOf(owner);

        try {
            if (claims != null && !claims.permitsContainer(location, owner, name)) return false;
            // Both protections have to agree, and claims are asked first. Without WorldGuard, the
            // claims answer stands alone.
            return regions == null || regions.permitsContainer(location, owner);
        } catch (RuntimeException | LinkageError e) {
            // A device must not touch a container it cannot be sure of having.
            return false;
        }
    }

    /**
     * The last known name of a player, or null if the server has none recorded.
     */
    private static String nameOf(UUID player) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(player);
        return offline.getName();
    }
}

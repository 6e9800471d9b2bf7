package io.corefactory.paper.turret;

import io.corefactory.paper.hook.GriefPreventionGuard;
import io.corefactory.paper.hook.WorldGuardGuard;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Where turret fire is held back, by asking the installed GriefPrevention claims and WorldGuard regions.
 *
 * <p>A place is <em>protected</em> from turrets where it is protected from the plug-in's blasts: claimed land, or a region
 * denying TNT. The question names no turret and no owner, so a turret spares everything standing there, whoever owns the
 * claim, and lays no laser light there. Trust in a claim or region only makes a player a friend of the turret
 * ({@link #trusts}). As for blasts, a protection plugin that could not be linked is left out. Answers hold for one tick.
 */
public final class TurretProtection {

    /** GriefPrevention's land claims when it is installed and answers as expected, otherwise null. */
    private final GriefPreventionGuard claims;

    /** WorldGuard's regions when it is installed and could be linked, otherwise null. */
    private final WorldGuardGuard regions;

    private TurretProtection(GriefPreventionGuard claims, WorldGuardGuard regions) {
        this.claims = claims;
        this.regions = regions;
    }

    /** Find the protections that are installed, among the configured ones. */
    public static TurretProtection of(Plugin plugin, FileConfiguration config, Logger log) {
        PluginManager manager = plugin.getServer().getPluginManager();
        WorldGuardGuard regions = null;
        if (config.getBoolean("integrations.worldguard", true) && manager.getPlugin("WorldGuard") != null) {
            try {
                regions = new WorldGuardGuard();
            } catch (LinkageError | RuntimeException e) {
                log.log(Level.WARNING, "WorldGuard found but could not be linked; turrets will ignore regions.", e);
            }
        }
        GriefPreventionGuard claims = null;
        if (config.getBoolean("integrations.griefprevention", true)) {
            Plugin griefPrevention = manager.getPlugin("GriefPrevention");
            if (griefPrevention != null) {
                claims = GriefPreventionGuard.create(griefPrevention, log).orElse(null);
            }
        }
        return new TurretProtection(claims, regions);
    }

    /** Forgets the answers of the last tick, since claims and regions can change. */
    public void beginTick() {
        if (claims != null) claims.beginTick();
        if (regions != null) regions.beginTick();
    }

    /** Whether turrets hold fire at, and place no light in, this place. */
    public boolean protects(Location at) {
        if (at == null || at.getWorld() == null) return false;
        Block block = at.getBlock();
        return claims != null && claims.protects(block) || regions != null && regions.protects(block);
    }

    /** Whether a player has access trust in the claim, or is a member of a region, at the turret's block. */
    public boolean trusts(Location turretBlock, UUID player, String playerName) {
        return claims != null && claims.trusts(turretBlock, player, playerName)
                || regions != null && regions.isMember(turretBlock, player);
    }
}

package com.sk89q.worldguard.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for WorldGuard's Bukkit plug-in: a test registers it so "WorldGuard" is installed. */
public class WorldGuardPlugin extends JavaPlugin {
    public WorldGuardPlugin() {
    }
}

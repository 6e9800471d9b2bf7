package com.sk89q.worldedit.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for WorldEdit's Bukkit plug-in: registered by the host so "WorldEdit" is installed. */
public class WorldEditPlugin extends JavaPlugin {
    public WorldEditPlugin() {
    }
}

package me.ryanhamshire.GriefPrevention;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for GriefPrevention's plug-in class: a test registers it so "GriefPrevention" is installed. */
public class GriefPrevention extends JavaPlugin {
    public DataStore dataStore = new DataStore();

    public GriefPrevention() {
    }
}

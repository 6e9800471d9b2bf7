package org.bukkit;

/** Stand-in for Bukkit's {@code GameMode}. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}

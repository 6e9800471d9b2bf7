package org.bukkit;

/** Stand-in for Bukkit's {@code SoundCategory}. */
public enum SoundCategory {
    AMBIENT, BLOCKS, PLAYERS, UI
}

package org.bukkit;

/** Stand-in for Bukkit's {@code Statistic}: the player statistics the plug-in reads. */
public enum Statistic {
    DEATHS
}

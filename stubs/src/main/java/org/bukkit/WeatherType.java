package org.bukkit;

/** Stand-in for Bukkit's {@code WeatherType}: the weather a player is shown. */
public enum WeatherType {
    DOWNFALL, CLEAR
}

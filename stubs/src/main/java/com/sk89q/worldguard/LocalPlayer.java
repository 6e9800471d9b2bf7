package com.sk89q.worldguard;

/** Stand-in for WorldGuard's {@code LocalPlayer}: the player a region query acts for. */
public class LocalPlayer {
}

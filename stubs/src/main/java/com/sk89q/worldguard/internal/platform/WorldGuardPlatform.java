package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/** Stand-in for WorldGuard's {@code WorldGuardPlatform}: holds the region container. */
public class WorldGuardPlatform {
    private final RegionContainer regionContainer = new RegionContainer();

    public RegionContainer getRegionContainer() {
        return regionContainer;
    }
}

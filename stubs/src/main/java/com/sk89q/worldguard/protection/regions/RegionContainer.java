package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for WorldGuard's {@code RegionContainer}: a region manager per world. */
public class RegionContainer {
    private final Map<World, RegionManager> managers = new HashMap<>();

    /**
     * Always makes a manager here; WorldGuard can return null instead.
     */
    public RegionManager get(World world) {
        return managers.computeIfAbsent(world, w -> new RegionManager());
    }

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }
}

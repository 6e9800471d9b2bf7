package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.StateFlag;

/** Stand-in for WorldGuard's {@code RegionQuery}: looks up regions and flags at a location. */
public class RegionQuery {
    private final RegionContainer container;

    public RegionQuery(RegionContainer container) {
        this.container = container;
    }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        // This throws when the world has no region manager, while WorldGuard returns a fallback
        // set.
        return container.get(location.getExtent()).getApplicableRegions(location.toBlockPoint());
    }

    public StateFlag.State queryState(Location location, LocalPlayer subject, StateFlag... flags) {
        return getApplicableRegions(location).queryState(subject, flags);
    }
}

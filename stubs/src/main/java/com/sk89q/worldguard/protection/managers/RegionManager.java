package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Stand-in for WorldGuard's {@code RegionManager}: one world's regions, by id (ids ignore case). */
public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId().toLowerCase(Locale.ROOT), region);
    }

    public ProtectedRegion getRegion(String id) {
        return regions.get(id.toLowerCase(Locale.ROOT));
    }

    /** The regions containing the point. */
    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> found = new ArrayList<>();
        for (ProtectedRegion region : regions.values()) {
            if (region.contains(position)) found.add(region);
        }
        return new ApplicableRegionSet(found, getRegion(ProtectedRegion.GLOBAL_REGION));
    }

    /** The regions overlapping the given one. */
    public ApplicableRegionSet getApplicableRegions(ProtectedRegion checkRegion) {
        List<ProtectedRegion> found = new ArrayList<>();
        for (ProtectedRegion region : regions.values()) {
            if (region.standInIntersects(checkRegion)) found.add(region);
        }
        return new ApplicableRegionSet(found, getRegion(ProtectedRegion.GLOBAL_REGION));
    }
}

package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/** Stand-in for GriefPrevention's {@code DataStore}: the claims, kept in memory. */
public class DataStore {
    private final List<Claim> claims = new ArrayList<>();

    public void addClaim(Claim claim, boolean writeToStorage) {
        claims.add(claim);
    }

    /** The claim at the location, or null; the cached claim is tried first. */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        if (cachedClaim != null && cachedClaim.contains(location, ignoreHeight)) return cachedClaim;
        for (Claim claim : claims) {
            if (claim.contains(location, ignoreHeight)) return claim;
        }
        return null;
    }
}

package me.ryanhamshire.GriefPrevention;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/** Stand-in for GriefPrevention's {@code Claim}: land between two corners, its owner and who is trusted there. */
public class Claim {
    private final Location lesserBoundaryCorner;
    private final Location greaterBoundaryCorner;
    private final UUID ownerID;
    private final Map<UUID, ClaimPermission> permissions = new HashMap<>();

    public Claim(Location lesserBoundaryCorner, Location greaterBoundaryCorner, UUID ownerID) {
        this.lesserBoundaryCorner = lesserBoundaryCorner;
        this.greaterBoundaryCorner = greaterBoundaryCorner;
        this.ownerID = ownerID;
    }

    public UUID getOwnerID() {
        return ownerID;
    }

    /** The trust the player holds here, or null. */
    public ClaimPermission getPermission(UUID player) {
        return permissions.get(player);
    }

    /** Whether the location lies in the claim: its columns, and from the lesser corner up unless height is ignored. */
    public boolean contains(Location location, boolean ignoreHeight) {
        return location.getWorld().equals(lesserBoundaryCorner.getWorld())
                && location.getBlockX() >= lesserBoundaryCorner.getBlockX() && location.getBlockX() <= greaterBoundaryCorner.getBlockX()
                && location.getBlockZ() >= lesserBoundaryCorner.getBlockZ() && location.getBlockZ() <= greaterBoundaryCorner.getBlockZ()
                && (ignoreHeight || location.getBlockY() >= lesserBoundaryCorner.getBlockY());
    }
}

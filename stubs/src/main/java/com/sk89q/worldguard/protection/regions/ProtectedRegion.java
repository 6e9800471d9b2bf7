package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for WorldGuard's {@code ProtectedRegion}: an id, a priority, members, owners and flags. */
public abstract class ProtectedRegion {
    public static final String GLOBAL_REGION = "__global__";

    private final String id;
    private final DefaultDomain members = new DefaultDomain();
    private final DefaultDomain owners = new DefaultDomain();
    private final Map<Flag<?>, Object> flags = new HashMap<>();
    private int priority;

    protected ProtectedRegion(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public DefaultDomain getMembers() {
        return members;
    }

    public DefaultDomain getOwners() {
        return owners;
    }

    @SuppressWarnings("unchecked")
    public <T extends Flag<V>, V> V getFlag(T flag) {
        return (V) flags.get(flag);
    }

    /** Sets a flag, or clears it when the value is null. */
    public <T extends Flag<V>, V> void setFlag(T flag, V value) {
        if (value == null) flags.remove(flag);
        else flags.put(flag, value);
    }

    /** Whether the region covers blocks at all (the global region does not). */
    public abstract boolean isPhysicalArea();

    public abstract BlockVector3 getMinimumPoint();

    public abstract BlockVector3 getMaximumPoint();

    /**
     * Tests the bounding box only, whereas a WorldGuard polygonal region checks the polygon, so
     * box corners outside the polygon count as inside here.
     */
    public boolean contains(BlockVector3 pt) {
        BlockVector3 min = getMinimumPoint();
        BlockVector3 max = getMaximumPoint();
        return isPhysicalArea() && pt.x() >= min.x() && pt.x() <= max.x() && pt.y() >= min.y() && pt.y() <= max.y()
                && pt.z() >= min.z() && pt.z() <= max.z();
    }

    /** Whether the two regions' boxes overlap. */
    public boolean standInIntersects(ProtectedRegion other) {
        if (!isPhysicalArea() || !other.isPhysicalArea()) return false;
        BlockVector3 a = getMinimumPoint(), b = getMaximumPoint(), c = other.getMinimumPoint(), d = other.getMaximumPoint();
        return a.x() <= d.x() && c.x() <= b.x() && a.y() <= d.y() && c.y() <= b.y() && a.z() <= d.z() && c.z() <= b.z();
    }
}

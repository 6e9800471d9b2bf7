package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

/** Stand-in for WorldGuard's {@code ProtectedCuboidRegion}: a box between two corners. */
public class ProtectedCuboidRegion extends ProtectedRegion {
    private final BlockVector3 min;
    private final BlockVector3 max;

    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id);
        this.min = BlockVector3.at(Math.min(pt1.x(), pt2.x()), Math.min(pt1.y(), pt2.y()), Math.min(pt1.z(), pt2.z()));
        this.max = BlockVector3.at(Math.max(pt1.x(), pt2.x()), Math.max(pt1.y(), pt2.y()), Math.max(pt1.z(), pt2.z()));
    }

    @Override
    public boolean isPhysicalArea() {
        return true;
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return min;
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return max;
    }
}

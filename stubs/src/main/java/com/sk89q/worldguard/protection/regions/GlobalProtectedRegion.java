package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

/** Stand-in for WorldGuard's {@code GlobalProtectedRegion}: the world-wide fallback for flags, covering no blocks. */
public class GlobalProtectedRegion extends ProtectedRegion {
    public GlobalProtectedRegion(String id) {
        super(id);
    }

    @Override
    public boolean isPhysicalArea() {
        return false;
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return BlockVector3.at(0, 0, 0);
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return BlockVector3.at(0, 0, 0);
    }
}

package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Stand-in for Bukkit's {@code Directional}: block data that faces one way. */
public interface Directional {
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}

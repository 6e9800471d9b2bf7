package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/** Stand-in for Bukkit's {@code Bed} block data: a two-block bed facing one way. */
public class Bed extends BlockData implements Directional {
    private BlockFace facing = BlockFace.NORTH;

    public Bed(Material material) {
        super(material);
    }

    @Override
    public BlockFace getFacing() { return facing; }

    @Override
    public void setFacing(BlockFace facing) { this.facing = facing; }

    @Override
    protected String standInProperties() { return standInFacing(facing); }
}

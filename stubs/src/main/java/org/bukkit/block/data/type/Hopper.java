package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/** Stand-in for Bukkit's {@code Hopper} block data: faces down or sideways (default down). */
public class Hopper extends BlockData implements Directional {
    private BlockFace facing = BlockFace.DOWN;

    public Hopper(Material material) {
        super(material);
    }

    @Override
    public BlockFace getFacing() { return facing; }

    @Override
    public void setFacing(BlockFace facing) {
        if (facing == BlockFace.UP) throw new IllegalArgumentException("a hopper cannot face up");
        this.facing = facing;
    }

    @Override
    protected String standInProperties() { return standInFacing(facing); }
}

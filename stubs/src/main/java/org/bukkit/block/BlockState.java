package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Stand-in for Bukkit's {@code BlockState}: a block's type and data captured when it was taken. */
public class BlockState {
    private final Block block;
    private final BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public Location getLocation() { return block.getLocation(); }
    public Material getType() { return data.getMaterial(); }
    public BlockData getBlockData() { return data.clone(); }

    /** Writes the captured data back; without {@code force} only while the block still has the captured type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data, applyPhysics);
        return true;
    }
}

package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** Stand-in for Paper's {@code BlockDisplay}: a block shown without being placed. */
public class BlockDisplay extends Display {
    private BlockData block = Material.AIR.createBlockData();

    @Override
    public EntityType getType() {
        return EntityType.BLOCK_DISPLAY;
    }

    public BlockData getBlock() {
        return block;
    }

    public void setBlock(BlockData block) {
        this.block = block;
    }
}

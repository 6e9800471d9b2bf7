package com.sk89q.worldedit.world.block;

import org.bukkit.block.data.BlockData;

/** Stand-in for WorldEdit's {@code BlockState}: a block type with its properties. */
public class BlockState {
    private final BlockData data;

    public BlockState(BlockData data) {
        this.data = data;
    }

    /** The server block data this state stands for. */
    public BlockData standInData() {
        return data;
    }
}

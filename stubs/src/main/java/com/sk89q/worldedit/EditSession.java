package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for WorldEdit's {@code EditSession}: queues block changes and writes them to the world on close. */
public class EditSession implements AutoCloseable {
    private final World world;
    private final int maxBlocks;
    private final Map<BlockVector3, BlockState> queued = new LinkedHashMap<>();
    private boolean fastMode;

    EditSession(World world, int maxBlocks) {
        this.world = world;
        this.maxBlocks = maxBlocks;
    }

    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    public boolean setBlock(BlockVector3 position, BlockState block) throws WorldEditException {
        if (maxBlocks >= 0 && !queued.containsKey(position) && queued.size() >= maxBlocks) {
            // WorldEdit throws its MaxChangedBlocksException subtype here; this stub throws plain
            // WorldEditException.
            throw new WorldEditException("Max blocks changed in an operation reached (" + maxBlocks + ").");
        }
        return queued.put(position, block) != block;
    }

    /** Writes the queued blocks (with physics unless in fast mode). */
    @Override
    public void close() {
        org.bukkit.World target = world.standInBukkit();
        for (Map.Entry<BlockVector3, BlockState> change : queued.entrySet()) {
            BlockVector3 at = change.getKey();
            target.getBlockAt(at.x(), at.y(), at.z()).setBlockData(change.getValue().standInData(), !fastMode);
        }
        queued.clear();
    }
}

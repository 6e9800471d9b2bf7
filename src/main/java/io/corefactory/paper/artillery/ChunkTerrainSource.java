package io.corefactory.paper.artillery;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** Terrain samples taken from Bukkit worlds. A missing world or an
 *  ungenerated chunk yields null. */
final class ChunkTerrainSource implements TerrainLoader.ChunkSource {

    @Override
    public void fetch(TerrainCache.ChunkId id, boolean generate,
                      Consumer<byte[]> done) {
        World world = Bukkit.getWorld(id.world());
        // An unknown or unloaded world answers at once, on the calling thread.
        if (world == null) { done.accept(null); return; }
        /* Load the chunk asynchronously (Paper), generating it only when
         * asked to. */
        world.getChunkAtAsync(id.x(), id.z(), generate, chunk -> {
            // With generate false, a chunk that was never generated comes back null or
            // ungenerated, and both report null.
            if (chunk == null || !chunk.isGenerated()) { done.accept(null); return; }
            done.accept(TargetSurface.sample(world, chunk));
        });
    }
}

package io.corefactory.paper.chunks;

import java.util.UUID;

/** One chunk of a world, by chunk coordinates. */
public record ChunkKey(UUID world, int x, int z) {

  /** The chunk holding the block at {@code blockX}, {@code blockZ}. */
  public static ChunkKey of(UUID world, int blockX, int blockZ) {
    return new ChunkKey(world, blockX >> 4, blockZ >> 4);
  }
}

package io.corefactory.paper.chunks;

import java.util.Optional;

import org.bukkit.Location;

/** Converts locations into chunk keys. */
public final class ChunkKeys {

  private ChunkKeys() {}

  /** The chunk a location sits in, or empty if the location or its world is missing. */
  public static Optional<ChunkKey> of(Location location) {
    // Checked first so getUID below is never called on a missing world.
    if (location == null || location.getWorld() == null) {
      return Optional.empty();
    }
    return Optional.of(ChunkKey.of(
        location.getWorld().getUID(), location.getBlockX(), location.getBlockZ()));
  }
}

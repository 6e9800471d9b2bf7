package io.corefactory.paper.chunks;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * The chunk tickets this plugin holds, and the things that are holding them.
 *
 * <p>One chunk is often needed by several owners at once and must stay kept until the last of
 * them lets go, so this counts owners per chunk and holds a single ticket for each chunk.
 *
 * <p>The server talks through {@link Port}, so the bookkeeping is testable without Paper.
 */
public final class ChunkTickets {

  /** How a ticket reaches the server. */
  public interface Port {
    /** True once the ticket is placed. False leaves it unplaced so it can be retried. */
    boolean place(ChunkKey chunk);

    /** Removes a ticket this plugin holds. */
    void remove(ChunkKey chunk);
  }

  /** One kept chunk, and who is keeping it. */
  private static final class Held {
    /**
     * A chunk stays in the book while this set is non-empty. unhold drops the chunk once the last
     * owner leaves.
     */
    private final Set<String> owners = new HashSet<>();
    /** Whether the ticket is actually placed. */
    private boolean ticketed;
  }

  /** One ticket book per plugin. */
  private static final Map<Plugin, ChunkTickets> BOOKS = new HashMap<>();

  private final Port port;
  private final Map<ChunkKey, Held> chunks = new HashMap<>();
  private final Map<String, Set<ChunkKey>> owned = new HashMap<>();

  public ChunkTickets(Port port) {
    this.port = port;
  }

  /** The ticket book backed by this server, shared by everything the plugin keeps loaded. */
  public static ChunkTickets of(Plugin plugin) {
    Objects.requireNonNull(plugin, "plugin");
    // Repeated calls with the same plugin return the same book, so all owners share one ticket per
    // chunk.
    return BOOKS.computeIfAbsent(plugin, ChunkTickets::forServer);
  }

  private static ChunkTickets forServer(Plugin plugin) {
    return new ChunkTickets(
        new Port() {
          @Override
          public boolean place(ChunkKey chunk) {
            World world = Bukkit.getWorld(chunk.world());
            if (world == null) {
              // A missing world counts as not placed. The chunk stays in the book, unticketed,
              // until ensure or a later hold tries again.
              return false;
            }
            // Only add a ticket if this plugin does not already hold one on the chunk.
            if (!world.getPluginChunkTickets(chunk.x(), chunk.z()).contains(plugin)) {
              world.addPluginChunkTicket(chunk.x(), chunk.z(), plugin);
            }
            return true;
          }

          @Override
          public void remove(ChunkKey chunk) {
            World world = Bukkit.getWorld(chunk.world());
            if (world != null) {
              // With the world gone nothing is removed, but the chunk has already left the book.
              world.removePluginChunkTicket(chunk.x(), chunk.z(), plugin);
            }
          }
        });
  }

  /**
   * Keeps these chunks loaded on behalf of an owner, on top of anything it already holds.
   *
   * @return the chunks the owner keeps whose ticket is not placed
   */
  public Set<ChunkKey> hold(String owner, Collection<ChunkKey> wanted) {
    Objects.requireNonNull(owner, "owner");
    Set<ChunkKey> own = owned.computeIfAbsent(owner, id -> new HashSet<>());
    for (ChunkKey chunk : wanted) {
      own.add(chunk);
      Held held = chunks.computeIfAbsent(chunk, key -> new Held());
      held.owners.add(owner);
      // Placed once per chunk, however many owners share it. A failed placement is retried on the
      // next hold of that chunk.
      if (!held.ticketed) {
        held.ticketed = port.place(chunk);
      }
    }
    // Covers everything the owner keeps, not only the chunks passed in this call.
    return unticketed(own);
  }

  /** Replaces what an owner keeps. Chunks gone from the set are let go when nothing else needs
   * them. */
  public Set<ChunkKey> setOwned(String owner, Set<ChunkKey> wanted) {
    Objects.requireNonNull(owner, "owner");
    Set<ChunkKey> own = owned.get(owner);
    if (own != null) {
      // Iterates a copy because chunks are removed from own inside the loop.
      for (ChunkKey chunk : List.copyOf(own)) {
        if (!wanted.contains(chunk)) {
          own.remove(chunk);
          unhold(owner, chunk);
        }
      }
      // Dropping the empty entry makes chunksOf return an empty set. The hold below may add the
      // entry back.
      if (own.isEmpty()) {
        owned.remove(owner);
      }
    }
    // Removals run before hold, so a chunk in both the old and new set never loses its ticket.
    return hold(owner, wanted);
  }

  /** Lets go of everything an owner keeps, removing the tickets nothing else is holding. */
  public void release(String owner) {
    if (owner == null) {
      return;
    }
    // Removed before unholding, so a second release of the same owner does nothing.
    Set<ChunkKey> own = owned.remove(owner);
    if (own == null) {
      return;
    }
    for (ChunkKey chunk : own) {
      unhold(owner, chunk);
    }
  }

  /** Lets go of every owner this book holds. */
  public void releaseAll() {
    // Copied because release removes entries from owned during this loop.
    for (String owner : List.copyOf(owned.keySet())) {
      release(owner);
    }
  }

  /** Places the ticket again for every chunk an owner keeps. */
  public void ensure(String owner) {
    Set<ChunkKey> own = owned.get(owner);
    if (own == null) {
      return;
    }
    for (ChunkKey chunk : own) {
      // Every chunk in owned has an entry in chunks, since hold adds to both and unhold removes
      // only chunks with no owners left. The result overwrites ticketed, so a failed place marks
      // the chunk unticketed again.
      place(chunk, chunks.get(chunk));
    }
  }

  /** Places the ticket again for every held chunk. */
  public void ensureAll() {
    chunks.forEach(this::place);
  }

  public Set<ChunkKey> chunksOf(String owner) {
    Set<ChunkKey> own = owned.get(owner);
    // A copy, so later changes to the book do not show through it.
    return own == null ? Set.of() : Set.copyOf(own);
  }

  /** The number of distinct chunks held across all owners. */
  public int heldChunks() {
    return chunks.size();
  }

  public boolean isHeld(ChunkKey chunk) {
    return chunks.containsKey(chunk);
  }

  private void unhold(String owner, ChunkKey chunk) {
    Held held = chunks.get(chunk);
    if (held == null) {
      return;
    }
    held.owners.remove(owner);
    if (held.owners.isEmpty()) {
      chunks.remove(chunk);
      // The server ticket goes only when the last owner lets go, and only if it was ever placed.
      if (held.ticketed) {
        port.remove(chunk);
      }
    }
  }

  private void place(ChunkKey chunk, Held held) {
    held.ticketed = port.place(chunk);
  }

  private Set<ChunkKey> unticketed(Set<ChunkKey> own) {
    Set<ChunkKey> missing = new HashSet<>();
    for (ChunkKey chunk : own) {
      Held held = chunks.get(chunk);
      if (held != null && !held.ticketed) {
        missing.add(chunk);
      }
    }
    return Set.copyOf(missing);
  }
}

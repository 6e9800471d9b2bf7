package io.corefactory.paper.chunks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** A pure decision of which chunks to forceload, kept apart from the server so it can be tested. */
public final class ChunkPlanner {

  /** The order chunks are taken in, so a tie resolves the same way on every run. */
  public static final Comparator<ChunkKey> ORDER =
      Comparator.comparing(ChunkKey::world).thenComparingInt(ChunkKey::x).thenComparingInt(ChunkKey::z);

  /** What to do with the server's tickets: which chunks to place, which to take back, and how
   * many needed chunks were left out. */
  public record Plan(List<ChunkKey> toTicket, List<ChunkKey> toRelease, int skipped) {}

  private ChunkPlanner() {}

  /**
   * Decides what to keep.
   *
   * <p>A chunk that is already held is used before one that is not, which keeps the cap stable
   * instead of swapping tickets between chunks from one pass to the next. Ties after that are
   * settled by the order above.
   */
  public static Plan plan(Set<ChunkKey> held, Set<ChunkKey> needed, int maxForced) {
    Objects.requireNonNull(held, "held");
    Objects.requireNonNull(needed, "needed");
    // A negative cap behaves as 0: nothing is kept, every held chunk is released, and every needed
    // chunk counts as skipped.
    int cap = Math.max(0, maxForced);

    List<ChunkKey> keep = new ArrayList<>();
    // Held chunks fill the cap first, then new ones, each pass in ORDER. With cap 2, held {A} and
    // needed {A, B, C}: keep A and B, ticket B, release nothing, skip 1.
    for (ChunkKey chunk : sorted(needed, held::contains)) {
      if (keep.size() >= cap) {
        break;
      }
      keep.add(chunk);
    }
    for (ChunkKey chunk : sorted(needed, key -> !held.contains(key))) {
      if (keep.size() >= cap) {
        break;
      }
      keep.add(chunk);
    }
    Set<ChunkKey> kept = new HashSet<>(keep);

    List<ChunkKey> toTicket = sorted(kept, key -> !held.contains(key));
    // Held chunks that are no longer needed are released even when the cap is not reached.
    List<ChunkKey> toRelease = sorted(held, key -> !kept.contains(key));

    int skipped = 0;
    for (ChunkKey chunk : needed) {
      if (!kept.contains(chunk)) {
        skipped++;
      }
    }
    return new Plan(toTicket, toRelease, skipped);
  }

  private static List<ChunkKey> sorted(Collection<ChunkKey> from, Predicate<ChunkKey> wanted) {
    List<ChunkKey> chunks = new ArrayList<>();
    for (ChunkKey chunk : from) {
      if (wanted.test(chunk)) {
        chunks.add(chunk);
      }
    }
    chunks.sort(ORDER);
    // The lists in a plan are unmodifiable.
    return List.copyOf(chunks);
  }
}

package io.corefactory.paper.chunks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Keeps chunks with working devices loaded, up to a cap on how many this keeper holds at once.
 *
 * <p>This reconciles the chunks the devices need with the tickets the plugin actually holds,
 * rather than placing and removing a ticket for every device that loads and unloads.
 */
public final class ChunkKeeper {

  /** The one owner this keeper holds its devices' chunks under. */
  public static final String OWNER = "device keeper";

  private final ChunkTickets tickets;
  private final Predicate<UUID> worldLoaded;
  private final Logger log;
  private final boolean enabled;
  private final int maxForced;

  private boolean startLogged;
  private boolean capWarned;

  public ChunkKeeper(
      ChunkTickets tickets,
      Predicate<UUID> worldLoaded,
      Logger log,
      boolean enabled,
      int maxForced) {
    this.tickets = tickets;
    this.worldLoaded = worldLoaded;
    this.log = log;
    this.enabled = enabled;
    // A negative cap is treated as 0, which keeps nothing and releases every chunk this keeper
    // holds.
    this.maxForced = Math.max(0, maxForced);
  }

  /**
   * Brings the held chunks into line with the devices that actually need them. With the feature
   * off, releases whatever was held.
   */
  public void reconcile(Set<ChunkKey> needed) {
    Set<ChunkKey> loadable =
        new HashSet<>();
    // With the feature off, loadable stays empty, so the plan releases every chunk this keeper
    // holds.
    if (enabled) {
      for (ChunkKey key : needed) {
        // Chunks in worlds that are not loaded are left out, so their tickets are released rather
        // than kept.
        if (worldLoaded.test(key.world())) {
          loadable.add(key);
        }
      }
    }

    Set<ChunkKey> held = tickets.chunksOf(OWNER);
    ChunkPlanner.Plan plan = ChunkPlanner.plan(held, loadable, maxForced);

    // Held chunks, minus those released, plus those newly ticketed. setOwned then drops the rest
    // and places the new tickets.
    Set<ChunkKey> kept = new HashSet<>(held);
    kept.removeAll(plan.toRelease());
    kept.addAll(plan.toTicket());
    Set<ChunkKey> unticketed = tickets.setOwned(OWNER, kept);

    // Warns once for the life of this keeper, not on every pass that skips chunks.
    if (plan.skipped() > 0 && !capWarned) {
      capWarned = true;
      log.warning(
          plan.skipped()
              + " chunk(s) with working devices are not kept loaded, since chunks.max-forced is "
              + maxForced
              + " and that many are already kept. Raise it in config.yml to keep them loaded.");
    }

    // Only the first reconcile logs. The count leaves out chunks whose ticket could not be placed.
    if (!startLogged) {
      startLogged = true;
      if (enabled) {
        log.info(
            "Keeping "
                + (kept.size() - unticketed.size())
                + " chunk(s) with working devices loaded (chunks.max-forced "
                + maxForced
                + ").");
      } else {
        log.info("Chunks with working devices are not kept loaded (chunks.keep-loaded is false).");
      }
    }
  }

  /** Takes back the tickets this keeper holds. */
  public void release() {
    tickets.release(OWNER);
  }
}

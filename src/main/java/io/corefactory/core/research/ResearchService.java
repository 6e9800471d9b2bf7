package io.corefactory.core.research;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Who has researched what, held in memory while the server is up.
 *
 * <p>The tree answers what a node needs and what it unlocks. This answers who has finished
 * which node and how far each unfinished node has been fed. Changes are written to the
 * {@link ResearchStore} on the writes executor.
 */
public final class ResearchService {

  private final ResearchTree tree;
  private final ResearchStore store;
  private final Executor writes;
  private final Logger log;
  private final Map<UUID, Set<String>> finished = new ConcurrentHashMap<>();
  private final Map<UUID, Map<String, Map<String, Integer>>> progress = new ConcurrentHashMap<>();
  private final List<BiConsumer<UUID, String>> finishListeners = new CopyOnWriteArrayList<>();

  /**
   * @param tree the research tree
   * @param store where unlocks live
   * @param writes the executor every store access goes onto
   * @param log the plugin's logger
   */
  public ResearchService(ResearchTree tree, ResearchStore store, Executor writes, Logger log) {
    this.tree = tree;
    this.store = store;
    this.writes = writes;
    this.log = log;
  }

  /**
   * @return the tree
   */
  public ResearchTree tree() {
    return tree;
  }

  /**
   * Calls back whenever a node is finished by feeding.
   *
   * @param listener called with the player and the node they finished
   */
  public void onFinished(BiConsumer<UUID, String> listener) {
    finishListeners.add(listener);
  }

  /**
   * Loads a player's finished nodes and partial progress from the store.
   *
   * @param player who comes back
   * @return when their research is loaded
   */
  public CompletableFuture<Void> load(UUID player) {
    // Runs on the same executor as the saves. The maps are replaced only at the end, so until then
    // the player has nothing finished and no progress.
    return CompletableFuture.runAsync(
        () -> {
          // Copied into a set this service owns, since feed and grant add to it later.
          Set<String> done = new HashSet<>(store.unlocked(player));
          // Only nodes still in the tree are read; progress of others stays in the store.
          Map<String, Map<String, Integer>> partial = new HashMap<>();
          for (ResearchTree.Node node : tree.nodes()) {
            // Finished nodes are not read, so progress keys left in the store for them are
            // ignored. Free nodes have no cost to read.
            if (done.contains(node.id()) || node.free()) {
              continue;
            }
            Map<String, Integer> fed = new HashMap<>();
            for (String pack : node.cost().keySet()) {
              int units = store.progress(player, progressKey(node.id(), pack));
              // Zero is not kept, so an untouched node reads as empty progress.
              if (units > 0) {
                fed.put(pack, units);
              }
            }
            if (!fed.isEmpty()) {
              partial.put(node.id(), fed);
            }
          }
          finished.put(player, done);
          progress.put(player, partial);
        },
        writes);
  }

  /**
   * Drops a player's in-memory research.
   *
   * @param player who left
   */
  public void forget(UUID player) {
    // Memory only; saves already queued on the writes executor still run.
    finished.remove(player);
    progress.remove(player);
  }

  /**
   * Whether a node is performed. A free node counts as performed once its own requirements
   * are.
   *
   * @param player who
   * @param node the node id
   * @return whether it is performed; an unknown node is not
   */
  public boolean isFinished(UUID player, String node) {
    Set<String> done = finished.getOrDefault(player, Set.of());
    if (done.contains(node)) {
      return true;
    }
    // A free node is checked through its requirements recursively. This ends because a node can
    // only require earlier nodes. An unknown node is not finished.
    return tree.node(node)
        .filter(ResearchTree.Node::free)
        .map(n -> n.requires().stream().allMatch(required -> isFinished(player, required)))
        .orElse(false);
  }

  /**
   * Whether an unlockable is available: open when nothing in the tree gates it, and otherwise
   * open when any of its gating nodes is performed.
   *
   * @param player who
   * @param id the unlockable
   * @return whether the player has it; a thing the tree does not mention is open to everyone
   */
  public boolean isUnlocked(UUID player, String id) {
    if (!tree.isGated(id)) {
      return true;
    }
    // Any one gating node is enough.
    return tree.gatesOf(id).stream().anyMatch(node -> isFinished(player, node));
  }

  /**
   * The node that would open a locked unlockable, for naming it to the player who does not
   * have it yet.
   *
   * @param player who
   * @param id the unlockable
   * @return the first gating node, or empty when it is already available or nothing gates it
   */
  public Optional<ResearchTree.Node> nodeFor(UUID player, String id) {
    if (isUnlocked(player, id)) {
      return Optional.empty();
    }
    List<String> gates = tree.gatesOf(id);
    // The first gate in the file's order.
    return gates.isEmpty() ? Optional.empty() : tree.node(gates.get(0));
  }

  /**
   * What each material has received toward a node.
   *
   * @param player who
   * @param node the node
   * @return material to units; empty when nothing has been fed
   */
  public Map<String, Integer> progressOf(UUID player, String node) {
    return progress.getOrDefault(player, Map.of()).getOrDefault(node, Map.of());
  }

  /**
   * Feeds a node; taking the items from the player belongs to the caller. What is offered
   * beyond a material's part is not taken. Unknown, finished, free or not yet reachable nodes
   * take nothing.
   *
   * @param player who
   * @param node the node
   * @param offered what they are putting in
   * @return what was taken and where the node stands
   */
  public Progression.Result feed(UUID player, String node, Map<String, Integer> offered) {
    ResearchTree.Node definition = tree.node(node).orElse(null);
    // On refusal nothing is taken and finished is false, even when the node was already finished
    // before.
    if (definition == null
        || isFinished(player, node)
        || definition.free()
        || !definition.requires().stream().allMatch(required -> isFinished(player, required))) {
      return new Progression.Result(Map.of(), progressOf(player, node), false);
    }
    Progression.Result result =
        Progression.apply(definition.cost(), progressOf(player, node), offered);
    // The new totals replace the old ones in memory before anything is saved.
    progress.computeIfAbsent(player, key -> new ConcurrentHashMap<>()).put(node, result.done());
    // Only saved when something was taken, so an empty or useless offer writes nothing.
    if (!result.consumed().isEmpty()) {
      saveProgress(player, node, result.done());
    }
    // Progress is dropped from memory on finishing but its keys stay in the store; load skips
    // finished nodes, so they are not read back.
    if (result.finished()) {
      finished.computeIfAbsent(player, key -> ConcurrentHashMap.newKeySet()).add(node);
      progress.get(player).remove(node);
      saveUnlock(player, node);
      // Listeners run on the calling thread, after the unlock has been queued.
      for (BiConsumer<UUID, String> listener : finishListeners) {
        listener.accept(player, node);
      }
    }
    return result;
  }

  /**
   * Marks a node as performed without cost and saves the unlock. Unknown nodes are ignored.
   *
   * @param player who
   * @param node the node
   */
  public void grant(UUID player, String node) {
    if (tree.node(node).isEmpty()) {
      return;
    }
    // Unlike feed, no progress is cleared and no finish listener is called.
    finished.computeIfAbsent(player, key -> ConcurrentHashMap.newKeySet()).add(node);
    saveUnlock(player, node);
  }

  /**
   * The key one material's progress is saved under.
   *
   * @param node the node
   * @param pack the material
   * @return the key
   */
  static String progressKey(String node, String pack) {
    // progressKey("drill", "red") gives "drill/red".
    return node + "/" + pack;
  }

  private void saveUnlock(UUID player, String node) {
    writes.execute(
        () -> {
          try {
            // The time is taken when the task runs, not when it was queued.
            store.unlock(player, node, System.currentTimeMillis());
          } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Could not save research " + node + " for " + player, e);
          }
        });
  }

  private void saveProgress(UUID player, String node, Map<String, Integer> done) {
    // Snapshot taken on the calling thread, so the queued write stores the totals of this feed.
    Map<String, Integer> copy = Map.copyOf(done);
    writes.execute(
        () -> {
          try {
            // Each material is written with its total, not the amount just added. A failure skips
            // the remaining materials of this feed.
            for (Map.Entry<String, Integer> part : copy.entrySet()) {
              store.setProgress(player, progressKey(node, part.getKey()), part.getValue());
            }
          } catch (RuntimeException e) {
            log.log(
                Level.SEVERE,
                "Could not save research progress for " + node + " of " + player,
                e);
          }
        });
  }
}

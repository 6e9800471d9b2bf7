package io.corefactory.core.research;

import java.util.Set;
import java.util.UUID;

/**
 * Where research unlocks and progress are kept.
 */
public interface ResearchStore {

  /**
   * The nodes a player has performed.
   *
   * @param player who
   * @return the node ids
   */
  Set<String> unlocked(UUID player);

  /**
   * Writes an unlock.
   *
   * @param player who
   * @param node the node id
   * @param at when, in unix milliseconds
   * @return whether the unlock was written
   */
  boolean unlock(UUID player, String node, long at);

  /**
   * The units saved under a progress key.
   *
   * @param player who
   * @param key the progress key
   * @return the units put so far
   */
  int progress(UUID player, String key);

  /**
   * Rewrites the units saved under a progress key.
   *
   * @param player who
   * @param key the progress key
   * @param units the total received
   */
  void setProgress(UUID player, String key, int units);
}

package io.corefactory.core.research;

import java.util.HashMap;
import java.util.Map;

/**
 * How contributed items advance a research node.
 *
 * <p>A node's cost can name several materials, and a player feeds items in bit by bit. Each
 * material has its own count, and a material is done once it reaches its part of the cost; the
 * node is finished when every material is done. This class is only that arithmetic, so it can
 * be tested without a server.
 *
 * <p>Offering more of a material than it still needs takes only what is missing; the rest of
 * the offer is not taken. Materials not in the cost are ignored.
 */
public final class Progression {

  /**
   * What feeding one contribution did.
   *
   * @param consumed how much was actually taken, per material; a material stops being taken
   *     once it reaches its part
   * @param done how much every material has received, after the feed
   * @param finished whether the node is complete now
   */
  public record Result(
      Map<String, Integer> consumed, Map<String, Integer> done, boolean finished) {}

  private Progression() {}

  /**
   * Feeds one set of materials into a node.
   *
   * <p>Each material offered goes in until that material is done. A node whose materials are
   * all already done is finished even if nothing was offered.
   *
   * @param cost the part each material owes
   * @param done how much each material already has
   * @param offered what the player is putting in
   * @return the result
   */
  public static Result apply(
      Map<String, Integer> cost, Map<String, Integer> done, Map<String, Integer> offered) {
    Map<String, Integer> consumed = new HashMap<>();
    // Works on a copy, so the caller's map is left as it was; this copy is what the result returns
    // as done.
    Map<String, Integer> total = new HashMap<>(done);
    for (Map.Entry<String, Integer> part : cost.entrySet()) {
      String pack = part.getKey();
      // Zero or less when the material already has its part or more; such a material takes
      // nothing.
      int missing = part.getValue() - total.getOrDefault(pack, 0);
      if (missing <= 0) {
        continue; // this material is already done: whatever arrives of it is left behind
      }
      // Owing 10 with 7 in and 5 offered takes 3; the other 2 of the offer are not taken.
      int take = Math.min(missing, offered.getOrDefault(pack, 0));
      if (take > 0) {
        consumed.put(pack, take);
        total.merge(pack, take, Integer::sum);
      }
    }
    boolean finished = true;
    // Checked over the whole cost after feeding, so an empty cost, or one already met, comes out
    // finished with nothing consumed.
    for (Map.Entry<String, Integer> part : cost.entrySet()) {
      if (total.getOrDefault(part.getKey(), 0) < part.getValue()) {
        finished = false;
        break;
      }
    }
    return new Result(consumed, total, finished);
  }
}

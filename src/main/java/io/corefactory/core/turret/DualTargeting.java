package io.corefactory.core.turret;

import io.corefactory.core.config.ConfigValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Picks targets for a turret with up to two cannons.
 *
 * <p>The first cannon takes the first candidate in range; the candidates arrive already ranked
 * and are not ranked here. The second cannon takes the next candidate in range that is within
 * the spacing of the first target.
 */
public final class DualTargeting {

  /** The default greatest distance between the two targets, in blocks. */
  public static final double DEFAULT_SPACING_BLOCKS = 6;

  /** The most cannons a turret will ever use. */
  public static final int MAX_CANNONS = 2;

  private static final String KEY = "dual-spacing-blocks";
  private static final double MAX_SPACING_BLOCKS = 64;

  private DualTargeting() {}

  /**
   * One shortlisted target: who, where, and whether the turret can reach it.
   *
   * @param <T> the target's own type
   * @param target the target handed back
   * @param at where it is
   * @param inRange whether it can be reached
   */
  public record Spot<T>(T target, TargetRules.Point at, boolean inRange) {}

  /**
   * @param <T> the target's own type
   * @param candidates in the order the cannons should take them; this does not rank anything
   * @param cannons how many cannons there are
   * @param spacing how far apart the two targets may be
   * @return who to shoot at, in the candidates' order; never more than {@link #MAX_CANNONS},
   *     and empty when nothing can be hit
   */
  public static <T> List<T> select(List<Spot<T>> candidates, int cannons, double spacing) {
    // A negative count means no cannons; more than two is cut to two.
    int barrels = Math.max(0, Math.min(cannons, MAX_CANNONS));
    int first = indexOfFirstInRange(candidates);
    // No cannons or nothing in range yields an empty list.
    if (barrels == 0 || first < 0) {
      return Collections.emptyList();
    }
    List<T> chosen = new ArrayList<>();
    chosen.add(candidates.get(first).target());
    if (barrels == 1) {
      return Collections.unmodifiableList(chosen);
    }
    // A negative spacing becomes 0, so only a target at the very same point qualifies. A NaN
    // spacing makes the comparison below false, so no second target.
    double limit = Math.max(0, spacing);
    Spot<T> lead = candidates.get(first);
    for (int i = first + 1; i < candidates.size(); i++) {
      Spot<T> spot = candidates.get(i);
      // Measured from the first target, not the turret; squared distances are compared, so no
      // square root is needed. Only the first match is taken.
      if (spot.inRange() && lead.at().distanceSquaredTo(spot.at()) <= limit * limit) {
        chosen.add(spot.target());
        break;
      }
    }
    return Collections.unmodifiableList(chosen);
  }

  /**
   * @param config the parsed balance file
   * @return the spacing, clamped to 0..64 blocks
   */
  public static double spacingOf(Map<String, Object> config) {
    double value =
        ConfigValues.number(
            ConfigValues.section(config, "turrets"), KEY, DEFAULT_SPACING_BLOCKS);
    // A NaN value falls back to the default.
    if (Double.isNaN(value)) {
      return DEFAULT_SPACING_BLOCKS;
    }
    // A value outside the range is clamped to 0..64, rather than replaced by the default as NaN
    // is.
    return Math.max(0, Math.min(MAX_SPACING_BLOCKS, value));
  }

  private static <T> int indexOfFirstInRange(List<Spot<T>> candidates) {
    for (int i = 0; i < candidates.size(); i++) {
      if (candidates.get(i).inRange()) {
        return i;
      }
    }
    return -1;
  }
}

package io.corefactory.paper.energy;

import java.util.Optional;

/**
 * Decides whether a tile may be placed, as a plain predicate over facts the caller already knows.
 *
 * <p>The order matters: a disabled world is checked before anything else.</p>
 */
public final class PlacementRules {

  /** Why a tile may not be placed, in the order they are checked. */
  public enum Refusal {
    /** The world is disabled for energy at all. */
    DISABLED_WORLD,
    /** The block was not air to begin with. */
    NOT_AIR,
    /** Another machine already rests here. */
    OCCUPIED,
    /** The player has not unlocked the recipe. */
    LOCKED,
    /** The player may not build here. Never returned by {@link PlacementRules#before}. */
    PROTECTED
  }

  private PlacementRules() {}

  /**
   * Decides whether a tile may be placed here.
   *
   * @param worldDisabled whether the event's world is disabled for energy
   * @param targetIsAir   whether the block the tile would claim is empty
   * @param occupied      whether another machine already rests at those coordinates
   * @param unlocked      whether the player has unlocked the tile's recipe
   * @return the reason it may not, or empty when it may be placed
   */
  public static Optional<Refusal> before(
      final boolean worldDisabled,
      final boolean targetIsAir,
      final boolean occupied,
      final boolean unlocked) {
    // The first failing check wins. A disabled world with a non-air, occupied target reports
    // DISABLED_WORLD only.
    if (worldDisabled) {
      return Optional.of(Refusal.DISABLED_WORLD);
    }
    if (!targetIsAir) {
      return Optional.of(Refusal.NOT_AIR);
    }
    if (occupied) {
      return Optional.of(Refusal.OCCUPIED);
    }
    // The recipe is checked last, so LOCKED is reported only when the block itself would have
    // taken the tile.
    if (!unlocked) {
      return Optional.of(Refusal.LOCKED);
    }
    return Optional.empty();
  }
}

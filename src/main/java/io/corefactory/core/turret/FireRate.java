package io.corefactory.core.turret;

import java.util.OptionalInt;

/**
 * How fast a turret fires given the share of its power demand that was served.
 *
 * <p>The shot interval is stretched by the inverse of the served share, so a turret served half
 * its demand fires at half the rate.
 */
public final class FireRate {

  /** Rounding slack, so floating-point error just above a whole tick does not add a tick. */
  private static final double ROUNDING_SLACK = 1e-9;

  private FireRate() {}

  /**
   * @param baseTicks the interval at full supply, in ticks
   * @param satisfaction the share of the demand that was served, 0..1
   * @return the interval in ticks, at least the base interval; empty when nothing was served
   */
  public static OptionalInt intervalTicks(int baseTicks, double satisfaction) {
    if (!(satisfaction > 0)) {
      // Zero, negative and NaN satisfaction all mean the turret does not fire.
      return OptionalInt.empty();
    }
    double share = Math.min(1, satisfaction);
    // Rounded up, so a served turret never gets an interval shorter than its share allows.
    return OptionalInt.of((int) Math.ceil(Math.max(1, baseTicks) / share - ROUNDING_SLACK));
  }
}

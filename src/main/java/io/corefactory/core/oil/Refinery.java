package io.corefactory.core.oil;

/**
 * The refinery's fixed rates: three litres of petroleum become two
 * litres of diesel, one pass every thirty seconds.
 */
public final class Refinery {

  /** Petroleum eaten in one pass. */
  static final double PASS_PETROLEUM_LITRES = 3;

  /** Diesel made from one pass. */
  static final double PASS_DIESEL_LITRES = 2;

  /** Thirty seconds a pass. */
  static final double PASS_TICKS = 600;

  static final double TICKS_PER_SECOND = 20;

  /** Petroleum eaten per second: one pass's petroleum over one pass's time. */
  public static final double PETROLEUM_PER_SECOND =
      PASS_PETROLEUM_LITRES * TICKS_PER_SECOND / PASS_TICKS;

  /** Diesel made per litre of petroleum. */
  public static final double DIESEL_PER_PETROLEUM =
      PASS_DIESEL_LITRES / PASS_PETROLEUM_LITRES;

  /**
   * Petroleum a refinery wants to draw over a tick of the given length.
   *
   * @param dtSeconds the length of the tick
   */
  public static double petroleumWanted(double dtSeconds) {
    if (!Double.isFinite(dtSeconds) || dtSeconds <= 0) {
      throw new IllegalArgumentException(
          "tick length must be finite and above 0, got " + dtSeconds);
    }
    // One tick of 0.05 seconds wants 0.005 litres.
    return PETROLEUM_PER_SECOND * dtSeconds;
  }

  /**
   * Diesel from the petroleum drawn, in proportion: a part of a pass
   * yields the same part of a pass's diesel.
   */
  public static double dieselFrom(double petroleumDrawn) {
    if (!Double.isFinite(petroleumDrawn) || petroleumDrawn < 0) {
      throw new IllegalArgumentException(
          "petroleum must be finite and 0 or more, got " + petroleumDrawn);
    }
    // Drawing 1.5 litres gives 1.0 litre of diesel, and 0 gives 0.
    return petroleumDrawn * DIESEL_PER_PETROLEUM;
  }

  /**
   * Only the static rates are used, so no instance is made.
   */
  private Refinery() {
  }
}

package io.corefactory.core.water;

import io.corefactory.core.hologram.Tone;

/**
 * Why a pump is or is not moving water, in words a player can act on.
 *
 * <p>The label carries colour codes ({@code &a}, {@code &c}).
 */
public enum PumpStatus {
  /**
   * Only PUMPING uses the working tone; every reason for stopping shares the stuck tone.
   */
  PUMPING("&aPumping", Tone.WORKING),
  NO_SOURCE("&cNo water source", Tone.STUCK),
  NO_GRID("&cNo power grid", Tone.STUCK),
  NO_POWER("&cNo power", Tone.STUCK),
  NO_FUEL("&cNo fuel", Tone.STUCK),
  NO_DIESEL("&cNo diesel", Tone.STUCK);

  private final String label;
  private final Tone tone;

  PumpStatus(String label, Tone tone) {
    this.label = label;
    this.tone = tone;
  }

  /** The label with its colour code. */
  public String label() {
    return label;
  }

  /** The tone this status is shown in. */
  public Tone tone() {
    return tone;
  }
}

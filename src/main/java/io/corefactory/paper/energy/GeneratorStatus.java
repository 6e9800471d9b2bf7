package io.corefactory.paper.energy;

import io.corefactory.core.energy.GeneratorKind;

/**
 * Why a generator is or is not running, in words a player can read.
 */
public enum GeneratorStatus {

  /**
   * word() is printed after "Status:", so each word group is lowercase.
   */
  RUNNING("running"),
  NO_FUEL("no fuel"),
  CLOSED("closed (wind)"),
  NIGHT("night (solar)"),
  NO_WATER("no water from its pipe"),
  NOT_UNDERWATER("needs water");

  private final String word;

  GeneratorStatus(final String word) {
    this.word = word;
  }

  /** @return the reason as one short word group, lowercase, after a "Status:". */
  public String word() {
    return word;
  }

  /**
   * Works out the reason a generator is or is not producing.
   *
   * @param kind        what it burns
   * @param windExposed whether the wind generator is open
   * @param underwater  whether the nuclear generator sits underwater
   * @param producing   whether the tick just produced anything at all
   * @param burning     whether a fuel item is burning
   * @param fuel        items in the slot, for a generator that has one
   * @return the status
   */
  public static GeneratorStatus of(
      final GeneratorKind kind, final boolean windExposed, final boolean underwater,
      final boolean producing, final boolean burning, final int fuel) {
    return switch (kind) {
      case WIND -> windExposed ? RUNNING : CLOSED;
      case SOLAR -> producing ? RUNNING : NIGHT;
      case NUCLEAR -> {
        // Water is checked before fuel. A nuclear generator out of water reads NOT_UNDERWATER even
        // when it also has no fuel.
        if (!underwater) yield NOT_UNDERWATER;
        // A burning item or any fuel left counts as running, even on a tick that produced nothing.
        yield burning || fuel > 0 ? RUNNING : NO_FUEL;
      }
      case CHARCOAL -> burning || fuel > 0 ? RUNNING : NO_FUEL;
      // The fluid-fed kinds are judged only by what they produced, so an idle network reads
      // NO_FUEL. NO_WATER is never returned by this method.
      case PETROLEUM, DIESEL -> producing ? RUNNING : NO_FUEL;
    };
  }
}

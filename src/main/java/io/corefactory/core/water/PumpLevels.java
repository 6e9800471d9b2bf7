package io.corefactory.core.water;

import java.util.OptionalInt;

/**
 * Pump levels: what an upgrade kit is worth and how a level is built.
 *
 * <p>There is no level 1 kit: a built pump starts at level 1, burning
 * {@link PumpFuel}. Each kit raises a pump by exactly one level, up to
 * {@link #MAX_LEVEL}.
 */
public final class PumpLevels {

  /** The highest pump level there is. */
  public static final int MAX_LEVEL = 5;

  /** Kit item id prefix, suffixed with the level it produces. */
  public static final String KIT_PREFIX = "water_pump_upgrade_";

  /** First level that draws from the grid rather than burning fuel. */
  public static final int FIRST_POWERED_LEVEL = 3;

  /** First level two blocks tall. */
  public static final int FIRST_TALL_LEVEL = 4;

  /**
   * Not instantiable; only the constants and static methods are used.
   */
  private PumpLevels() {}

  /** The level a kit item id produces, or empty when the id is not a pump kit. */
  public static OptionalInt kitLevel(String componentId) {
    // A null id gives empty rather than throwing.
    if (componentId == null || !componentId.startsWith(KIT_PREFIX)) {
      return OptionalInt.empty();
    }
    try {
      // Integer.parseInt also takes a leading sign, so a signed suffix parses too.
      var level = Integer.parseInt(componentId.substring(KIT_PREFIX.length()));
      // Level 1 and anything above the top level are not kits.
      return level >= 2 && level <= MAX_LEVEL ? OptionalInt.of(level) : OptionalInt.empty();
    } catch (NumberFormatException e) {
      return OptionalInt.empty();
    }
  }

  /**
   * The level a clicked pump becomes, or empty when the kit does not fit it.
   *
   * <p>A kit fits only a pump one level beneath the kit's level.
   */
  public static OptionalInt upgrade(int current, int kitLevel) {
    // A pump at the top level never upgrades, whatever the kit says.
    if (current < 1 || current >= MAX_LEVEL || kitLevel != current + 1) {
      return OptionalInt.empty();
    }
    return OptionalInt.of(kitLevel);
  }

  /** Why a kit was refused. */
  public static String refusal(int current, int kitLevel) {
    // Order matters: a pump at the top level reports that whatever kit was offered.
    if (current >= MAX_LEVEL) {
      return "This pump is already at its top level.";
    }
    if (kitLevel <= current) {
      return "This pump is already level " + current + " or higher.";
    }
    if (kitLevel > current + 1) {
      return "Fit the level "
          + (current + 1)
          + " kit first. This kit needs the pump at level "
          + (kitLevel - 1)
          + ".";
    }
    // Reached only when no earlier case applies, such as a current level below 1.
    return "This kit does not fit this pump.";
  }

  /** Blocks tall at a level. */
  public static int height(int level) {
    // Levels 4 and 5 are two blocks tall; model ids add a top block for them.
    return level >= FIRST_TALL_LEVEL ? 2 : 1;
  }

  /** Whether a level draws from the power grid. */
  public static boolean powered(int level) {
    return level >= FIRST_POWERED_LEVEL;
  }
}

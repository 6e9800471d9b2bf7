package io.corefactory.paper.energy;

import io.corefactory.core.energy.GeneratorFuel;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.Units;
import io.corefactory.core.oil.FluidPhysics;

import java.util.List;
import java.util.Locale;

/**
 * Wording for a generator, shared by the hologram and the menu.
 */
public final class GeneratorText {

  /** Seconds in the hour the duration line is measured against. */
  private static final double SECONDS_PER_HOUR = 3600.0;

  private GeneratorText() {}

  /** @return the generator's name, the title the menu opens with */
  public static String name(final GeneratorKind kind) {
    return switch (kind) {
      case WIND -> "Wind generator";
      case SOLAR -> "Solar panel";
      case CHARCOAL -> "Charcoal generator";
      case PETROLEUM -> "Petroleum generator";
      case DIESEL -> "Diesel generator";
      case NUCLEAR -> "Nuclear generator";
    };
  }

  /** @return what it burns, empty for a generator that burns nothing */
  public static String fuelName(final GeneratorKind kind) {
    return switch (kind) {
      case WIND, SOLAR -> "";
      case CHARCOAL -> "Charcoal";
      case PETROLEUM -> "Petroleum";
      case DIESEL -> "Diesel";
      case NUCLEAR -> "Nuclear fuel rod";
    };
  }

  /**
   * Builds the hologram's lines: what the generator is giving and, where it has one, what it has
   * left to give with.
   *
   * @param kind    what it is
   * @param outputW what it is producing now
   * @param fuel    fuel items in the slot
   * @param status  the reason it is or is not running
   * @param litres  the oil network's volume, only for a generator that draws from it
   * @return the lines, top to bottom
   */
  public static List<String> hologram(
      final GeneratorKind kind, final double outputW, final int fuel,
      final GeneratorStatus status, final double litres) {
    // When output is 0 or less, the status word in its colour takes the place of the power
    // reading.
    final String output = outputW > 0.0 ? "&a" + power(outputW) : colour(status) + status.word();
    String extra = "";
    // Item-fuel kinds show their item count. Fluid-fed kinds show the network's volume and their
    // burn rate. Wind and solar add nothing.
    if (GeneratorFuel.sourceOf(kind).isPresent()) {
      extra = "  &7fuel " + fuel;
    } else if (kind.fluid().isPresent()) {
      extra = "  &7network " + FluidPhysics.volume(litres)
          + "  &7" + FluidPhysics.rate(kind.litresPerSecond());
    }
    // Everything goes on one line, even though a list is returned.
    return List.of("&f" + name(kind) + "  " + output + extra);
  }

  /**
   * Builds a power reading.
   *
   * @param outputW watts
   * @return the power as text
   */
  public static String power(final double outputW) {
    return Units.powerText(outputW);
  }

  /**
   * @return the colour for a status: green while running, yellow when it needs water, red without
   *     fuel or water, gray when closed or at night
   */
  public static String colour(final GeneratorStatus status) {
    return switch (status) {
      case RUNNING -> "&a";
      case NO_FUEL -> "&c";
      case NOT_UNDERWATER -> "&e";
      case NO_WATER -> "&c";
      case CLOSED, NIGHT -> "&7";
    };
  }

  /** @return the title on the stack that names what the generator gives now */
  public static String outputTitle(final double outputW) {
    return "&fOutput " + (outputW > 0.0 ? "&a" : "&7") + power(outputW);
  }

  /** @return the title on the stack that counts lifetime production */
  public static String producedTitle(final double totalWh) {
    return "&fProduced &e" + Units.energyText(totalWh);
  }

  /**
   * @return the title on the fuel stack, saying in items what the slot holds.
   *     A generator fed from the oil network takes no items and says so.
   */
  public static String fuelTitle(final GeneratorKind kind, final int items) {
    // The fluid check comes first. A kind with a fluid reads "No fuel item" whether or not it also
    // has a fuel source.
    if (kind.fluid().isPresent()) {
      return "&fNo fuel item";
    }
    if (GeneratorFuel.sourceOf(kind).isEmpty()) {
      return "&fNo fuel needed";
    }
    // Only exactly 1 is singular, so 0 reads "0 items".
    return "&fFuel &e" + items + (items == 1 ? " item" : " items");
  }

  /**
   * @return the title on the stack that counts the litres in the oil network this generator draws
   *     from
   */
  public static String networkTitle(final double litres) {
    return "&fNetwork &e" + FluidPhysics.volume(litres);
  }

  /**
   * @return the lore under the network stack: how fast this engine burns and how long each litre
   *     lasts it.
   */
  public static List<String> networkLore(final GeneratorKind kind) {
    return List.of(
        "&7Burns " + FluidPhysics.rate(kind.litresPerSecond()) + " at full power.",
        "&7One litre lasts " + duration(kind.burnSeconds()) + ".",
        "&8Drawn from the oil network while it runs.");
  }

  /**
   * @param kind             what it burns
   * @param remainingSeconds seconds the item in flight has left, 0 for a fuel with no item
   * @return the lore under the fuel stack
   */
  public static List<String> fuelLore(final GeneratorKind kind, final double remainingSeconds) {
    // Every kind without a fuel source gets this line, a fluid-fed kind included.
    if (GeneratorFuel.sourceOf(kind).isEmpty()) {
      return List.of("&7Wind and sun cost nothing to run.");
    }
    final String burning = remainingSeconds > 0.0
        ? "&7Burning: " + duration(remainingSeconds) + " left on this item."
        : "&7No item is burning.";
    return List.of(burning, "&8The fuel slot is the store while this menu is open.");
  }

  /** @return the title on the stack that states the generator's reason, in its own colour */
  public static String statusTitle(final GeneratorStatus status) {
    return "&fStatus: " + colour(status) + status.word();
  }

  /**
   * Renders a second count for a player: seconds while short, clock-style once it is an hour or
   * more.
   *
   * @param seconds a duration, rounded up to the next whole second
   * @return it as {@code 47 s} or {@code 2:00:00}
   */
  public static String duration(final double seconds) {
    // The duration is rounded up and never negative: 46.2 gives "47 s", and -3 gives "0 s".
    final long whole = (long) Math.ceil(Math.max(0.0, seconds));
    // The hour test uses the unrounded value. So 3599.5 prints "3600 s", while 3725 prints
    // "1:02:05" and 7200 prints "2:00:00".
    if (seconds >= SECONDS_PER_HOUR) {
      return String.format(
          Locale.ROOT, "%d:%02d:%02d", whole / 3600, (whole / 60) % 60, whole % 60);
    }
    return whole + " s";
  }
}

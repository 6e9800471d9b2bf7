package io.corefactory.core.water;

import io.corefactory.core.hologram.Tone;

import java.util.List;

/**
 * The five lines a pump shows on its hologram.
 *
 * <p>Text carries colour codes: {@code &c} reads red, {@code &e} yellow,
 * {@code &a} green.
 */
public final class PumpHologram {

  /** How many lines a pump draws. */
  public static final int LINES = 5;

  /**
   * Not instantiable; only the static methods are used.
   */
  private PumpHologram() {}

  /**
   * What the grid said about one pump last tick, plus what the pump said about
   * itself.
   *
   * @param level pump level, 1 to 5
   * @param delivered water delivered by this pump
   * @param capacity what this level pushes when nothing runs short
   * @param source water source available to this pump
   * @param minimum the source this pump needs to run
   * @param running whether the pump ran last tick
   * @param gridConnected whether this pump is on a power grid
   * @param satisfaction granted over demanded, for a powered level
   * @param demandW power demanded, for a powered level
   * @param fuelItems fuel items held by a level 1 pump
   */
  public record Reading(
      int level,
      double delivered,
      double capacity,
      int source,
      int minimum,
      boolean running,
      boolean gridConnected,
      double satisfaction,
      int demandW,
      int fuelItems) {}

  /**
   * What the pump is doing this tick.
   *
   * <p>Running wins. Otherwise the status names why it has stopped.
   */
  public static PumpStatus status(Reading reading) {
    // Running wins even when the source reads below the minimum.
    if (reading.running()) {
      return PumpStatus.PUMPING;
    }
    // A source exactly at the minimum is enough.
    var hasSource = reading.source() >= reading.minimum();
    // Powered levels report a missing grid before a missing source, so a pump short of both shows
    // no grid.
    if (PumpLevels.powered(reading.level())) {
      if (!reading.gridConnected()) {
        return PumpStatus.NO_GRID;
      }
      if (!hasSource) {
        return PumpStatus.NO_SOURCE;
      }
      // On a grid, with source, and still stopped: the only reason left is power.
      return PumpStatus.NO_POWER;
    }
    if (!hasSource) {
      return PumpStatus.NO_SOURCE;
    }
    // Levels 1 and 2 burn: level 2 stops for diesel, level 1 for fuel items.
    return PumpFuel.drawsFluid(reading.level()) ? PumpStatus.NO_DIESEL : PumpStatus.NO_FUEL;
  }

  /** The tone of the pump's current status. */
  public static Tone tone(Reading reading) {
    return status(reading).tone();
  }

  /**
   * The five lines, top to bottom: name, status, delivered against capacity,
   * source, and what the pump runs on.
   */
  public static List<String> lines(Reading reading) {
    // The last line follows the same powered test as the status, so the two agree on what the pump
    // runs on.
    var powerOrFuel =
        PumpLevels.powered(reading.level())
            ? powerLine(reading)
            : WaterText.fuel(reading.level(), reading.fuelItems(), reading.running());
    return List.of(
        WaterText.title(reading.level()),
        WaterText.status(status(reading)),
        WaterText.flow(reading.delivered(), reading.capacity()),
        WaterText.source(reading.source(), reading.minimum()),
        powerOrFuel);
  }

  /**
   * The power line of a powered pump.
   *
   * <p>Reports a missing grid first, then a missing source, and otherwise the
   * power satisfaction against demand.
   */
  static String powerLine(Reading reading) {
    // Same check order as status, so this line never names a different reason than the status
    // line.
    if (!reading.gridConnected()) {
      return WaterText.noGrid();
    }
    if (reading.source() < reading.minimum()) {
      return WaterText.noSource();
    }
    return WaterText.power(reading.satisfaction(), reading.demandW());
  }
}

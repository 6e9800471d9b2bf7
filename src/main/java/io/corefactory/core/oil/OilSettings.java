package io.corefactory.core.oil;

import io.corefactory.core.config.ConfigValues;

import java.util.Map;

/**
 * How much a tube holds and how fast it moves, parsed from
 * {@code oil.*} in the config.
 *
 * @param tubeCapacityLitres      litres each tube holds
 * @param pipeFlowLitresPerSecond a pipe's flow, in litres a second
 */
public record OilSettings(double tubeCapacityLitres, double pipeFlowLitresPerSecond) {

  public static final String SECTION = "oil";

  /** What a tube holds. */
  public static final double DEFAULT_TUBE_CAPACITY_LITRES = 100;

  /** What a pipe carries, in litres a second. */
  public static final double DEFAULT_PIPE_FLOW_LITRES_PER_SECOND = 4;

  public OilSettings {
    // Capacity must be above 0, while a flow of 0 is accepted below.
    if (!Double.isFinite(tubeCapacityLitres) || tubeCapacityLitres <= 0) {
      throw new IllegalArgumentException(
          "tube-capacity-litres must be finite and above 0, got "
              + tubeCapacityLitres);
    }
    if (!Double.isFinite(pipeFlowLitresPerSecond) || pipeFlowLitresPerSecond < 0) {
      throw new IllegalArgumentException(
          "pipe-flow-litres-per-second must be finite and 0 or more, got "
              + pipeFlowLitresPerSecond);
    }
  }

  public static OilSettings defaults() {
    return new OilSettings(
        DEFAULT_TUBE_CAPACITY_LITRES, DEFAULT_PIPE_FLOW_LITRES_PER_SECOND);
  }

  /** A missing, mistyped or nonsensical value keeps its default instead. */
  public static OilSettings from(Map<String, Object> config) {
    Map<String, Object> oil = ConfigValues.optionalSection(config, SECTION);
    // With no oil section, every value is the default.
    if (oil == null) {
      return defaults();
    }
    double capacity = ConfigValues.number(
        oil, "tube-capacity-litres", DEFAULT_TUBE_CAPACITY_LITRES);
    double flow = ConfigValues.number(
        oil, "pipe-flow-litres-per-second", DEFAULT_PIPE_FLOW_LITRES_PER_SECOND);
    // The values are checked again here, so a bad config value falls back to its default instead
    // of reaching the constructor's exception. A capacity of -5 becomes 100. NaN or infinite
    // values become the default too.
    return new OilSettings(
        Double.isFinite(capacity) && capacity > 0
            ? capacity : DEFAULT_TUBE_CAPACITY_LITRES,
        Double.isFinite(flow) && flow >= 0
            ? flow : DEFAULT_PIPE_FLOW_LITRES_PER_SECOND);
  }
}

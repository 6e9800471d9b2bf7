/*
 * Holds the water network's tuning values and checks them in the compact constructor, so every
 * instance has tick intervals and minimums of at least 1 and exactly PumpLevels.MAX_LEVEL
 * non-negative entries in each pump list. from reads the config's water section, raises integers
 * to 1 and swaps an invalid flow or power list for the default before constructing, so those
 * constructor checks pass for config input. defaults builds from the compiled constants, and
 * flowTable hands out the flow list as an array.
 */
package io.corefactory.core.water;

import io.corefactory.core.config.ConfigValues;

import java.util.List;
import java.util.Map;

/**
 * The tunable values behind the water network, read from the config.
 */
public record WaterSettings(
        int sourceMinBlocks,
        int sourceCheckTicks,
        int solveTicks,
        List<Double> pumpFlow,
        List<Integer> pumpPowerW,
        int unitPerProcessRun) {

    /** The {@code config.yml} section these are read from. */
    public static final String SECTION = "water";

    public static final int DEFAULT_SOURCE_MIN_BLOCKS = 100;
    public static final int DEFAULT_SOURCE_CHECK_TICKS = 200;
    public static final int DEFAULT_SOLVE_TICKS = 5;
    public static final int DEFAULT_UNIT_PER_PROCESS_RUN = 1;

    /**
     * The constructor needs exactly PumpLevels.MAX_LEVEL entries in each list, so defaults()
     * builds only while these lengths match that constant.
     */
    private static final List<Double> DEFAULT_FLOW = List.of(2.0, 4.0, 8.0, 12.0, 16.0);
    private static final List<Integer> DEFAULT_POWER = List.of(0, 0, 60_000, 120_000, 240_000);

    public WaterSettings {
        if (sourceMinBlocks < 1) {
            throw new IllegalArgumentException("source-min-blocks must be at least 1, got " + sourceMinBlocks);
        }
        if (sourceCheckTicks < 1 || solveTicks < 1) {
            throw new IllegalArgumentException("the water tick intervals must be at least 1");
        }
        if (unitPerProcessRun < 1) {
            throw new IllegalArgumentException("unit-per-process-run must be at least 1, got "
                    + unitPerProcessRun);
        }
        if (pumpFlow.size() != PumpLevels.MAX_LEVEL || pumpPowerW.size() != PumpLevels.MAX_LEVEL) {
            throw new IllegalArgumentException("pump-flow and pump-power-w need 5 values");
        }
        for (double flow : pumpFlow) {
            // NaN passes the flow < 0 test but fails isFinite, so both tests are needed to reject
            // it along with the infinities.
            if (flow < 0 || !Double.isFinite(flow)) {
                throw new IllegalArgumentException("pump-flow must be finite and 0 or more, got " + flow);
            }
        }
        for (int power : pumpPowerW) {
            if (power < 0) {
                throw new IllegalArgumentException("pump-power-w must be 0 or more, got " + power);
            }
        }
        // Stored as unmodifiable copies, so later changes to the caller's lists do not reach these
        // settings.
        pumpFlow = List.copyOf(pumpFlow);
        pumpPowerW = List.copyOf(pumpPowerW);
    }

    /** The compiled-in settings. */
    public static WaterSettings defaults() {
        return new WaterSettings(DEFAULT_SOURCE_MIN_BLOCKS, DEFAULT_SOURCE_CHECK_TICKS,
                DEFAULT_SOLVE_TICKS, DEFAULT_FLOW, DEFAULT_POWER, DEFAULT_UNIT_PER_PROCESS_RUN);
    }

    /**
     * Reads these settings. The flow and power lists fall back to the defaults
     * unless each holds five valid values; every integer is raised to at least 1.
     *
     * @param config the parsed {@code config.yml}
     * @return the settings
     */
    public static WaterSettings from(Map<String, Object> config) {
        Map<String, Object> water = ConfigValues.section(config, SECTION);
        WaterSettings fallback = defaults();
        List<Double> flow = ConfigValues.numberList(water, "pump-flow", List.of());
        List<Integer> power = ConfigValues.integerList(water, "pump-power-w", List.of());
        // A list that is absent (empty by default), has the wrong length, or has any negative or
        // non-finite entry is replaced whole. For example, a four-value pump-flow yields the
        // entire default flow list, not a padded one.
        boolean flowOk = flow.size() == PumpLevels.MAX_LEVEL
                && flow.stream().allMatch(value -> value >= 0 && Double.isFinite(value));
        boolean powerOk = power.size() == PumpLevels.MAX_LEVEL && power.stream().allMatch(value -> value >= 0);
        return new WaterSettings(
                Math.max(1, ConfigValues.integer(water, "source-min-blocks", DEFAULT_SOURCE_MIN_BLOCKS)),
                Math.max(1, ConfigValues.integer(water, "source-check-ticks", DEFAULT_SOURCE_CHECK_TICKS)),
                Math.max(1, ConfigValues.integer(water, "solve-ticks", DEFAULT_SOLVE_TICKS)),
                flowOk ? flow : fallback.pumpFlow(),
                powerOk ? power : fallback.pumpPowerW(),
                Math.max(1, ConfigValues.integer(water, "unit-per-process-run",
                        DEFAULT_UNIT_PER_PROCESS_RUN)));
    }

    /** The pump flow values as an array. */
    public double[] flowTable() {
        // A fresh array on each call, so a caller can change it without touching pumpFlow.
        double[] table = new double[pumpFlow.size()];
        for (int i = 0; i < table.length; i++) {
            table[i] = pumpFlow.get(i);
        }
        return table;
    }
}

package io.corefactory.core.energy;

import io.corefactory.core.oil.Fluid;

/**
 * Energy constants. Minecraft ticks 20 to a second, so a tick is 0.05 s.
 */
public final class EnergyTable {
    /**
     * Static holder of constants; it is never instantiated.
     */
    private EnergyTable() {}

    public static final int TICKS_PER_SECOND = 20;
    /**
     * 1.0 / 20 = 0.05 s. The 1.0 keeps this from being integer division, which would give 0.
     */
    public static final double SECONDS_PER_TICK = 1.0 / TICKS_PER_SECOND;
    /** A full day-night cycle: 20 minutes at real time. */
    public static final long DAY_TICKS = 24_000;
    /** Peak of the sun's arc. */
    public static final long NOON_TICK = 6_000;
    /** The sun has set from here. */
    public static final long NIGHT_START_TICK = 13_000;
    /**
     * Night runs from 13,000 to 23,000 ticks: 10,000 ticks, or 500 s.
     */
    public static final long NIGHT_END_TICK = 23_000;

    // Terminal sizes (half-side, blocks) and their current ceilings
    public static final int SMALL_HALF_SIDE = 5;
    /**
     * A larger half-side carries a higher current ceiling. At 5, 9, 15, 25 and 40 blocks the
     * ceilings are 100, 400, 1,600, 4,000 and 10,000 A.
     */
    public static final double SMALL_MAX_CURRENT_A = 100;
    public static final int MEDIUM_HALF_SIDE = 9;
    public static final double MEDIUM_MAX_CURRENT_A = 400;
    public static final int LARGE_HALF_SIDE = 15;
    public static final double LARGE_MAX_CURRENT_A = 1600;
    public static final int HUGE_HALF_SIDE = 25;
    public static final double HUGE_MAX_CURRENT_A = 4000;
    public static final int COLOSSAL_HALF_SIDE = 40;
    public static final double COLOSSAL_MAX_CURRENT_A = 10000;

    /** Maximum length of a single cable, in blocks. */
    public static final int WIRE_MAX_LENGTH = 24;

    /** Battery I: capacity, and the power at which it accepts or gives. */
    public static final double ACCUMULATOR_I_CAPACITY_WH = 5_000;
    /**
     * Capacity over power gives the time for a full charge or discharge: 5,000 Wh at 5,000 W takes
     * 1 h.
     */
    public static final double ACCUMULATOR_I_POWER_W = 5_000;
    /** Battery II. */
    public static final double ACCUMULATOR_II_CAPACITY_WH = 20_000;
    public static final double ACCUMULATOR_II_POWER_W = 20_000;
    /** Battery III. */
    public static final double ACCUMULATOR_III_CAPACITY_WH = 80_000;
    /**
     * 80,000 Wh at 60,000 W takes about 1.33 h to fill or empty.
     */
    public static final double ACCUMULATOR_III_POWER_W = 60_000;
    /** Battery IV, 200 kW. */
    public static final double ACCUMULATOR_IV_CAPACITY_WH = 320_000;
    /**
     * 320,000 Wh at 200,000 W takes 1.6 h to fill or empty.
     */
    public static final double ACCUMULATOR_IV_POWER_W = 200_000;
    /** Battery V, twice IV twice over, 800 kW. */
    public static final double ACCUMULATOR_V_CAPACITY_WH = 1_280_000.0;
    /**
     * Four times IV in both capacity and power, so it also takes 1.6 h.
     */
    public static final double ACCUMULATOR_V_POWER_W = 800_000.0;
    /** Round-trip efficiency. */
    public static final double ACCUMULATOR_ROUND_TRIP = 0.90;

    /** Wind: the wind turbine's rated power. */
    public static final double WIND_RATED_W = 3_000;
    /** Wind below this contributes zero (cut-in). */
    public static final double WIND_MIN_SPEED_MS = 3.0;
    /** Wind above this saturates at rated (rated speed). */
    public static final double WIND_MAX_SPEED_MS = 12.0;
    /**
     * These are the same 3 m/s as WIND_MIN_SPEED_MS. The cut-out is 25 m/s.
     */
    public static final double WIND_CUT_IN_MS = 3.0;
    public static final double WIND_CUT_OUT_MS = 25.0;
    public static final double AIR_DENSITY_KG_M3 = 1.225;
    public static final double WIND_ROTOR_RADIUS_M = 2.0;
    public static final double WIND_POWER_COEFFICIENT = 0.35;
    /** Fewer open blocks above it and it produces nothing. */
    public static final int WIND_MIN_OPEN_BLOCKS = 6;
    /**
     * OpenAir.open() requires both this height and WIND_MIN_OPEN_BLOCKS.
     */
    public static final int WIND_MIN_Y = 96;

    /** Wind sky period, in ticks. */
    public static final long WIND_PERIOD_TICKS = DAY_TICKS;
    /** Length of one cell of the noisy component: 200 ticks, 10 s. */
    public static final long WIND_NOISE_CELL_TICKS = 200;
    /**
     * These two weights sum to 1.0. A 200-tick noise cell gives 120 cells per 24,000-tick period.
     */
    public static final double WIND_SINE_WEIGHT = 0.6;
    public static final double WIND_NOISE_WEIGHT = 0.4;

    /** Solar: panel area, in m². */
    public static final double SOLAR_PANEL_AREA_M2 = 1.6;
    /** Conversion efficiency (fraction, not percentage). */
    public static final double SOLAR_EFFICIENCY = 0.20;
    /** Irradiance at noon under a clear sky, W/m². */
    public static final double IRRADIANCE_PEAK_W_M2 = 1_000.0;

    /** Charcoal: rated power. */
    public static final double CHARCOAL_RATED_W = 25_000;
    /** Energy per charcoal: 3 MJ. */
    public static final double CHARCOAL_FUEL_J = 3_000_000;
    /**
     * One charcoal yields 3,000,000 J × 0.25 = 750,000 J of electricity. At 25,000 W that burns
     * for 30 s.
     */
    public static final double CHARCOAL_EFFICIENCY = 0.25;
    public static final double PETROLEUM_RATED_W = 80_000;
    /**
     * This is per litre. For the fluid kinds, one litre is the unit that GeneratorKind treats as
     * an item.
     */
    public static final double PETROLEUM_FUEL_J = Fluid.PETROLEUM.joulesPerLitre();
    public static final double PETROLEUM_EFFICIENCY = 0.35;
    public static final double DIESEL_RATED_W = 150_000;
    public static final double DIESEL_FUEL_J = Fluid.DIESEL.joulesPerLitre();
    public static final double DIESEL_EFFICIENCY = 0.40;
    /** Nuclear: rated power. */
    public static final double NUCLEAR_RATED_W = 2_000_000.0;
    /** Energy in a nuclear fuel rod, Wh. */
    public static final double NUCLEAR_ROD_WH = 3.56E08;
    /** The lab's electric tool demand, W. */
    public static final double LAB_TOOL_DEMAND_W = 4_000;

    /** Drill demand per level, W. */
    private static final double[] DRILL_DEMAND_W = {15_000, 25_000, 40_000, 60_000, 90_000};

    /**
     * Levels are 1-based, 1 to 5. Level 3 draws 40,000 W. Any other level throws instead of
     * reading outside the array.
     */
    public static double drillDemandW(int level) {
        if (level < 1 || level > DRILL_DEMAND_W.length) {
            throw new IllegalArgumentException(
                "drill level must be from 1 to " + DRILL_DEMAND_W.length + ": " + level);
        }
        return DRILL_DEMAND_W[level - 1];
    }
}

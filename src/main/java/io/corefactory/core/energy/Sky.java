package io.corefactory.core.energy;

/**
 * The sun and the wind, as pure functions of the world tick and seed.
 */
final class Sky {

    private Sky() {
    }

    /** The time of day, from 0 to {@link EnergyTable#DAY_TICKS}. */
    static long dayTicks(long worldTick) {
        return Math.floorMod(worldTick, EnergyTable.DAY_TICKS);
    }

    /**
     * Irradiance: zero through the night, rising from sunrise to its peak at noon and falling to
     * zero at sunset, along a cosine.
     */
    static double irradianceWPerM2(long dayTick) {
        if (dayTick >= EnergyTable.NIGHT_START_TICK && dayTick < EnergyTable.NIGHT_END_TICK) {
            return 0.0;
        }
        long t = dayTick >= EnergyTable.NIGHT_END_TICK ? dayTick - EnergyTable.DAY_TICKS : dayTick;
        double halfDay = EnergyTable.NIGHT_START_TICK - EnergyTable.NOON_TICK;
        double x = (t - EnergyTable.NOON_TICK) / halfDay;
        return Math.max(0.0, EnergyTable.IRRADIANCE_PEAK_W_M2 * Math.cos(Math.PI / 2 * x));
    }

    static double solarOutputW(double irradianceWPerM2) {
        return irradianceWPerM2 * EnergyTable.SOLAR_PANEL_AREA_M2 * EnergyTable.SOLAR_EFFICIENCY;
    }

    /**
     * A turbine's output: nothing without open air; otherwise the wind speed, a blend of a slow sine
     * and seeded gusts scaled up to the cut-out speed, drives the rotor's power, held at rated from
     * the rated speed and zero outside cut-in to cut-out.
     */
    static double windOutputW(OpenAir air, long worldTick, long seed) {
        if (!air.open()) {
            return 0.0;
        }
        double sine = 0.5 + 0.5 * Math.sin(2 * Math.PI * worldTick / EnergyTable.WIND_PERIOD_TICKS);
        double blend = EnergyTable.WIND_SINE_WEIGHT * sine + EnergyTable.WIND_NOISE_WEIGHT * noise(worldTick, seed);
        double speed = blend * EnergyTable.WIND_CUT_OUT_MS;
        if (speed < EnergyTable.WIND_CUT_IN_MS || speed >= EnergyTable.WIND_CUT_OUT_MS) {
            return 0.0;
        }
        if (speed >= EnergyTable.WIND_MAX_SPEED_MS) {
            return EnergyTable.WIND_RATED_W;
        }
        double r = EnergyTable.WIND_ROTOR_RADIUS_M;
        double power = 0.5 * EnergyTable.AIR_DENSITY_KG_M3 * Math.PI * r * r
                * EnergyTable.WIND_POWER_COEFFICIENT * speed * speed * speed;
        return Math.min(power, EnergyTable.WIND_RATED_W);
    }

    /** Value noise from 0 to 1: a seeded value per cell, eased from one cell to the next. */
    private static double noise(long worldTick, long seed) {
        long cell = Math.floorDiv(worldTick, EnergyTable.WIND_NOISE_CELL_TICKS);
        double t = (double) Math.floorMod(worldTick, EnergyTable.WIND_NOISE_CELL_TICKS) / EnergyTable.WIND_NOISE_CELL_TICKS;
        double eased = t * t * (3 - 2 * t);
        double a = cellValue(cell, seed);
        return a + (cellValue(cell + 1, seed) - a) * eased;
    }

    private static double cellValue(long cell, long seed) {
        long h = seed ^ (cell * 0x9E3779B97F4A7C15L);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }
}

package io.corefactory.core.logistics;

public final class LogisticsTable {

    public static final int BELT_CAPACITY = 4;

    public static final int PICKER_DELAY_TICKS = 10;

    /**
     * 10 / 20.0 gives 0.5 seconds; the floating divisor avoids integer division.
     */
    public static final double PICKER_DELAY_SECONDS = PICKER_DELAY_TICKS / 20.0;

    private LogisticsTable() {
    }

    /**
     * Belt speed doubles with each level: 1.875, 3.75, then 7.5 blocks per second.
     */
    public static double beltSpeedBlocksPerSecond(LogisticsLevel level) {
        return switch (level) {
            case I -> 1.875;
            case II -> 3.75;
            case III -> 7.5;
            case IV, V -> throw noBelt(level);
        };
    }

    public static double beltPowerW(LogisticsLevel level) {
        return switch (level) {
            case I -> 200.0;
            case II -> 400.0;
            case III -> 800.0;
            case IV, V -> throw noBelt(level);
        };
    }

    /**
     * Rates double per level from 1 to 16 items per second. The network uses the reciprocal as the
     * cooldown, for example 0.25 s at level III.
     */
    public static double pickerItemsPerSecond(LogisticsLevel level) {
        return switch (level) {
            case I -> 1.0;
            case II -> 2.0;
            case III -> 4.0;
            case IV -> 8.0;
            case V -> 16.0;
        };
    }

    public static double pickerPowerW(LogisticsLevel level) {
        return switch (level) {
            case I -> 100.0;
            case II -> 200.0;
            case III -> 400.0;
            case IV -> 800.0;
            case V -> 1600.0;
        };
    }

    public static double splitterItemsPerSecond(LogisticsLevel level) {
        return switch (level) {
            case I -> 2.0;
            case II -> 4.0;
            case III -> 8.0;
            case IV, V -> throw noSplitter(level);
        };
    }

    /**
     * Rises by 500 W per level rather than doubling.
     */
    public static double splitterPowerW(LogisticsLevel level) {
        return switch (level) {
            case I -> 500.0;
            case II -> 1000.0;
            case III -> 1500.0;
            case IV, V -> throw noSplitter(level);
        };
    }

    public static double duplexItemsPerSecond(LogisticsLevel level) {
        return switch (level) {
            case I -> 7.5;
            case II -> 15.0;
            case III -> 22.5;
            case IV, V -> throw noDuplex(level);
        };
    }

    public static double duplexPowerW(LogisticsLevel level) {
        return switch (level) {
            case I -> 500.0;
            case II -> 1000.0;
            case III -> 1500.0;
            case IV, V -> throw noDuplex(level);
        };
    }

    /**
     * These return the exception rather than throw it, so the switch arms can write throw
     * noBelt(level).
     */
    private static IllegalArgumentException noBelt(LogisticsLevel level) {
        return new IllegalArgumentException("a belt has no level " + level);
    }

    private static IllegalArgumentException noSplitter(LogisticsLevel level) {
        return new IllegalArgumentException("a splitter has no level " + level);
    }

    private static IllegalArgumentException noDuplex(LogisticsLevel level) {
        return new IllegalArgumentException("a belt duplex has no level " + level);
    }
}

package io.corefactory.paper.energy;

import io.corefactory.core.energy.ChartMode;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/** The rules for chart names, chart limits and chart modes. */
public final class ChartRules {

    public static final int MAX_NAME_LENGTH = 24;

    /**
     * The 24 here must equal MAX_NAME_LENGTH, which is the limit the error message quotes.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,24}");

    public enum Verdict {
        OK,
        GRID_FULL,
        SERVER_FULL
    }

    private ChartRules() {}

    public static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** The per-grid limit is checked before the server-wide one. */
    public static Verdict canCreate(
        int chartsOnGrid, int chartsTotal, int perGridLimit, int totalLimit
    ) {
        // A count equal to the limit already refuses, so a limit of 0 forbids every chart. When
        // both limits are reached, GRID_FULL is the answer.
        if (chartsOnGrid >= perGridLimit) {
            return Verdict.GRID_FULL;
        }
        if (chartsTotal >= totalLimit) {
            return Verdict.SERVER_FULL;
        }
        return Verdict.OK;
    }

    /** The mode a click on the chart brings: satisfaction, production, storage, then round again. */
    public static ChartMode next(ChartMode mode) {
        // This switch has no default, so adding a ChartMode will not compile until its successor
        // is chosen here.
        return switch (mode) {
            case SATISFACTION -> ChartMode.PRODUCTION;
            case PRODUCTION -> ChartMode.STORAGE;
            case STORAGE -> ChartMode.SATISFACTION;
        };
    }

    /** Reads a mode word in any case; empty if it names no mode. */
    public static Optional<ChartMode> parseMode(String word) {
        if (word == null) {
            return Optional.empty();
        }
        try {
            // Trimming and Locale.ROOT upper-casing let " Storage " match regardless of the
            // server's locale. valueOf throws for any other word.
            return Optional.of(ChartMode.valueOf(word.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException unknown) {
            return Optional.empty();
        }
    }

    public static String word(ChartMode mode) {
        // Gives the lower-case word that parseMode reads back.
        return mode.name().toLowerCase(Locale.ROOT);
    }
}

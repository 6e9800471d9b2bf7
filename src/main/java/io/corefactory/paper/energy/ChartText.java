/*
 * Builds the text lines of a chart board from a grid's sample history and its current sample: a
 * title, graph rows drawn by ChartRenderer, the axis, and one value line. Satisfaction and storage
 * are plotted as percentages against a fixed top of 100. Production plots supply and load in
 * kilowatts as two half-height blocks that share one top, so the two can be compared on the same
 * scale. With no current sample, the value line reads "no grid".
 */
package io.corefactory.paper.energy;

import io.corefactory.core.energy.ChartHistory;
import io.corefactory.core.energy.ChartMode;
import io.corefactory.core.energy.ChartRenderer;
import io.corefactory.core.energy.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

/**
 * A chart's board as text: a title, the mode's graph, the axis under it and the current value.
 */
public final class ChartText {

    /** Columns of a graph row. */
    public static final int WIDTH = 30;

    /** Graph rows on a board; the production board splits them between supply and load. */
    public static final int GRAPH_ROWS = 8;

    public static final int TWO_SERIES_MIN_ROWS = 6;

    /** Title, graph rows, axis and value line. */
    public static final int LINES = 11;

    private static final String NO_GRID = "&7no grid";

    private ChartText() {}

    /** A chart's whole board. */
    public static List<String> lines(
        String name, ChartMode mode, List<ChartHistory.Sample> samples, ChartHistory.Sample current) {
        // LINES is only the starting capacity; every mode gives 1 title, GRAPH_ROWS graph rows, 1
        // axis and 1 value line, which is 11.
        List<String> lines = new ArrayList<>(LINES);
        lines.add("&6" + name + " &7- " + title(mode));
        switch (mode) {
            // Satisfaction is held as a fraction, so 0.75 is drawn as 75 against the top of 100.
            case SATISFACTION -> lines.addAll(block(values(samples, s -> s.satisfaction() * 100), 100, GRAPH_ROWS, "100%"));
            case STORAGE -> lines.addAll(block(values(samples, ChartText::storagePercent), 100, GRAPH_ROWS, "100%"));
            case PRODUCTION -> lines.addAll(production(samples));
        }
        lines.add(ChartRenderer.axis(WIDTH));
        lines.add(valueLine(mode, current));
        // Returned as an unmodifiable copy.
        return List.copyOf(lines);
    }

    private static String title(ChartMode mode) {
        return switch (mode) {
            case SATISFACTION -> "Satisfaction";
            case STORAGE -> "Storage";
            case PRODUCTION -> "Production";
        };
    }

    private static List<String> production(List<ChartHistory.Sample> samples) {
        List<Double> supply = values(samples, s -> Units.kilowatts(s.supplyW()));
        List<Double> load = values(samples, s -> Units.kilowatts(s.loadW()));
        // Both blocks share the larger peak; for example, supply peaking at 12 kW and load at 8 kW
        // draws both against 12.
        double top = Math.max(peak(supply), peak(load));
        // 8 / 2 gives 4 rows for each block.
        int rows = GRAPH_ROWS / 2;
        List<String> lines = new ArrayList<>(GRAPH_ROWS);
        lines.addAll(block(supply, top, rows, "supply"));
        lines.addAll(block(load, top, rows, "load"));
        return lines;
    }

    /** One graph block, with its label on the first row and a zero on the last. */
    private static List<String> block(List<Double> values, double top, int rows, String topLabel) {
        List<String> bars = ChartRenderer.bars(values, top, WIDTH, rows);
        List<String> lines = new ArrayList<>(rows);
        for (int row = 0; row < rows; row++) {
            // The first row gets the block label, the last row gets 0, and the rows between are
            // blank; if there is only one row, the label is used.
            String label = row == 0 ? topLabel : row == rows - 1 ? "0" : "";
            lines.add(ChartRenderer.label(label) + bars.get(row));
        }
        return lines;
    }

    private static String valueLine(ChartMode mode, ChartHistory.Sample current) {
        if (current == null) {
            return NO_GRID;
        }
        return switch (mode) {
            case SATISFACTION -> "&f" + Units.percentText(current.satisfaction()) + " satisfied";
            // storagePercent is divided back by 100 because percentText is given a fraction here,
            // as in the satisfaction line.
            case STORAGE -> "&f" + Units.percentText(storagePercent(current) / 100)
                + " of " + Units.energyText(current.capacityWh());
            case PRODUCTION ->
                "&fsupply " + Units.powerText(current.supplyW()) + " &7load " + Units.powerText(current.loadW());
        };
    }

    private static double storagePercent(ChartHistory.Sample sample) {
        // A zero or negative capacity reads as 0 instead of dividing by zero; for example, 50 Wh
        // of 200 Wh gives 25.
        return sample.capacityWh() <= 0 ? 0 : sample.storedWh() / sample.capacityWh() * 100;
    }

    private static List<Double> values(
        List<ChartHistory.Sample> samples, ToDoubleFunction<ChartHistory.Sample> of) {
        List<Double> values = new ArrayList<>(samples.size());
        for (ChartHistory.Sample sample : samples) {
            values.add(of.applyAsDouble(sample));
        }
        return values;
    }

    private static double peak(List<Double> values) {
        // Starts at 0, so an empty or all-negative list gives 0.
        double top = 0;
        for (double value : values) {
            top = Math.max(top, value);
        }
        return top;
    }

    private static String format(double kilowatts) {
        return String.format(Locale.ROOT, "%.1f kW", kilowatts);
    }
}

package io.corefactory.core.energy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renders a {@link ChartHistory} as a block-glyph bar graph, one string per line.
 *
 * <p>Each cell row carries eight levels as U+2581..U+2588.</p>
 */
public final class ChartRenderer {

    /** Width of the y-axis label column, including its trailing space. */
    public static final int LABEL_WIDTH = 9;

    /** Eighth-blocks per cell row. */
    private static final int LEVELS_PER_ROW = 8;
    /**
     * One below the lower eighth block, so BLOCK_BASE + n for n in 1..8 is the glyph with n
     * eighths filled. A cell of 0 is drawn as a space instead.
     */
    private static final char BLOCK_BASE = '\u2580';
    private static final char AXIS_CORNER = '\u2514';
    private static final char AXIS_LINE = '\u2500';

    private ChartRenderer() {}

    /**
     * The full graph, top-down: title, then one labelled line per plot row from row 0 at the top to
     * row {@code rows - 1} at the bottom, then the axis. Shorter histories leave blank columns at the
     * left, so the newest sample is rightmost.
     */
    public static List<String> render(ChartMode mode, List<ChartHistory.Sample> samples,
                                      int width, int rows) {
        // render validates its arguments itself as well as through bars, because the label loop
        // also depends on rows.
        if (width < 1 || rows < 1) {
            throw new IllegalArgumentException("width and rows must be positive: " + width + ", " + rows);
        }

        List<Double> values = new ArrayList<>(samples.size());
        for (ChartHistory.Sample sample : samples) {
            values.add(valueOf(mode, sample));
        }
        // Only the last width values are visible. PRODUCTION scales to the peak of that window,
        // not of the whole history.
        List<Double> window = values.subList(Math.max(0, values.size() - width), values.size());
        double top = topOf(mode, window);

        // bars is given every value and cuts the same window itself, so the scale and the drawn
        // columns line up.
        List<String> graph = bars(values, top, width, rows);
        List<String> lines = new ArrayList<>(rows + 2);
        lines.add(title(mode, samples.isEmpty()));
        for (int row = 0; row < rows; row++) {
            boolean topRow = row == 0;
            boolean bottomRow = row == rows - 1;
            lines.add(labelFor(mode, top, topRow, bottomRow) + graph.get(row));
        }
        lines.add(axis(width));
        return List.copyOf(lines);
    }

    /**
     * Just the plot interior: {@code rows} strings of exactly {@code width} glyphs, the newest column
     * rightmost, scaled so {@code top} fills the full height.
     */
    public static List<String> bars(List<Double> values, double top, int width, int rows) {
        // bars is public, so it repeats the check that render makes.
        if (width < 1 || rows < 1) {
            throw new IllegalArgumentException("width and rows must be positive: " + width + ", " + rows);
        }
        List<Double> window = values.subList(Math.max(0, values.size() - width), values.size());
        // Total eighth-steps over the height. With 4 rows that is 32, and a value at half of top
        // rounds to 16, which fills exactly two rows.
        int levels = rows * LEVELS_PER_ROW;
        int[] heights = new int[width];
        // A history shorter than width leaves offset blank columns at the left, so the newest
        // value lands in the last column.
        int offset = width - window.size();
        for (int i = 0; i < window.size(); i++) {
            double value = window.get(i);
            // When top is 0 or less, every column draws empty rather than dividing by zero, as in
            // PRODUCTION with no supply. Values above top are clamped to full height.
            heights[offset + i] = top <= 0.0 ? 0
                    : (int) Math.round(Math.min(1.0, value / top) * levels);
        }

        List<String> rowsOut = new ArrayList<>(rows);
        // Here row 0 is the bottom cell row. Emitting from rows - 1 down puts the top line first
        // in the list.
        for (int row = rows - 1; row >= 0; row--) { // top row first
            StringBuilder line = new StringBuilder(width);
            for (int column = 0; column < width; column++) {
                // These are the eighths of this column that fall inside this row. A height of 19
                // gives 8, 8 and 3 in rows 0, 1 and 2, and 0 above that.
                int cell = Math.min(LEVELS_PER_ROW, Math.max(0, heights[column] - row * LEVELS_PER_ROW));
                line.append(cell == 0 ? ' ' : (char) (BLOCK_BASE + cell));
            }
            rowsOut.add(line.toString());
        }
        return List.copyOf(rowsOut);
    }

    /** The axis row, indented past the label column. */
    public static String axis(int width) {
        // The line is LABEL_WIDTH + 1 + width characters long, so the corner sits under the first
        // plot column.
        return " ".repeat(LABEL_WIDTH) + AXIS_CORNER + String.valueOf(AXIS_LINE).repeat(width);
    }

    /** The plotted value of one sample, in the display unit of the mode. */
    private static double valueOf(ChartMode mode, ChartHistory.Sample sample) {
        return switch (mode) {
            case SATISFACTION -> sample.satisfaction() * 100.0;
            case PRODUCTION -> Units.kilowatts(sample.supplyW());
            // Without any capacity there is nothing stored; show empty storage.
            case STORAGE -> sample.capacityWh() <= 0.0
                    ? 0.0 : sample.storedWh() / sample.capacityWh() * 100.0;
        };
    }

    /** The scale the visible window is drawn against, in the {@link #valueOf} display unit. */
    private static double topOf(ChartMode mode, List<Double> window) {
        // SATISFACTION and STORAGE always draw against 100. Only PRODUCTION follows the data.
        if (mode != ChartMode.PRODUCTION) {
            return 100.0; // both are percentages on a fixed scale
        }
        double top = 0.0;
        for (double value : window) {
            top = Math.max(top, value);
        }
        return top;
    }

    private static String title(ChartMode mode, boolean empty) {
        String name = switch (mode) {
            case SATISFACTION -> "Satisfaction (%)";
            case PRODUCTION -> "Production (kW)";
            case STORAGE -> "Storage (% of capacity)";
        };
        return empty ? name + " - no samples" : name;
    }

    private static String labelFor(ChartMode mode, double top, boolean topRow, boolean bottomRow) {
        String text = topRow ? switch (mode) {
            // Only the top row shows the scale, and the bottom row always shows "0".
            case SATISFACTION, STORAGE -> String.format(Locale.ROOT, "%.0f%%", top);
            case PRODUCTION -> String.format(Locale.ROOT, "%.1f kW", top);
        } : bottomRow ? "0" : "";
        return label(text);
    }

    /** The y-axis label column: right-aligned, single trailing space. */
    public static String label(String text) {
        // Text of eight characters or fewer fits the 9-wide column. %8s does not truncate, so
        // longer text widens that line.
        return String.format(Locale.ROOT, "%8s ", text);
    }
}

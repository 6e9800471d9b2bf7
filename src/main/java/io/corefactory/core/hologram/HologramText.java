package io.corefactory.core.hologram;

import io.corefactory.core.drill.DrillKind;
import io.corefactory.core.drill.DrillSpec;
import io.corefactory.core.drill.DrillStatus;
import io.corefactory.core.drill.DrillText;
import io.corefactory.core.process.MachineState;

import java.util.List;

/**
 * The hologram's pure text mapping: a progress value to a segmented bar, to a percent, to a block of lines.
 */
public final class HologramText {

    /** The width of every progress bar, in segments. */
    public static final int BAR_WIDTH = 20;

    /** How many lines {@link #forMachine} emits. */
    public static final int MACHINE_LINES = 3;

    /** How many lines {@link #drillLines} emits. */
    public static final int DRILL_LINES = 5;

    /** The filled segment's colour code. */
    private static final String FILLED = "&a";

    /** The empty segment's colour code. */
    private static final String EMPTY = "&8";

    /** The character a segment is drawn with, filled or not. */
    private static final String SEGMENT = "■";

    /** The in-world word for an idle machine, dim so it does not compete with a real status line. */
    private static final String IDLE = "&7idle";

    /** The separator between the percent and the time left. */
    private static final String DOT = "  ·  ";

    /**
     * The slack added before flooring, so that a value that is a whole percent in real arithmetic is not
     * pushed down by float rounding.
     */
    private static final double PERCENT_EPSILON = 1.0e-9;

    private HologramText() {
    }

    /** A fraction clamped to {@code 0.0..1.0}. NaN clamps to 0. */
    public static double clamp(final double fraction) {
        // The NaN test is needed because NaN < 0 is false and Math.min(1.0, NaN) returns NaN.
        if (Double.isNaN(fraction) || fraction < 0) {
            return 0;
        }
        return Math.min(1.0, fraction);
    }

    /**
     * Progress over a total as a fraction. A total of zero or less reads as 0, not as "full".
     */
    public static double fraction(final int progress, final int steps) {
        if (steps <= 0) {
            return 0;
        }
        // Progress past steps clamps to 1, and negative progress clamps to 0.
        return clamp((double) progress / steps);
    }

    /**
     * A {@code width}-segment bar, filled segments in one colour and the rest in another. The filled count
     * rounds to nearest.
     */
    public static String progressBar(final double fraction, final int width) {
        // A width below 1 still draws a single segment.
        final int size = Math.max(1, width);
        // For example, 0.52 * 20 = 10.4 gives 10 filled segments. 0.975 gives 19.5, which rounds
        // to a full bar while percent still shows 97%.
        final int filled = (int) Math.round(clamp(fraction) * size);
        return FILLED + SEGMENT.repeat(filled) + EMPTY + SEGMENT.repeat(size - filled);
    }

    /**
     * The percentage, rounded down, so "100%" shows only at completion.
     */
    public static String percent(final double fraction) {
        // 0.29 * 100 evaluates to 28.999999999999996, so without the epsilon it would floor to 28.
        return (int) Math.floor(clamp(fraction) * 100 + PERCENT_EPSILON) + "%";
    }

    /** A process id reduced to readable words: {@code end_stone_to_obsidian} → {@code End stone to obsidian}. */
    public static String processName(final String processId) {
        final String spaced = processId.replace('_', ' ');
        // Only the first character is uppercased, and an empty id stays empty.
        return spaced.isEmpty() ? spaced : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    /**
     * The machine hologram block, top line first. Exactly {@value #MACHINE_LINES} entries.
     *
     * @param machineName the machine's name, shown while idle
     * @param state       the machine's state
     * @param totalSteps  the running recipe's tick count; ignored while idle
     */
    public static List<String> forMachine(
            final String machineName,
            final MachineState state,
            final int totalSteps
    ) {
        if (state.processId() == null) {
            // While idle, totalSteps is ignored and the bar is always empty.
            return List.of(machineName, progressBar(0, BAR_WIDTH), IDLE);
        }
        // A totalSteps of zero or less shows 0% and "finishing".
        final double fraction = fraction(state.progress(), totalSteps);
        // Progress beyond totalSteps gives 0 remaining, never a negative value.
        final int remaining = Math.max(0, totalSteps - state.progress());
        // Ticks left rounded up to whole seconds.
        final String eta = remaining == 0 ? "finishing" : "about " + (remaining + 19) / 20 + " s";
        return List.of(
                "&f" + processName(state.processId()),
                progressBar(fraction, BAR_WIDTH),
                "&f" + percent(fraction) + "&7" + DOT + eta
        );
    }

    /**
     * The drill hologram block, top line first. Exactly {@value #DRILL_LINES} entries: level and kind, power,
     * state (extraction rate while running), the deposit line, and the stored count.
     *
     * @param kind           the drill kind
     * @param spec           the drill's built level
     * @param efficiency     see {@link DrillText#power}
     * @param status         the drill's status
     * @param itemsPerSecond the extraction rate shown while running
     * @param depositLine    the pre-built deposit line
     * @param stored         items currently stored
     * @param maxStored      the storage cap
     */
    public static List<String> drillLines(
            final DrillKind kind,
            final DrillSpec spec,
            final double efficiency,
            final DrillStatus status,
            final double itemsPerSecond,
            final String depositLine,
            final int stored,
            final int maxStored
    ) {
        // While running, the extraction rate takes the place of the status text.
        final String statusLine = status == DrillStatus.RUNNING
                ? "&7Extracting &f" + DrillText.rate(itemsPerSecond)
                : "&7" + status.text(kind);
        // Always exactly DRILL_LINES entries. List.of rejects null elements, so depositLine must
        // not be null.
        return List.of(
                "&bL" + spec.level() + " " + kind.label(),
                "&7Power: &e" + DrillText.power(efficiency),
                statusLine,
                depositLine,
                "&7Stored &f" + stored + "&7/" + maxStored
        );
    }
}

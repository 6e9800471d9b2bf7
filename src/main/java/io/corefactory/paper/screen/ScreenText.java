package io.corefactory.paper.screen;

import io.corefactory.core.hologram.Tone;
import io.corefactory.core.text.Palette;

import java.util.ArrayList;
import java.util.List;

/**
 * The words on a {@link DeviceScreen}: a blank line, the name as a gradient,
 * a divider, the tinted status, then the caller's lines split into rows.
 */
public final class ScreenText {
    private static final String NAME_OPEN =
            "<gradient:" + Palette.ACCENT.asHexString() + ":" + Palette.BAD.asHexString() + ">";
    private static final String NAME_CLOSE = "</gradient>";

    /** The divider under the name. */
    private static final String SEPARATOR =
            "<hint>" + "─".repeat(12) + "</hint>";

    /** Two spaces: where a line is split into separate rows. */
    private static final String SEGMENT_GAP = "  ";
    /**
     * Replaced before splitting: it holds two-space runs on both sides, and "a  ·  b" would
     * otherwise split into "a", "·" and "b".
     */
    private static final String DOT_GAP = "  ·  ";

    /** Separator between the segments of a multi-segment row. */
    private static final String DOT = " · ";

    private ScreenText() {}

    /**
     * The rows of the board, at most {@link DeviceScreen#MAX_ROWS}. Blank
     * segments are dropped.
     */
    public static List<String> rows(
            String name, String status, Tone tone, List<String> lines) {
        List<String> rows = new ArrayList<>();
        // The four header rows count toward MAX_ROWS, leaving at most seven rows for the caller's
        // lines.
        rows.add("");
        rows.add(NAME_OPEN + name + NAME_CLOSE);
        rows.add(SEPARATOR);
        rows.add(tinted(tone, status));
        for (String line : lines) {
            // split takes a regex. Two spaces contain no metacharacters, and the blank check drops
            // the empty pieces that runs of three or more spaces leave.
            for (String segment : line.replace(DOT_GAP, DOT).split(SEGMENT_GAP)) {
                if (!segment.isBlank()) {
                    rows.add(segment);
                }
            }
        }
        return List.copyOf(rows.subList(0, Math.min(rows.size(), DeviceScreen.MAX_ROWS)));
    }

    static String tinted(Tone tone, String text) {
        // The switch has no default and must name every Tone.
        String tag = switch (tone) {
            case WORKING -> "good";
            case STUCK -> "bad";
            case NEUTRAL -> "warn";
        };
        return "<" + tag + ">" + text + "</" + tag + ">";
    }
}

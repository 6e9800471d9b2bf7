package io.corefactory.paper.config;

import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code # data-version:} stamp on the first line of a shipped data file. A player's file that
 * is older than the bundled one, or carries no stamp, is out of date; one that is newer is left
 * alone but reported. Stamps that match the bundled copy are left alone. Free of Bukkit.
 */
public final class DataVersion {

    /** The data version this build ships. */
    public static final int CURRENT = 12;

    private static final Pattern STAMP = Pattern.compile("#\\s*data-version:\\s*(\\d+)");

    private DataVersion() {}

    /** What to do with a player's file, given the {@code # data-version:} its first line holds. */
    public enum Action {
        /** Older than the bundled file, or missing the stamp: the file is out of date. */
        REPLACE,
        /** The stamps match: nothing to do. */
        KEEP,
        /** Newer than this version understands: leave it as it is, but say so. */
        NEWER
    }

    /**
     * The data version named on a {@code # data-version: N} line, or empty when the line is not
     * that stamp.
     */
    public static OptionalInt parse(String firstLine) {
        // Strips a byte order mark and surrounding whitespace so a file saved with a BOM still
        // parses. matches() needs the whole line to be the stamp, so trailing text makes it empty.
        Matcher matcher = STAMP.matcher(firstLine.replace("\uFEFF", "").trim());
        if (!matcher.matches()) {
            return OptionalInt.empty();
        }
        try {
            return OptionalInt.of(Integer.parseInt(matcher.group(1)));
        } catch (NumberFormatException tooLarge) {
            return OptionalInt.empty();
        }
    }

    /**
     * Decide what to do with a player's file. A file with no stamp at all is treated as older than
     * any build.
     */
    public static Action decide(OptionalInt server, int bundled) {
        // With bundled 12, a stamp of 11 or no stamp gives REPLACE, 12 gives KEEP and 13 gives
        // NEWER.
        if (server.isEmpty() || server.getAsInt() < bundled) {
            return Action.REPLACE;
        }
        return server.getAsInt() == bundled ? Action.KEEP : Action.NEWER;
    }
}

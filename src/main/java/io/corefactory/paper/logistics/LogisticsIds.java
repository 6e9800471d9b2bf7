package io.corefactory.paper.logistics;

import io.corefactory.core.logistics.LogisticsLevel;

import java.util.Optional;

/** The component ids of the logistics device kinds: a kind prefix followed by a level number. */
public final class LogisticsIds {

    /** A logistics device kind: its id prefix and its display title. */
    public enum Kind {
        BELT("belt", "Belt"),
        PICKER("picker", "Picker"),
        SPLITTER("splitter", "Splitter"),
        DUPLEX("belt_duplex", "Belt Duplex");

        private final String prefix;
        private final String title;

        Kind(String prefix, String title) {
            this.prefix = prefix;
            this.title = title;
        }

        public String prefix() {
            return prefix;
        }

        public String title() {
            return title;
        }
    }

    /** A logistics device: which tier of which kind. */
    public record Device(Kind kind, LogisticsLevel level) {
    }

    private LogisticsIds() {
    }

    /** The {@code <prefix>_<n>} id, where n is the level's 1-based position. */
    public static String componentId(Kind kind, LogisticsLevel level) {
        // The first level constant gives suffix 1, for example "belt_1". The of method maps the
        // digit back to this ordinal.
        return kind.prefix() + "_" + (level.ordinal() + 1);
    }

    /** True for a kind that takes the side it touches from the placement aim: a picker and a splitter. */
    public static boolean takesSide(Kind kind) {
        return kind == Kind.PICKER || kind == Kind.SPLITTER;
    }

    /** True for a component id naming a device that takes its side from the placement aim. */
    public static boolean takesSideAim(String componentId) {
        return of(componentId).filter(device -> takesSide(device.kind())).isPresent();
    }

    /** The highest tier a kind can reach: V for a picker, III for the rest. */
    public static LogisticsLevel topLevel(Kind kind) {
        return kind == Kind.PICKER ? LogisticsLevel.V : LogisticsLevel.III;
    }

    /** The device an item is, or empty when it is not a logistics item or is above its kind's top tier. */
    public static Optional<Device> of(String componentId) {
        if (componentId == null) {
            return Optional.empty();
        }
        for (Kind kind : Kind.values()) {
            String start = kind.prefix() + "_";
            // Exactly one character may follow the prefix, so only levels 1 to 9 can be expressed.
            // This length check also keeps "belt_duplex_1" from matching BELT, which lets it reach
            // DUPLEX.
            if (!componentId.startsWith(start) || componentId.length() != start.length() + 1) {
                continue;
            }
            char digit = componentId.charAt(start.length());
            // The number may not pass the position of the kind's top tier. The same number can
            // therefore be a valid picker id but not a valid splitter id.
            if (digit < '1' || digit - '0' > topLevel(kind).ordinal() + 1) {
                continue;
            }
            return Optional.of(new Device(kind, LogisticsLevel.values()[digit - '1']));
        }
        return Optional.empty();
    }
}

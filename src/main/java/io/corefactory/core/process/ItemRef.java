package io.corefactory.core.process;

import java.util.Objects;
import java.util.Optional;

/**
 * Names one thing that processes, inputs or outputs carry.
 *
 * <p>This is a pure value, so recipes stay data: "material:IRON_ORE" is just a kind and a name.
 */
public record ItemRef(Kind kind, String name) {

    /** What sort of thing the name points at. */
    public enum Kind {
        /** A custom item, named by its id. */
        ITEM("item"),
        /** A vanilla material, named by its enum name, for example IRON_ORE. */
        MATERIAL("material");

        private final String prefix;

        Kind(String prefix) { this.prefix = prefix; }

        /** The prefix used in recipe text, for example "item" in "item:steel_ingot". */
        public String prefix() {
            return prefix;
        }
    }

    /**
     * A null kind or name throws NullPointerException, so every ref has both.
     */
    public ItemRef {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(name, "name");
    }

    public static ItemRef item(String id) {
        return new ItemRef(Kind.ITEM, id);
    }

    public static ItemRef material(String name) {
        return new ItemRef(Kind.MATERIAL, name);
    }

    /** Reads "item:steel_ingot" or "material:IRON_ORE"; empty on anything else. */
    public static Optional<ItemRef> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }
        String trimmed = text.trim();
        // Kinds are tried in declaration order. Their prefixes differ, so at most one can match.
        for (Kind kind : Kind.values()) {
            String probe = kind.prefix() + ":";
            // The length check rejects a bare "item:". The text is trimmed first and ends in a
            // non-blank character, so a parsed name is never empty.
            if (trimmed.startsWith(probe) && trimmed.length() > probe.length()) {
                return Optional.of(new ItemRef(kind, trimmed.substring(probe.length()).trim()));
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return kind.prefix() + ":" + name;
    }
}

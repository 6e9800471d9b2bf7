package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's {@code StringArgumentType}: a word or a (quotable) string. */
public class StringArgumentType implements ArgumentType<String> {
    /**
     * Brigadier also offers greedyString, taking the line's rest; this stub does not.
     */
    private enum Kind { WORD, QUOTABLE }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (kind) {
            case WORD -> reader.readUnquotedString();
            case QUOTABLE -> reader.readString();
        };
    }
}

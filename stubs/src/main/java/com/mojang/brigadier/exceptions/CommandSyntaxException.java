package com.mojang.brigadier.exceptions;

/** Stand-in for brigadier's {@code CommandSyntaxException}: why a typed line does not parse. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return super.getMessage();
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    /** The message followed by the typed text up to the fault, as the client is told. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return getRawMessage();
        int at = Math.min(input.length(), cursor);
        return getRawMessage() + " at position " + at + ": "
                + (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}

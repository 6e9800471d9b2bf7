package com.mojang.brigadier.suggestion;

import java.util.List;

/** Stand-in for brigadier's {@code Suggestions}: completions for the text from {@code start} on. */
public class Suggestions {
    private final int start;
    private final List<String> texts;

    public Suggestions(int start, List<String> texts) {
        this.start = start;
        this.texts = List.copyOf(texts);
    }

    public boolean isEmpty() {
        return texts.isEmpty();
    }

    /** Where the replaced text starts in the input. */
    public int standInStart() {
        return start;
    }

    /** The suggested texts, in order. */
    public List<String> standInTexts() {
        return texts;
    }
}

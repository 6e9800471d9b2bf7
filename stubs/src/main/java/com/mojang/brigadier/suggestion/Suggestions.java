package com.mojang.brigadier.suggestion;

import java.util.List;

/** Stand-in for brigadier's {@code Suggestions}: completions for the last typed token. */
public class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    public boolean isEmpty() {
        return texts.isEmpty();
    }

    /** The suggested texts, in order. */
    public List<String> standInTexts() {
        return texts;
    }
}

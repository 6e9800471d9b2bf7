package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** Stand-in for Paper's {@code DialogInput}: a text box or a number slider, keyed for the response. */
public class DialogInput {
    private final String key;
    private final Component label;
    private final boolean range;
    private final Object initial;
    private final float start;
    private final float end;
    private final int maxLength;

    private DialogInput(Builder b) {
        this.key = b.key;
        this.label = b.label;
        this.range = b.range;
        this.initial = b.initial;
        this.start = b.start;
        this.end = b.end;
        this.maxLength = b.maxLength;
    }

    public static Builder text(String key, Component label) {
        return new Builder(key, label, false, 0, 0);
    }

    public static Builder numberRange(String key, Component label, float start, float end) {
        return new Builder(key, label, true, start, end);
    }

    public String key() {
        return key;
    }

    public Component label() {
        return label;
    }

    public int maxLength() {
        return maxLength;
    }

    /** The value sent for this input: the typed one (a number kept within the slider's range), else the initial one. */
    public Object standInValue(Object typed) {
        if (!range) return typed != null ? typed.toString() : initial != null ? initial : "";
        float value = typed instanceof Number n ? n.floatValue()
                : typed != null ? Float.parseFloat(typed.toString())
                : initial != null ? (Float) initial : start;
        return Math.max(Math.min(start, end), Math.min(Math.max(start, end), value));
    }

    /** Builds a {@link DialogInput}; text boxes and sliders share it. */
    public static class Builder {
        private final String key;
        private final Component label;
        private final boolean range;
        private final float start;
        private final float end;
        private Object initial;
        private int maxLength = 32;

        private Builder(String key, Component label, boolean range, float start, float end) {
            this.key = key;
            this.label = label;
            this.range = range;
            this.start = start;
            this.end = end;
        }

        /**
         * This and the next three setters ignore their value here; Paper keeps them for the
         * dialog's display.
         */
        public Builder width(int width) {
            return this;
        }

        public Builder labelVisible(boolean labelVisible) {
            return this;
        }

        public Builder labelFormat(String labelFormat) {
            return this;
        }

        public Builder step(Float step) {
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder initial(Float initial) {
            this.initial = initial;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(this);
        }
    }
}

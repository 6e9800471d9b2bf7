/*
 * A button's label, optional tooltip, width and optional action. A button built without an action
 * does nothing when pressed in Dialog.standInPress.
 */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

/** Stand-in for Paper's {@code ActionButton}: a labelled dialog button. */
public class ActionButton {
    private final Component label;
    private final Component tooltip;
    private final int width;
    private final DialogAction action;

    private ActionButton(Component label, Component tooltip, int width, DialogAction action) {
        this.label = label;
        this.tooltip = tooltip;
        this.width = width;
        this.action = action;
    }

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    public Component label() {
        return label;
    }

    public Component tooltip() {
        return tooltip;
    }

    public int width() {
        return width;
    }

    public DialogAction action() {
        return action;
    }

    /** Builds an {@link ActionButton}. */
    public static class Builder {
        private final Component label;
        private Component tooltip;
        private int width = 150;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder tooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /**
         * Any int is kept here, whereas Paper rejects widths outside 1 to 1024.
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder action(DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(label, tooltip, width, action);
        }
    }
}

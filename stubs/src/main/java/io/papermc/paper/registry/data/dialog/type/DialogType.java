/*
 * Keeps a dialog's action buttons, optional exit button and column count. A notice gets its one
 * button, no exit button and one column. standInButtons lists the actions and then the exit button
 * when one is set, which is the order Dialog indexes them in.
 */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Paper's {@code DialogType}: a notice with one button, or a grid of buttons with an exit button. */
public class DialogType {
    private final List<ActionButton> actions;
    private final ActionButton exitAction;
    private final int columns;

    private DialogType(List<ActionButton> actions, ActionButton exitAction, int columns) {
        this.actions = List.copyOf(actions);
        this.exitAction = exitAction;
        this.columns = columns;
    }

    public static DialogType notice(ActionButton action) {
        return new DialogType(List.of(action), null, 1);
    }

    public static MultiActionBuilder multiAction(List<ActionButton> actions) {
        return new MultiActionBuilder(actions);
    }

    public ActionButton exitAction() {
        return exitAction;
    }

    public int columns() {
        return columns;
    }

    /** Every button in order: the actions, then the exit button. */
    public List<ActionButton> standInButtons() {
        List<ActionButton> all = new ArrayList<>(actions);
        if (exitAction != null) all.add(exitAction);
        return all;
    }

    /** Builds a multi-action {@link DialogType}. */
    public static class MultiActionBuilder {
        private final List<ActionButton> actions;
        private ActionButton exitAction;
        private int columns = 2;

        private MultiActionBuilder(List<ActionButton> actions) {
            this.actions = actions;
        }

        public MultiActionBuilder exitAction(ActionButton exitAction) {
            this.exitAction = exitAction;
            return this;
        }

        public MultiActionBuilder columns(int columns) {
            this.columns = columns;
            return this;
        }

        public DialogType build() {
            return new DialogType(actions, exitAction, columns);
        }
    }
}

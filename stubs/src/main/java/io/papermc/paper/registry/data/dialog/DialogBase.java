/*
 * Holds a dialog's title, escape flag, body and inputs, storing both lists as unmodifiable copies,
 * so a null element throws at build time. Paper's builder also sets an external title, pause and
 * after-action, which this stub lacks.
 */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

/** Stand-in for Paper's {@code DialogBase}: a dialog's title, body and inputs. */
public class DialogBase {
    private final Component title;
    private final boolean canCloseWithEscape;
    private final List<DialogBody> body;
    private final List<DialogInput> inputs;

    private DialogBase(Component title, boolean canCloseWithEscape, List<DialogBody> body, List<DialogInput> inputs) {
        this.title = title;
        this.canCloseWithEscape = canCloseWithEscape;
        this.body = List.copyOf(body);
        this.inputs = List.copyOf(inputs);
    }

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public Component title() {
        return title;
    }

    public boolean canCloseWithEscape() {
        return canCloseWithEscape;
    }

    public List<DialogBody> body() {
        return body;
    }

    public List<DialogInput> inputs() {
        return inputs;
    }

    /** Builds a {@link DialogBase}. */
    public static class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = body;
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = inputs;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, canCloseWithEscape, List.copyOf(body), List.copyOf(inputs));
        }
    }
}

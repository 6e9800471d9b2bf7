package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

/** Stand-in for Paper's {@code DialogAction}: a button's custom-click callback. */
public class DialogAction {
    private final DialogActionCallback callback;

    private DialogAction(DialogActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Ignores options, so no use limit or lifetime applies.
     */
    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback);
    }

    public DialogActionCallback callback() {
        return callback;
    }
}

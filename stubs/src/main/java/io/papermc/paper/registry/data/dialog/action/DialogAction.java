package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

/** Stand-in for Paper's {@code DialogAction}: a button's custom-click callback. */
public class DialogAction {
    private final DialogActionCallback callback;
    private final ClickCallback.Options options;

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.options = options;
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    public DialogActionCallback callback() {
        return callback;
    }

    public ClickCallback.Options options() {
        return options;
    }
}

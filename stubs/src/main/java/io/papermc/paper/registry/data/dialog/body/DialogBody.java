package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/** Stand-in for Paper's {@code DialogBody}: a plain message shown in a dialog. */
public class DialogBody {
    private DialogBody() {
    }

    public static DialogBody plainMessage(Component contents) {
        return new DialogBody();
    }
}

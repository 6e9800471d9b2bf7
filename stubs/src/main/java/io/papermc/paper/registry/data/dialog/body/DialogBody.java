package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/** Stand-in for Paper's {@code DialogBody}: a plain message shown in a dialog. */
public class DialogBody {
    private final Component contents;

    private DialogBody(Component contents) {
        this.contents = contents;
    }

    public static DialogBody plainMessage(Component contents) {
        return new DialogBody(contents);
    }

    public Component contents() {
        return contents;
    }
}

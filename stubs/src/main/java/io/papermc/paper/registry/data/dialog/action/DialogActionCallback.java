package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;

/** Stand-in for Paper's {@code DialogActionCallback}: what a custom-click button runs. */
@FunctionalInterface
public interface DialogActionCallback {
    void accept(DialogResponseView response, Audience audience);
}

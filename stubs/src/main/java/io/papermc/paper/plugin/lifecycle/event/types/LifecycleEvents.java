package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** Stand-in for Paper's {@code LifecycleEvents}: the lifecycle event types the plug-in hooks. */
public final class LifecycleEvents {
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}

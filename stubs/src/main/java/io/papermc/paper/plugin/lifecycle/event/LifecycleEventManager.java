/*
 * Stores each handler with its event type and runs nothing by itself. Only standInFireCommands
 * runs handlers, and only those registered for COMMANDS, over a copy of the list, so handlers
 * registered during that run wait for the next call.
 */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Paper's {@code LifecycleEventManager}: keeps handlers until the host fires their event. */
public class LifecycleEventManager<O> {
    private record Registration(LifecycleEventType<?> type, LifecycleEventHandler<?> handler) {
    }

    private final List<Registration> handlers = new ArrayList<>();

    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> eventType,
                                                                LifecycleEventHandler<? super E> eventHandler) {
        handlers.add(new Registration(eventType, eventHandler));
    }

    /** Hands the registrar to every COMMANDS handler, in registration order. */
    @SuppressWarnings("unchecked")
    public void standInFireCommands(Commands commands) {
        ReloadableRegistrarEvent<Commands> event = new ReloadableRegistrarEvent<>(commands);
        for (Registration registration : List.copyOf(handlers)) {
            if (registration.type() == LifecycleEvents.COMMANDS) {
                ((LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) registration.handler()).run(event);
            }
        }
    }
}

package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** Stand-in for Paper's {@code LifecycleEventType}: names one kind of lifecycle event. */
public class LifecycleEventType<E extends LifecycleEvent> {
    private final String name;

    public LifecycleEventType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}

package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** Stand-in for Paper's {@code ReloadableRegistrarEvent}: hands the registrar to the handlers. */
public class ReloadableRegistrarEvent<R> implements LifecycleEvent {
    private final R registrar;

    public ReloadableRegistrarEvent(R registrar) {
        this.registrar = registrar;
    }

    public R registrar() {
        return registrar;
    }
}

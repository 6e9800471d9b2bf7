package io.papermc.paper.plugin.lifecycle.event;

/** Stand-in for Paper's {@code LifecycleEvent}: marker for events of the server's lifecycle. */
public interface LifecycleEvent {
}

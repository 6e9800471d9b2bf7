package org.bukkit.event;

import org.bukkit.Bukkit;

/** Stand-in for Bukkit's {@code Event}: the base of everything the plug-in manager calls. */
public abstract class Event {

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Calls this event through the plug-in manager; false when a handler cancelled it. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }

    /** Whether an action goes ahead. */
    public enum Result { DENY, DEFAULT, ALLOW }
}

/*
 * An event carrying the cause of a resource reload; all instances share one handler list.
 */
package io.papermc.paper.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Stand-in for Paper's {@code ServerResourcesReloadedEvent}: the server's data packs (recipes...) were reloaded. */
public class ServerResourcesReloadedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public enum Cause { COMMAND, PLUGIN }

    private final Cause cause;

    public ServerResourcesReloadedEvent(Cause cause) {
        this.cause = cause;
    }

    public Cause getCause() {
        return cause;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

/*
 * Hanging break event typed on Entity; Paper's getEntity returns a Hanging.
 */
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Stand-in for Paper's {@code HangingBreakEvent}: a hanging entity (item frame, painting) is broken. */
public class HangingBreakEvent extends Event implements Cancellable {
    /** Why it broke. */
    public enum RemoveCause { ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT }

    private final Entity hanging;
    private final RemoveCause cause;

    public HangingBreakEvent(Entity hanging, RemoveCause cause) {
        this.hanging = hanging;
        this.cause = cause;
    }

    public Entity getEntity() {
        return hanging;
    }

    public RemoveCause getCause() {
        return cause;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

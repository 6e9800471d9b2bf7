/*
 * Bukkit event that carries one detonation's definition, origin, source entity, direction and
 * chain depth as read-only fields, plus a cancelled flag that listeners may flip. Handlers live in
 * one static list, which both the instance getHandlers and the static getHandlerList return.
 */
package io.corefactory.api.event;

import io.corefactory.api.TntDefinition;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.util.Vector;

/**
 * Fired for a TNT detonation; cancelling it aborts the detonation. {@code depth} is the
 * chain-reaction depth.
 */
public final class TntDetonateEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance, so listeners registered for this event type receive all
     * instances.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final TntDefinition definition;
    private final Location origin;
    private final Entity source;
    private final Vector direction;
    private final int depth;
    /**
     * Starts false; only setCancelled changes it.
     */
    private boolean cancelled;

    public TntDetonateEvent(TntDefinition definition, Location origin, Entity source, Vector direction, int depth) {
        this.definition = definition;
        this.origin = origin;
        this.source = source;
        this.direction = direction;
        this.depth = depth;
    }

    public TntDefinition getDefinition() {
        return definition;
    }

    public Location getOrigin() {
        return origin;
    }

    public Entity getSource() {
        return source;
    }

    public Vector getDirection() {
        return direction;
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit's event system looks up this static method by reflection when registering listeners.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

/*
 * Carries a placed TNT, its definition and the igniting entity to listeners as a Bukkit event, and
 * lets any listener veto the ignition through the cancelled flag, which the code that fired the
 * event reads back afterwards.
 */
package io.corefactory.api.event;

import io.corefactory.api.PlacedTnt;
import io.corefactory.api.TntDefinition;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a placed TNT is ignited; cancelling it aborts the ignition. {@code source} is the
 * igniting entity, or {@code null}.
 */
public final class TntIgniteEvent extends Event implements Cancellable {

    /**
     * One list for the whole class, so every instance reports the same registered listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PlacedTnt placed;
    private final TntDefinition definition;
    private final Entity source;
    /**
     * Starts false, so the ignition goes ahead unless a listener sets it.
     */
    private boolean cancelled;

    public TntIgniteEvent(PlacedTnt placed, TntDefinition definition, Entity source) {
        this.placed = placed;
        this.definition = definition;
        this.source = source;
    }

    public PlacedTnt getPlaced() {
        return placed;
    }

    public TntDefinition getDefinition() {
        return definition;
    }

    public Entity getSource() {
        return source;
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
     * Bukkit looks up this static method by name when registering listeners for the event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

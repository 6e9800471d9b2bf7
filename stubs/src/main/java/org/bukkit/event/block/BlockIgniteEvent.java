package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Stand-in for Paper's {@code BlockIgniteEvent}: a block catches fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    /** What set the fire. */
    public enum IgniteCause { LAVA, FLINT_AND_STEEL, SPREAD, LIGHTNING, FIREBALL, ENDER_CRYSTAL, EXPLOSION, ARROW }

    private final IgniteCause cause;
    private final Entity ignitingEntity;

    public BlockIgniteEvent(Block block, IgniteCause cause, Entity ignitingEntity) {
        super(block);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
    }

    public IgniteCause getCause() {
        return cause;
    }

    public Entity getIgnitingEntity() {
        return ignitingEntity;
    }

    /** The player who lit it, null when no player did. */
    public Player getPlayer() {
        return ignitingEntity instanceof Player player ? player : null;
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

/*
 * Damage event that drops the amount given; Paper keeps it behind getDamage and setDamage.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Stand-in for Paper's {@code EntityDamageEvent}: an entity takes damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    /** Where the damage comes from. */
    public enum DamageCause { CONTACT, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, BLOCK_EXPLOSION, ENTITY_EXPLOSION, MAGIC, CUSTOM }

    private final DamageCause cause;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
    }

    public DamageCause getCause() {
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

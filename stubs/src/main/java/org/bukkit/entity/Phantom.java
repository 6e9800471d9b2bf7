package org.bukkit.entity;

/** Stand-in for Paper's {@code Phantom}. */
public class Phantom extends LivingEntity {
    @Override
    public EntityType getType() {
        return EntityType.PHANTOM;
    }
}

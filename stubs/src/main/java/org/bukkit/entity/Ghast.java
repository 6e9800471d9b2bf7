package org.bukkit.entity;

/** Stand-in for Paper's {@code Ghast}. */
public class Ghast extends LivingEntity {
    @Override
    public EntityType getType() {
        return EntityType.GHAST;
    }
}

package org.bukkit.entity;

/** Stand-in for Paper's {@code AbstractCubeMob}. */
public class AbstractCubeMob extends LivingEntity {
    @Override
    public EntityType getType() {
        return EntityType.SLIME;
    }
}

package org.bukkit.entity;

/** Stand-in for Paper's {@code Fireball}. */
public class Fireball extends Projectile {
    @Override
    public EntityType getType() {
        return EntityType.FIREBALL;
    }
}

package org.bukkit.entity;

/** Stand-in for Paper's {@code WitherSkull}. */
public class WitherSkull extends Fireball {
    @Override
    public EntityType getType() {
        return EntityType.WITHER_SKULL;
    }
}

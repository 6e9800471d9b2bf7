package org.bukkit.entity;

/** Stand-in for Paper's {@code Creeper}: charged or not. */
public class Creeper extends Monster {
    private boolean powered;

    @Override
    public EntityType getType() {
        return EntityType.CREEPER;
    }

    public boolean isPowered() {
        return powered;
    }
}

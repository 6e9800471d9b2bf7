package org.bukkit.entity;

/** Stand-in for Paper's {@code Projectile}: remembers who shot it. */
public class Projectile extends Entity {
    private Entity shooter;

    @Override
    public double standInWidth() {
        return 0.25;
    }

    @Override
    public double standInHeight() {
        return 0.25;
    }

    public Entity getShooter() {
        return shooter;
    }
}

package org.bukkit.entity;

/** Stand-in for Paper's {@code EnderCrystal}. */
public class EnderCrystal extends Entity {
    @Override
    public EntityType getType() {
        return EntityType.END_CRYSTAL;
    }

    @Override
    public double standInWidth() {
        return 2;
    }

    @Override
    public double standInHeight() {
        return 2;
    }
}

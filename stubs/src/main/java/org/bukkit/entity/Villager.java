package org.bukkit.entity;

/** Stand-in for Paper's {@code Villager}. */
public class Villager extends AbstractVillager {
    @Override
    public EntityType getType() {
        return EntityType.VILLAGER;
    }
}

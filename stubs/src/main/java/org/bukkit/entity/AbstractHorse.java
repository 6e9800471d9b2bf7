package org.bukkit.entity;

/** Stand-in for Paper's {@code AbstractHorse}: tamed or not. */
public class AbstractHorse extends Animals {
    private boolean tamed;

    public boolean isTamed() {
        return tamed;
    }
}

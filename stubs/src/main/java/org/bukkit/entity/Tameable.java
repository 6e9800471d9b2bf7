package org.bukkit.entity;

/** Stand-in for Paper's {@code Tameable}: a mob a player can tame. */
public interface Tameable {
    boolean isTamed();
}

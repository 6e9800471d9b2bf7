package org.bukkit.entity;

/** Stand-in for Paper's {@code Golem}: a mob kind that turrets tell apart. */
public class Golem extends LivingEntity {
}

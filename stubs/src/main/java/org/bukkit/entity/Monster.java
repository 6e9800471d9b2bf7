package org.bukkit.entity;

/** Stand-in for Paper's {@code Monster}: a mob kind that turrets tell apart. */
public class Monster extends LivingEntity {
}

package org.bukkit.entity;

/** Stand-in for Paper's {@code Animals}: a mob kind that turrets tell apart. */
public class Animals extends LivingEntity {
}

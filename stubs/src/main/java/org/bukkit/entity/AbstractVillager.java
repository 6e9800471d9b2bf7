package org.bukkit.entity;

/** Stand-in for Paper's {@code AbstractVillager}: a mob kind that turrets tell apart. */
public class AbstractVillager extends LivingEntity {
}

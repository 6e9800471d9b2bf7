package org.bukkit.damage;

/** Stand-in for Paper's {@code DamageType}: the damage kinds the plug-in names. */
public enum DamageType {
    GENERIC
}

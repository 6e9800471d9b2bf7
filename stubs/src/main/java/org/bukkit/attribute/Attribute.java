package org.bukkit.attribute;

/** Stand-in for Paper's {@code Attribute}: the attributes the plug-in reads. */
public enum Attribute {
    MAX_HEALTH, ARMOR, ARMOR_TOUGHNESS
}

package org.bukkit.inventory;

/** Stand-in for Paper's {@code EquipmentSlot}: hands and armour slots. */
public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }

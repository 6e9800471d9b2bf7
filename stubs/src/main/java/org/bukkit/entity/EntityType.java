package org.bukkit.entity;

/** Stand-in for Paper's {@code EntityType}: the kinds of the stand-in entity classes. */
public enum EntityType {
    UNKNOWN, PLAYER, ITEM, TNT, FALLING_BLOCK, ITEM_FRAME, INTERACTION, ITEM_DISPLAY, TEXT_DISPLAY, BLOCK_DISPLAY,
    FIREBALL, WITHER_SKULL, END_CRYSTAL, CREEPER, VILLAGER, PHANTOM, GHAST, SLIME
}

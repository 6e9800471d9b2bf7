package org.bukkit.inventory;

/** Stand-in for Paper's {@code ItemFlag}: tooltip parts an item hides. */
public enum ItemFlag { HIDE_ENCHANTS }

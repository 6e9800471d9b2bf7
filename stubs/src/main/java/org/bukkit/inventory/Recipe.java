package org.bukkit.inventory;

/** Stand-in for Paper's {@code Recipe}: anything that makes a result. */
public interface Recipe {
    ItemStack getResult();
}

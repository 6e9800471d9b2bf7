package org.bukkit.inventory;

import org.bukkit.Material;

/** Stand-in for Paper's {@code ItemType}: an item kind, backed by its material. */
public class ItemType {
    private final Material material;

    public ItemType(Material material) {
        this.material = material;
    }

    public ItemStack createItemStack() {
        return new ItemStack(material);
    }
}

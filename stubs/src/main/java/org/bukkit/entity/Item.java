package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code Item}: a dropped stack that falls and lands. */
public class Item extends Entity {
    private ItemStack item;

    @Override
    public EntityType getType() {
        return EntityType.ITEM;
    }

    @Override
    protected boolean standInFalls() {
        return true;
    }

    @Override
    public double standInWidth() {
        return 0.25;
    }

    @Override
    public double standInHeight() {
        return 0.25;
    }

    public ItemStack getItemStack() {
        return item;
    }

    public void setItemStack(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }
}

package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code ItemDisplay}: the item shown. */
public class ItemDisplay extends Display {
    private ItemStack item;

    @Override
    public EntityType getType() {
        return EntityType.ITEM_DISPLAY;
    }

    public ItemStack getItemStack() {
        return item;
    }

    public void setItemStack(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }

    /** Client-side drawing only. */
    public void setItemDisplayTransform(ItemDisplayTransform transform) {
    }

    /** The model transform the item is drawn with. */
    public enum ItemDisplayTransform {
        NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI,
        GROUND, FIXED
    }
}

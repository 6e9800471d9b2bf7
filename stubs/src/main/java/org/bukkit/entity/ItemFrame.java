package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code ItemFrame}: the item held, the facing and the fixed/visible flags. */
public class ItemFrame extends Entity {
    private ItemStack item;
    private BlockFace facing = BlockFace.SOUTH;
    private boolean fixed;
    private boolean visible = true;

    @Override
    public EntityType getType() {
        return EntityType.ITEM_FRAME;
    }

    @Override
    public double standInWidth() {
        return 0.75;
    }

    @Override
    public double standInHeight() {
        return 0.75;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item, boolean playSound) {
        this.item = item == null ? null : item.clone();
    }

    public BlockFace getFacing() {
        return facing;
    }

    public boolean setFacingDirection(BlockFace face, boolean force) {
        this.facing = face;
        return true;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

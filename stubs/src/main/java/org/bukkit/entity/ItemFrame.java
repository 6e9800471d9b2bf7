package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code ItemFrame}: the item held and the side it faces. */
public class ItemFrame extends Entity {
    private ItemStack item;
    private BlockFace facing = BlockFace.SOUTH;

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

    // Fixed (cannot be turned or popped off) and visibility only matter to players' hands and eyes.
    public void setFixed(boolean fixed) {
    }

    public void setVisible(boolean visible) {
    }
}

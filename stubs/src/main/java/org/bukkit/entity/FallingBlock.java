/*
 * Falling block lands only into an air cell and fires no EntityChangeBlockEvent, unlike Paper,
 * which also fills replaceable cells and fires that event.
 */
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code FallingBlock}: a block that falls and is placed where it lands (or dropped). */
public class FallingBlock extends Entity {
    private BlockData data = Material.SAND.createBlockData();
    private boolean dropItem = true;

    @Override
    public EntityType getType() {
        return EntityType.FALLING_BLOCK;
    }

    @Override
    protected boolean standInFalls() {
        return true;
    }

    @Override
    public double standInWidth() {
        return 0.98;
    }

    @Override
    public double standInHeight() {
        return 0.98;
    }

    @Override
    protected void standInLanded(Block ground) {
        Block cell = ground.getRelative(0, 1, 0);
        if (cell.getType().isAir()) {
            cell.setBlockData(data);
        } else if (dropItem) {
            world.dropItemNaturally(getLocation(), new ItemStack(data.getMaterial()));
        }
        remove();
    }

    public BlockData getBlockData() {
        return data;
    }

    public void setBlockData(BlockData data) {
        this.data = data;
    }

    public void setDropItem(boolean drop) {
        this.dropItem = drop;
    }

    /** The stand-in's falling blocks hurt no one. */
    public void setHurtEntities(boolean hurt) {
    }
}

package org.bukkit.inventory;

import org.bukkit.block.DoubleChest;

/** Stand-in for Paper's {@code DoubleChestInventory}: the two halves' slots seen as one, left first. */
public class DoubleChestInventory extends Inventory {
    private final Inventory left;
    private final Inventory right;
    private final DoubleChest chest;

    public DoubleChestInventory(Inventory left, Inventory right) {
        super(null, 0, null);
        this.left = left;
        this.right = right;
        this.chest = new DoubleChest(this);
    }

    @Override
    public DoubleChest getHolder() {
        return chest;
    }

    public Inventory getLeftSide() {
        return left;
    }

    public Inventory getRightSide() {
        return right;
    }

    @Override
    public int getSize() {
        return left.getSize() + right.getSize();
    }

    @Override
    public ItemStack getItem(int index) {
        return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < left.getSize()) {
            left.setItem(index, item);
        } else {
            right.setItem(index - left.getSize(), item);
        }
    }
}

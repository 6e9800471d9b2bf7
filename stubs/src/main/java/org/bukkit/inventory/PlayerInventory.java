package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/** Stand-in for Paper's {@code PlayerInventory}: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand. */
public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(HumanEntity player) {
        super(player, 41, null);
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    /** What the main hand holds; an empty air stack when nothing. */
    public ItemStack getItemInMainHand() {
        // heldSlot is never assigned, so the main hand is always hotbar slot 0, whereas on Paper
        // it follows the slot the player has selected.
        return orAir(getItem(heldSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(40));
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)};
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return orAir(getItem(indexOf(slot)));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(indexOf(slot), item);
    }

    private int indexOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}

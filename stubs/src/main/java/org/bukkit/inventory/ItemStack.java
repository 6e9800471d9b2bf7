package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

/** Stand-in for Paper's {@code ItemStack}: a material, an amount and its meta. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(newMeta(type));
    }

    /** A copy of the meta (a fresh one when none was set); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? newMeta(type) : meta.clone();
    }

    /**
     * Always reports success and stores any meta, unlike Paper, which returns false and keeps the
     * old meta when the given meta does not fit the item's type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /** Same material and same meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && hasItemMeta() == other.hasItemMeta()
                && (!hasItemMeta() || meta.equals(other.meta));
    }

    /** The stack as plain values for a save file: type, amount and, when set, the meta. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        out.put("amount", amount);
        if (hasItemMeta()) {
            out.put("meta", meta.standInSerialize());
        }
        return out;
    }

    /** The stack that {@link #serialize} wrote; null when its type is unknown. */
    public static ItemStack deserialize(Map<?, ?> values) {
        Material type = Material.matchMaterial(String.valueOf(values.get("type")));
        if (type == null) {
            return null;
        }
        ItemStack item = new ItemStack(type, values.get("amount") instanceof Number number ? number.intValue() : 1);
        if (values.get("meta") instanceof Map<?, ?> saved) {
            ItemMeta meta = item.getItemMeta();
            meta.standInDeserialize(saved);
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /**
     * Only books and filled maps get their own meta class here; every other material gets plain
     * ItemMeta, unlike Paper, which has a dedicated meta type for many more items, such as skulls,
     * potions or leather armor.
     */
    private static ItemMeta newMeta(Material type) {
        return switch (type) {
            case WRITTEN_BOOK, WRITABLE_BOOK -> new BookMeta();
            case FILLED_MAP -> new MapMeta();
            default -> new ItemMeta();
        };
    }
}

package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/** Stand-in for Paper's {@code ItemMeta}: name, lore, item model, flags, enchantments and data of an item. */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private NamespacedKey itemModel;
    private Boolean glintOverride;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lines) {
        this.lore = lines == null ? null : List.copyOf(lines);
    }

    public NamespacedKey getItemModel() {
        return itemModel;
    }

    public void setItemModel(NamespacedKey model) {
        this.itemModel = model;
    }

    public void setEnchantmentGlintOverride(Boolean glint) {
        this.glintOverride = glint;
    }

    public void addItemFlags(ItemFlag... add) {
        flags.addAll(List.of(add));
    }

    /** Adds an enchantment; above its maximum level only when the restriction is ignored. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /**
     * The meta as plain values for a save file, names and lore as JSON text. Enchantments, book pages and map
     * views are not kept: nothing the stand-in saves holds them.
     */
    public Map<String, Object> standInSerialize() {
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", json.serialize(displayName));
        if (lore != null) out.put("lore", lore.stream().map(json::serialize).toList());
        if (itemModel != null) out.put("item-model", itemModel.toString());
        if (glintOverride != null) out.put("glint", glintOverride);
        if (!flags.isEmpty()) out.put("flags", flags.stream().map(Enum::name).toList());
        out.put("data", data.standInSerialize());
        return out;
    }

    /** Sets what {@link #standInSerialize} wrote. */
    public void standInDeserialize(Map<?, ?> values) {
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        if (values.get("display-name") instanceof String name) displayName = json.deserialize(name);
        if (values.get("lore") instanceof List<?> lines) lore = lines.stream().map(line -> json.deserialize((String) line)).toList();
        if (values.get("item-model") instanceof String model) itemModel = NamespacedKey.fromString(model);
        if (values.get("glint") instanceof Boolean glint) glintOverride = glint;
        if (values.get("flags") instanceof List<?> names) names.forEach(name -> flags.add(ItemFlag.valueOf((String) name)));
        if (values.get("data") instanceof Map<?, ?> saved) data.standInDeserialize(saved);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.flags = EnumSet.copyOf(flags);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.standInCopy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && getClass() == m.getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && Objects.equals(itemModel, m.itemModel)
                && Objects.equals(glintOverride, m.glintOverride) && flags.equals(m.flags)
                && enchants.equals(m.enchants) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, itemModel, glintOverride, flags, enchants, data);
    }
}

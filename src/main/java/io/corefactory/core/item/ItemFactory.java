/*
 * Builds Bukkit item stacks for TNT, components, ore blocks and machine displays, and reads back
 * the ids of the first three. TNT, component and ore stacks store their id as a string under their
 * own persistent data key, so readId recovers it later. Every stack gets an item model in the
 * shared namespace, named by modelKey as kind, slash and id. Builders raise the amount to at least
 * one. Machine stacks store no id, so none of the id readers recognise them.
 */
package io.corefactory.core.item;

import io.corefactory.api.TntDefinition;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.text.Text;

import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ItemFactory {

    public static final String NAMESPACE = "corefactory";
    public static final String TNT = "tnt";
    public static final String COMPONENT = "component";
    public static final String ORE = "ore";
    public static final String MACHINE = "machine";
    public static final String PARTICLE = "particle";
    public static final String BELT = "belt";
    /**
     * One fixed line, passed through Text.item rather than Text.lore because ore definitions carry
     * no lore of their own.
     */
    public static final String ORE_LORE = "&7Placeable. Mine it for raw ore; silk touch keeps the block.";

    /**
     * Each family has its own key, so a TNT-tagged stack yields empty from componentId and oreId.
     */
    private final NamespacedKey tntKey = new NamespacedKey(NAMESPACE, "tnt_id");
    private final NamespacedKey componentKey = new NamespacedKey(NAMESPACE, "component_id");
    private final NamespacedKey oreKey = new NamespacedKey(NAMESPACE, "ore_id");

    /**
     * modelKey(COMPONENT, "gear") gives "component/gear", used as the model path under NAMESPACE.
     */
    public static String modelKey(String kind, String id) {
        return kind + "/" + id;
    }

    public static String displayKey(String componentId) {
        return modelKey(MACHINE, componentId);
    }

    /**
     * beltKey("belt_1", true) gives "belt/belt_1/corner"; with false it gives "belt/belt_1".
     */
    public static String beltKey(String componentId, boolean corner) {
        return modelKey(BELT, corner ? componentId + "/corner" : componentId);
    }

    public ItemStack tnt(TntDefinition definition, int amount) {
        // A zero or negative amount still yields a stack of one.
        ItemStack item = new ItemStack(definition.material(), Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        // Without meta the plain stack is returned untagged, so tntId later reports it as empty.
        if (meta == null) {
            return item;
        }
        meta.displayName(Text.item(definition.displayName()));
        meta.lore(Text.lore(definition.lore()));
        meta.setItemModel(new NamespacedKey(NAMESPACE, modelKey(TNT, definition.id())));
        meta.getPersistentDataContainer().set(tntKey, PersistentDataType.STRING, definition.id());
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack component(ComponentDefinition definition, int amount) {
        ItemStack item = new ItemStack(definition.material(), Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.displayName(Text.item(definition.displayName()));
        meta.lore(Text.lore(definition.lore()));
        meta.setItemModel(new NamespacedKey(NAMESPACE, modelKey(COMPONENT, definition.id())));
        meta.getPersistentDataContainer().set(componentKey, PersistentDataType.STRING, definition.id());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * An ore block stack: its host block material with the ore's display name and a pack
     * item model, its id kept in PDC. Empty when the ore's host is not a block material
     * or the stack has no meta.
     */
    public Optional<ItemStack> ore(OreDefinition ore, int amount) {
        // The host is a material name string; an unknown name gives null and ends in the empty
        // result below.
        Material host = Material.matchMaterial(ore.host());
        if (host == null || !host.isBlock()) {
            return Optional.empty();
        }
        ItemStack item = new ItemStack(host, Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }
        meta.displayName(Text.item(ore.name()));
        meta.lore(List.of(Text.item(ORE_LORE)));
        meta.setItemModel(new NamespacedKey(NAMESPACE, modelKey(ORE, ore.id())));
        meta.getPersistentDataContainer().set(oreKey, PersistentDataType.STRING, ore.id());
        item.setItemMeta(meta);
        return Optional.of(item);
    }

    /**
     * The display form of a crafted machine: a single item bearing its machine item model
     * and its name.
     */
    public ItemStack machine(ComponentDefinition definition) {
        // The amount is always one, with no lore and no id tag.
        ItemStack item = new ItemStack(definition.material(), 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.displayName(Text.item(definition.displayName()));
        meta.setItemModel(new NamespacedKey(NAMESPACE, displayKey(definition.id())));
        item.setItemMeta(meta);
        return item;
    }

    public Optional<String> tntId(ItemStack item) {
        return readId(item, tntKey);
    }

    public Optional<String> componentId(ItemStack item) {
        return readId(item, componentKey);
    }

    public Optional<String> oreId(ItemStack item) {
        return readId(item, oreKey);
    }

    private static Optional<String> readId(ItemStack item, NamespacedKey key) {
        // Checking hasItemMeta first avoids creating meta for a bare stack just to find it
        // untagged.
        if (item == null || !item.hasItemMeta()) {
            return Optional.empty();
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }
        // A missing key yields null from the container, which becomes an empty Optional.
        return Optional.ofNullable(meta.getPersistentDataContainer().get(key, PersistentDataType.STRING));
    }
}

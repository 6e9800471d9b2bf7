package org.bukkit;

import java.util.function.Function;
import org.bukkit.inventory.ItemType;

/** Stand-in for Bukkit's {@code Registry}: values looked up by key. */
public class Registry<T> {
    /** Item types by material key; null for keys that name no item. */
    public static final Registry<ItemType> ITEM = new Registry<>(key -> {
        Material material = Material.matchMaterial(key.toString());
        return material == null || !material.isItem() ? null : new ItemType(material);
    });

    private final Function<NamespacedKey, T> lookup;

    public Registry(Function<NamespacedKey, T> lookup) {
        this.lookup = lookup;
    }

    public T get(NamespacedKey key) {
        return lookup.apply(key);
    }
}

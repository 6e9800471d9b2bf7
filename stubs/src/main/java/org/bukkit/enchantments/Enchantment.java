package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/** Stand-in for Paper's {@code Enchantment}: the enchantments the plug-in names, by key. */
public final class Enchantment {
    /**
     * Only three enchantments here; Bukkit's registry holds every enchantment.
     */
    public static final Enchantment BLAST_PROTECTION = new Enchantment("blast_protection", 4);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String name, int maxLevel) {
        this.key = new NamespacedKey("minecraft", name);
        this.maxLevel = maxLevel;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}

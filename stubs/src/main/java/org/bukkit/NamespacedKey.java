/*
 * fromString throws on text without a colon, where Bukkit's reads it as a minecraft key.
 */
package org.bukkit;

/** Stand-in for Bukkit's {@code NamespacedKey}: {@code namespace:key}. */
public class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public String getKey() { return key; }

    /** The key that {@link #toString} wrote. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}

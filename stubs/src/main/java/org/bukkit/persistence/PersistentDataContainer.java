package org.bukkit.persistence;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;

/** Stand-in for Paper's {@code PersistentDataContainer}: typed values by key, kept in memory. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value instanceof int[] array ? array.clone() : value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    /** The value, null when absent; a value of another kind is refused as Paper does. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag of " + key + " is not a " + type.getComplexType().getSimpleName());
        }
        C result = type.getComplexType().cast(value);
        return result instanceof int[] array ? type.getComplexType().cast(array.clone()) : result;
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    /** A copy, for item meta clones. */
    public PersistentDataContainer standInCopy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        values.forEach((k, v) -> copy.values.put(k, v instanceof int[] a ? a.clone() : v));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer other) || !values.keySet().equals(other.values.keySet())) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            if (!Objects.deepEquals(e.getValue(), other.values.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        }
        return h;
    }
}

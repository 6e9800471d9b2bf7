package org.bukkit.persistence;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;

/** Stand-in for Paper's {@code PersistentDataContainer}: typed values by key, kept in memory. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is stored as given and the type is ignored, so a custom type's toPrimitive and
        // fromPrimitive never run and a null value is kept, unlike Paper, which converts through
        // the type and refuses null.
        values.put(key, value instanceof int[] array ? array.clone() : value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        // Checks the complex type, where Paper checks the stored primitive type.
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

    /** The values as {@code key: [kind, value]} for a save file, so that each comes back as the kind it was. */
    public Map<String, Object> standInSerialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), List.of(value.getClass().getSimpleName(),
                value instanceof int[] array ? Arrays.stream(array).boxed().toList() : value)));
        return out;
    }

    /** Adds what {@link #standInSerialize} wrote. */
    public void standInDeserialize(Map<?, ?> saved) {
        saved.forEach((key, pair) -> {
            Object value = ((List<?>) pair).get(1);
            values.put(NamespacedKey.fromString((String) key), switch ((String) ((List<?>) pair).get(0)) {
                case "Byte" -> ((Number) value).byteValue();
                case "Integer" -> ((Number) value).intValue();
                case "int[]" -> ((List<?>) value).stream().mapToInt(n -> ((Number) n).intValue()).toArray();
                default -> value;
            });
        });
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

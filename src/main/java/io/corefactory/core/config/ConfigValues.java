package io.corefactory.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Defensive accessors for nested YAML values loaded as plain maps. A missing or
 * wrongly typed value yields the given default instead of an exception.
 */
public final class ConfigValues {

    private ConfigValues() {
    }

    /**
     * Looks a value up by a dotted path: {@code persistence.locks.hooked-tnt} descends one
     * section per segment. A member whose name contains a dot is found before the path is
     * split, so a flat key of that name wins over a nested tree with the same
     * beginning.
     */
    public static Object value(Map<String, Object> section, String path) {
        if (section == null) {
            return null;
        }
        // A flat key that holds null is treated as absent and falls through to the nested walk.
        if (section.get(path) != null) {
            return section.get(path);
        }
        Object current = section;
        // The pattern is a regex, so the dot must be escaped. split drops trailing empty segments,
        // so "a." walks like "a".
        for (String segment : path.split("\\.")) {
            // A scalar in the middle of the path ends the lookup with null rather than an
            // exception.
            if (!(current instanceof Map<?, ?> deeper)) {
                return null;
            }
            current = deeper.get(segment);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /** Whether anything, of any type, is present at the dotted path. */
    public static boolean contains(Map<String, Object> section, String path) {
        return value(section, path) != null;
    }

    /**
     * The section at a dotted path, or {@code null} when nothing, or something other than
     * a section, sits there.
     */
    public static Map<String, Object> optionalSection(Map<String, Object> section, String path) {
        // The cast is unchecked. Keys of the returned map are not verified to be strings.
        return value(section, path) instanceof Map<?, ?> map ? (Map<String, Object>) map : null;
    }

    public static Map<String, Object> section(Map<String, Object> section, String key) {
        Map<String, Object> nested = optionalSection(section, key);
        // Always returns a map. The empty fallback is immutable, so writes to it throw.
        return nested != null ? nested : Map.of();
    }

    /**
     * Whether the dotted path holds a whole number of any integral width.
     */
    public static boolean isInteger(Map<String, Object> section, String path) {
        Object value = value(section, path);
        // Floating values never count, even 3.0.
        return value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte;
    }

    public static boolean bool(Map<String, Object> section, String key, boolean def) {
        return value(section, key) instanceof Boolean v ? v : def;
    }

    public static double number(Map<String, Object> section, String key, double def) {
        return value(section, key) instanceof Number v ? v.doubleValue() : def;
    }

    public static int integer(Map<String, Object> section, String key, int def) {
        // Non-integral numbers truncate, so 2.9 becomes 2.
        return value(section, key) instanceof Number v ? v.intValue() : def;
    }

    public static long longValue(Map<String, Object> section, String key, long def) {
        return value(section, key) instanceof Number v ? v.longValue() : def;
    }

    public static String string(Map<String, Object> section, String key, String def) {
        return value(section, key) instanceof String v ? v : def;
    }

    public static List<String> stringList(Map<String, Object> section, String key, List<String> def) {
        if (!(value(section, key) instanceof List<?> list)) {
            return def;
        }
        List<String> out = new ArrayList<>();
        for (Object element : list) {
            // Numbers, booleans and characters become text. Nulls, maps and lists are silently
            // dropped.
            if (element instanceof String str) {
                out.add(str);
            } else if (element instanceof Number || element instanceof Boolean
                    || element instanceof Character) {
                out.add(String.valueOf(element));
            }
        }
        return List.copyOf(out);
    }

    public static List<Double> numberList(Map<String, Object> section, String key, List<Double> def) {
        if (!(value(section, key) instanceof List<?> list)) {
            return def;
        }
        List<Double> out = new ArrayList<>();
        for (Object element : list) {
            if (element instanceof Number number) {
                // Non-numeric elements are dropped, so an all-text list yields an empty list, not
                // the default.
                out.add(number.doubleValue());
            }
        }
        return List.copyOf(out);
    }

    public static List<Integer> integerList(Map<String, Object> section, String key, List<Integer> def) {
        if (!(value(section, key) instanceof List<?> list)) {
            return def;
        }
        List<Integer> out = new ArrayList<>();
        for (Object element : list) {
            if (element instanceof Number number) {
                out.add(number.intValue());
            }
        }
        return List.copyOf(out);
    }

    public static List<Map<String, Object>> mapList(Map<String, Object> section, String key) {
        if (!(value(section, key) instanceof List<?> list)) {
            return List.of();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object element : list) {
            if (element instanceof Map<?, ?> map) {
                // Non-map elements are skipped. The cast does not check key types.
                out.add((Map<String, Object>) map);
            }
        }
        return List.copyOf(out);
    }
}

/*
 * Holds nested values in linked maps, reached by dot-separated paths that walk down child
 * sections, with reads falling back to the root's defaults at the same full path.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for Bukkit's {@code ConfigurationSection} (with MemorySection's work): nested values
 * addressed by dot-separated paths. A path missing here falls back to the root's defaults.
 */
public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** The defaults; only read on the root. */
    protected ConfigurationSection defaults;

    /** A root section. */
    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    /** Keys to values; deep also lists the keys inside child sections, as "child.key". */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                child.collect(out, prefix + entry.getKey() + ".", true);
            }
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public Object get(String path) {
        return get(path, defaultOf(path));
    }

    /**
     * An empty path looks up the key "" and gives def, unlike Bukkit, which returns the section
     * itself; a null path throws NullPointerException here rather than Bukkit's
     * IllegalArgumentException.
     */
    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        int dot;
        // The separator is always '.', where Bukkit reads it from the root's options.
        while ((dot = path.indexOf('.')) >= 0) {
            if (!(section.map.get(path.substring(0, dot)) instanceof ConfigurationSection child)) {
                return def;
            }
            section = child;
            path = path.substring(dot + 1);
        }
        Object value = section.map.get(path);
        return value == null ? def : value;
    }

    private Object defaultOf(String path) {
        ConfigurationSection source = root.defaults;
        return source == null ? null : source.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    /** The section holding the path's last key, made on the way when {@code create}; else null if missing. */
    private ConfigurationSection parentOf(String path, boolean create) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            if (section.map.get(key) instanceof ConfigurationSection child) {
                section = child;
            } else if (create) {
                ConfigurationSection child = new ConfigurationSection(section, key);
                section.map.put(key, child);
                section = child;
            } else {
                return null;
            }
            path = path.substring(dot + 1);
        }
        return section;
    }

    /** Sets a value, making the sections on the way; null removes it. Maps and sections are copied in as sections. */
    public void set(String path, Object value) {
        ConfigurationSection section = parentOf(path, value != null);
        String key = path.substring(path.lastIndexOf('.') + 1);
        if (value == null) {
            if (section != null) {
                section.map.remove(key);
            }
        } else if (value instanceof ConfigurationSection other) {
            section.createSection(key, other.getValues(false));
        } else if (value instanceof Map<?, ?> values) {
            section.createSection(key, values);
        } else {
            section.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection parent = parentOf(path, true);
        String key = path.substring(path.lastIndexOf('.') + 1);
        ConfigurationSection section = new ConfigurationSection(parent, key);
        parent.map.put(key, section);
        return section;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    /** The section at the path; a section only the defaults hold is made here, empty. */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return defaultOf(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public String getString(String path) {
        Object def = defaultOf(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, defaultOf(path) instanceof Number number ? number.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, defaultOf(path) instanceof Number number ? number.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, defaultOf(path) instanceof Number number ? number.doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, defaultOf(path) instanceof Boolean flag && flag);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean flag ? flag : def;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object value : list(path)) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Character) {
                out.add(String.valueOf(value));
            }
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object value : list(path)) {
            if (value instanceof Number number) {
                out.add(number.intValue());
            } else if (value instanceof String text) {
                try {
                    out.add(Integer.valueOf(text));
                } catch (NumberFormatException ignored) {
                    // Not a number: left out, as Bukkit does.
                }
            }
        }
        return out;
    }

    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        for (Object value : list(path)) {
            if (value instanceof Number number) {
                out.add(number.doubleValue());
            } else if (value instanceof String text) {
                try {
                    out.add(Double.valueOf(text));
                } catch (NumberFormatException ignored) {
                    // Not a number: left out, as Bukkit does.
                }
            }
        }
        return out;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> values ? values : List.of();
    }
}

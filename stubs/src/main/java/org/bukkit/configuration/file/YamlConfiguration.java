/*
 * Reads YAML text with SnakeYAML into sections and writes sections back out, turning item stacks
 * to and from tagged maps.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Stand-in for Bukkit's {@code YamlConfiguration}, on SnakeYAML. Item stacks are written as
 * {@code ==: org.bukkit.inventory.ItemStack} maps with type, amount and meta.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        LoaderOptions load = new LoaderOptions();
        load.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // A missing file reads as empty.
        } catch (IOException | IllegalArgumentException error) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, error);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | IllegalArgumentException error) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", error);
        }
        return config;
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = plain(this);
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    /** @throws IllegalArgumentException when the text is not YAML or its top level is not a map */
    @Override
    public void loadFromString(String contents) {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (YAMLException error) {
            // Bad YAML surfaces as an unchecked IllegalArgumentException, where Bukkit throws the
            // checked InvalidConfigurationException.
            throw new IllegalArgumentException(error.getMessage(), error);
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (data == null) {
            return;
        }
        if (!(data instanceof Map<?, ?> values)) {
            throw new IllegalArgumentException("Top level is not a Map.");
        }
        fill(this, values);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Only item stacks are rebuilt from a "==" map; any other tagged map becomes a
            // section, unlike Bukkit, which revives every registered serializable type.
            if (entry.getValue() instanceof Map<?, ?> child && ITEM_STACK.equals(child.get("=="))) {
                section.set(key, ItemStack.deserialize(child));
            } else if (entry.getValue() instanceof Map<?, ?> child) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) -> out.put(key, plainValue(value)));
        return out;
    }

    private static Object plainValue(Object value) {
        if (value instanceof ConfigurationSection section) {
            return plain(section);
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", ITEM_STACK);
            out.putAll(item.serialize());
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(element -> out.add(plainValue(element)));
            return out;
        }
        return value;
    }
}

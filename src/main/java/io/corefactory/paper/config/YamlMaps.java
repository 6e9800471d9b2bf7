package io.corefactory.paper.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML files and configuration sections as plain nested maps and lists, the form
 * {@code core.config.ConfigValues} reads. Sections never leak out as {@link ConfigurationSection}.
 */
public final class YamlMaps {

    private YamlMaps() {}

    /** The whole file; empty when the file is missing. */
    public static Map<String, Object> loadFile(File file) {
        return toMap(YamlConfiguration.loadConfiguration(file));
    }

    /** One top-level section of the file, or null when the file has no such section. */
    public static Map<String, Object> loadSection(File file, String path) {
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection(path);
        return section == null ? null : toMap(section);
    }

    /** A section and everything under it, in file order. */
    public static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            map.put(key, plain(section.get(key)));
        }
        return map;
    }

    /** Writes the map as the file's whole content. */
    public static void writeFile(File file, Map<String, Object> data) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        data.forEach(yaml::set);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        yaml.save(file);
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toMap(section);
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, inner) -> copy.put(String.valueOf(key), plain(inner)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object inner : list) {
                copy.add(plain(inner));
            }
            return copy;
        }
        return value;
    }
}

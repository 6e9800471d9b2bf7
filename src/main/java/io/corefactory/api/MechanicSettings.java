package io.corefactory.api;

import io.corefactory.core.config.ConfigValues;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The immutable {@code settings} of a TNT definition: its mechanic's parameters, read by dotted
 * path. A missing or wrongly typed value yields the given default.
 */
public final class MechanicSettings {

    private final Map<String, Object> values;

    public MechanicSettings(Map<String, Object> raw) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(raw));
    }

    public int getInt(String path, int def) {
        return ConfigValues.integer(values, path, def);
    }

    public double getDouble(String path, double def) {
        return ConfigValues.number(values, path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return ConfigValues.bool(values, path, def);
    }

    public String getString(String path, String def) {
        return ConfigValues.string(values, path, def);
    }

    /** The strings at the path; empty when absent. */
    public List<String> getStringList(String path) {
        return ConfigValues.stringList(values, path, List.of());
    }

    /** A list of numbers as an array, or {@code def} when the path holds no list. */
    public double[] getDoubleArray(String path, double[] def) {
        List<Double> list = ConfigValues.numberList(values, path, null);
        return list == null ? def : list.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** The sections listed at the path; empty when absent. */
    public List<MechanicSettings> getSectionList(String path) {
        return ConfigValues.mapList(values, path).stream().map(MechanicSettings::new).toList();
    }
}

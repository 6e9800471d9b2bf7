/*
 * Checks MechanicSettings, a read-only view over a raw map of values. Dotted paths reach into
 * nested maps, and a flat key that itself holds a dot is still found. Numbers convert between int
 * and double, while any missing or wrongly typed value falls back to the caller's default. Lists
 * of strings, number arrays and lists of sections are read from the same map, and the settings
 * keep their own copy of the input.
 */
package io.corefactory.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MechanicSettingsTest {

    /**
     * One shared fixture holding every kind of value: ints, a double, a boolean, strings, maps
     * nested two deep, a key containing a dot, and lists mixing strings, numbers and maps.
     */
    private static MechanicSettings settings() {
        Map<String, Object> raw = new HashMap<>(Map.of(
                "radius", 12,
                "cone-degrees", 30.5,
                "drop", true,
                "axis", "y",
                "shell", Map.of("depth", 3, "inner", Map.of("material", "STONE")),
                "flat.key", 7,
                "sort-materials", List.of("STONE", "DIRT", 5),
                "default-direction", List.of(0, 1.5),
                "pool", List.of(Map.of("material", "SAND", "weight", 3), "junk", Map.of("material", "GRAVEL"))));
        return new MechanicSettings(raw);
    }

    @Test
    void pathsAndDefaults() {
        MechanicSettings s = settings();
        assertEquals(12, s.getInt("radius", 0));
        assertEquals(12.0, s.getDouble("radius", 0));
        // The double 30.5 read as an int gives 30 rather than the default.
        assertEquals(30, s.getInt("cone-degrees", 0));
        assertEquals(3, s.getInt("shell.depth", 0));
        assertEquals("STONE", s.getString("shell.inner.material", "AIR"));
        assertEquals(7, s.getInt("flat.key", 0));
        assertTrue(s.getBoolean("drop", false));
        assertEquals("y", s.getString("axis", "x"));
        // Missing or wrongly typed values give the default.
        assertEquals(4, s.getInt("missing", 4));
        // "axis" holds a string, so asking for it as an int gives the default 4.
        assertEquals(4, s.getInt("axis", 4));
        // A path through a key that does not exist yields the default, not an error.
        assertEquals(2.5, s.getDouble("shell.nothing.here", 2.5));
        assertFalse(s.getBoolean("radius", false));
        // A number is not turned into a string here, though getStringList below turns the 5 in its
        // list into "5".
        assertEquals("d", s.getString("radius", "d"));
    }

    @Test
    void listsAndSections() {
        MechanicSettings s = settings();
        // List items that are not strings come back as their text, and a missing key gives an
        // empty list.
        assertEquals(List.of("STONE", "DIRT", "5"), s.getStringList("sort-materials"));
        assertEquals(List.of(), s.getStringList("missing"));
        assertArrayEquals(new double[] {0, 1.5}, s.getDoubleArray("default-direction", null));
        double[] fallback = {1, 0, 0};
        // On a missing key the very fallback array is handed back, hence assertSame.
        assertSame(fallback, s.getDoubleArray("missing", fallback));
        // The pool list holds two maps and the bare string "junk"; only maps become sections, so
        // the size is 2 and the second section is the GRAVEL map, whose missing weight falls back
        // to 1.
        List<MechanicSettings> pool = s.getSectionList("pool");
        assertEquals(2, pool.size());
        assertEquals("SAND", pool.get(0).getString("material", ""));
        assertEquals(3, pool.get(0).getInt("weight", 1));
        assertEquals(1, pool.get(1).getInt("weight", 1));
        // A key holding a number rather than a list gives no sections.
        assertEquals(List.of(), s.getSectionList("radius"));
    }

    @Test
    void copiesItsInput() {
        Map<String, Object> raw = new HashMap<>(Map.of("radius", 5));
        MechanicSettings s = new MechanicSettings(raw);
        // Changing the source map after construction leaves the settings reading 5.
        raw.put("radius", 9);
        assertEquals(5, s.getInt("radius", 0));
        // An empty map is accepted, and lookups on it give the default.
        assertEquals(0, new MechanicSettings(Map.of()).getInt("radius", 0));
    }
}

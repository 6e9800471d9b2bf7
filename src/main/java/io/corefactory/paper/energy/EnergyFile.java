/*
 * Turns a StoredEnergy into energy.yml text and back again. write numbers each component under its
 * list section: pylons, accumulators, generators, wires and charts. It also writes the next grid
 * id and the layout version. read walks the same sections in numeric key order and checks each
 * entry. Any invalid entry goes to the warnings consumer and is left out. If the file's version is
 * below VERSION, read passes the parsed state through resetLegacyUnits before returning it.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.energy.ChartMode;
import io.corefactory.core.energy.GeneratorFuel;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.water.Face;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * {@code energy.yml}: the pylons, accumulators, generators, wires and charts, as text in and
 * text out.
 */
public final class EnergyFile {

    /** The file's layout: version 2 stores the charge in Wh and the timers in seconds. */
    public static final int VERSION = 2;

    /** The warning given when an older file's quantities are reset. */
    public static final String LEGACY_RESET = "energy.yml is in the old units, which cannot be converted: "
            + "the stored accumulator energy, the burning time of the generators and their produced totals "
            + "are reset to zero.";

    /**
     * Top-level keys; each list section holds its entries as sub-sections keyed 0, 1, 2 and so on.
     */
    private static final String VERSION_KEY = "version";
    private static final String NEXT_GRID_ID = "next-grid-id";
    private static final String PYLONS = "pylons";
    private static final String ACCUMULATORS = "accumulators";
    private static final String GENERATORS = "generators";
    private static final String WIRES = "wires";
    private static final String CHARTS = "charts";

    /**
     * Not instantiable; every member is static.
     */
    private EnergyFile() {
    }

    /** The file for the given state, regenerated from scratch every time. */
    public static String write(StoredEnergy energy) {
        YamlConfiguration yaml = new YamlConfiguration();
        // read compares this value with VERSION, so text produced here never triggers the legacy
        // reset when read back.
        yaml.set(VERSION_KEY, VERSION);
        yaml.set(NEXT_GRID_ID, energy.nextGridId());
        int index = 0;
        for (StoredEnergy.StoredPylon pylon : energy.pylons()) {
            // Each entry sits under its list position, so the third pylon's level lands at
            // "pylons.2.level". entries later sorts these keys numerically, which keeps the list
            // order on a round trip.
            String base = PYLONS + "." + index++ + ".";
            yaml.set(base + "id", pylon.id());
            yaml.set(base + "world", pylon.world().toString());
            position(yaml, base, pylon.pos());
            yaml.set(base + "level", pylon.level());
            // The grid key is left out for NO_GRID, and read falls back to NO_GRID when it is
            // absent, so the unassigned case survives a round trip.
            if (pylon.grid() != StoredEnergy.NO_GRID) {
                yaml.set(base + "grid", pylon.grid());
            }
        }
        // The counter restarts for each section because every section numbers its entries from 0.
        index = 0;
        for (StoredEnergy.StoredAccumulator accumulator : energy.accumulators()) {
            String base = ACCUMULATORS + "." + index++ + ".";
            yaml.set(base + "id", accumulator.id());
            yaml.set(base + "world", accumulator.world().toString());
            position(yaml, base, accumulator.pos());
            yaml.set(base + "level", accumulator.level());
            // Written as stored-wh; read clamps a negative value to 0.
            yaml.set(base + "stored-wh", accumulator.stored());
            yaml.set(base + "discharging", accumulator.discharging());
        }
        index = 0;
        for (StoredEnergy.StoredGenerator generator : energy.generators()) {
            String base = GENERATORS + "." + index++ + ".";
            yaml.set(base + "id", generator.id());
            yaml.set(base + "world", generator.world().toString());
            position(yaml, base, generator.pos());
            yaml.set(base + "kind", generator.kind().name());
            yaml.set(base + "fuel", generator.fuel());
            yaml.set(base + "remaining-seconds", generator.remainingSeconds());
            yaml.set(base + "total-wh", generator.totalWh());
            // The front is optional; an absent key reads back as null through faceOf.
            if (generator.front() != null) {
                yaml.set(base + "front", generator.front().name());
            }
        }
        index = 0;
        for (StoredEnergy.StoredWire wire : energy.wires()) {
            String base = WIRES + "." + index++ + ".";
            yaml.set(base + "id", wire.id());
            // from and to are kept as plain strings; read only requires them to be present.
            yaml.set(base + "from", wire.from());
            yaml.set(base + "to", wire.to());
        }
        index = 0;
        for (StoredEnergy.StoredChart chart : energy.charts()) {
            String base = CHARTS + "." + index++ + ".";
            yaml.set(base + "name", chart.name());
            yaml.set(base + "world", chart.world().toString());
            position(yaml, base, chart.pos());
            yaml.set(base + "grid", chart.grid());
            yaml.set(base + "mode", chart.mode().name());
        }
        return yaml.saveToString();
    }

    /**
     * The state of a file. Entries that are not valid are skipped with a warning, not
     * invented.
     */
    public static StoredEnergy read(String text, java.util.function.Consumer<String> warnings) {
        // Sections that are missing yield empty lists through entries, so an empty text gives a
        // state with no components.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new java.io.StringReader(text));
        List<StoredEnergy.StoredPylon> pylons = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, PYLONS)) {
            UUID world = parseUuid(entry.getString("world"));
            // The level must lie in 1..MAX_LEVEL, which is 1..5. A missing level reads as 0 and
            // fails, and so does a level of 6.
            Integer level = levelOf(entry, 1, EnergyLevels.MAX_LEVEL);
            if (entry.getString("id") == null || world == null || level == null) {
                warnings.accept("energy.yml: a pylon entry is not valid and is skipped.");
                continue;
            }
            // Any negative grid number is stored as NO_GRID.
            int grid = entry.getInt("grid", StoredEnergy.NO_GRID);
            pylons.add(new StoredEnergy.StoredPylon(entry.getString("id"), world, position(entry), level,
                    grid < 0 ? StoredEnergy.NO_GRID : grid));
        }
        List<StoredEnergy.StoredAccumulator> accumulators = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, ACCUMULATORS)) {
            UUID world = parseUuid(entry.getString("world"));
            Integer level = levelOf(entry, 1, EnergyLevels.MAX_LEVEL);
            if (entry.getString("id") == null || world == null || level == null) {
                warnings.accept("energy.yml: an accumulator entry is not valid and is skipped.");
                continue;
            }
            // A negative or missing stored-wh becomes 0.0, and a missing discharging flag reads as
            // false.
            accumulators.add(new StoredEnergy.StoredAccumulator(entry.getString("id"), world, position(entry),
                    level, Math.max(0.0, entry.getDouble("stored-wh")), entry.getBoolean("discharging")));
        }
        List<StoredEnergy.StoredGenerator> generators = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, GENERATORS)) {
            UUID world = parseUuid(entry.getString("world"));
            GeneratorKind kind = kindOf(entry.getString("kind"));
            if (entry.getString("id") == null || world == null || kind == null) {
                warnings.accept("energy.yml: a generator entry is not valid and is skipped.");
                continue;
            }
            // The fuel is passed through GeneratorFuel.countOf, and remaining-seconds and total-wh
            // are clamped at 0. An unknown or absent front gives null rather than skipping the
            // generator, unlike an unknown kind.
            generators.add(new StoredEnergy.StoredGenerator(entry.getString("id"), world, position(entry),
                    kind, GeneratorFuel.countOf(entry.getInt("fuel")),
                    Math.max(0.0, entry.getDouble("remaining-seconds")),
                    Math.max(0.0, entry.getDouble("total-wh")), faceOf(entry.getString("front"))));
        }
        List<StoredEnergy.StoredWire> wires = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, WIRES)) {
            if (entry.getString("id") == null || entry.getString("from") == null
                    || entry.getString("to") == null) {
                warnings.accept("energy.yml: a wire entry is not valid and is skipped.");
                continue;
            }
            wires.add(new StoredEnergy.StoredWire(entry.getString("id"), entry.getString("from"),
                    entry.getString("to")));
        }
        List<StoredEnergy.StoredChart> charts = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, CHARTS)) {
            UUID world = parseUuid(entry.getString("world"));
            ChartMode mode = modeOf(entry.getString("mode"));
            // An explicit grid key is required because getInt would otherwise return 0, which
            // could not be told apart from a real grid 0.
            if (entry.getString("name") == null || world == null || mode == null
                    || !entry.contains("grid")) {
                warnings.accept("energy.yml: a chart entry is not valid and is skipped.");
                continue;
            }
            charts.add(new StoredEnergy.StoredChart(entry.getString("name"), world, position(entry),
                    entry.getInt("grid"), mode));
        }
        // A missing or negative next-grid-id becomes 0.
        StoredEnergy state = new StoredEnergy(pylons, accumulators, generators, wires,
                Math.max(0, yaml.getInt(NEXT_GRID_ID, 0)), charts);
        // A file with no version key counts as version 1 and so as legacy. The reset runs after
        // parsing, so invalid entries have already been dropped and warned about.
        if (yaml.getInt(VERSION_KEY, 1) < VERSION) {
            // An older file: its units cannot be converted, so the structure is kept and the
            // quantities start again from zero.
            warnings.accept(LEGACY_RESET);
            state = resetLegacyUnits(state);
        }
        return state;
    }

    /**
     * The same state with the accumulator charge, the generator burning time and the produced
     * totals set to zero.
     */
    public static StoredEnergy resetLegacyUnits(StoredEnergy legacy) {
        // Only accumulators and generators are rebuilt, and the discharging flag is also cleared
        // to false. Pylons, wires, charts and the next grid id pass through unchanged.
        List<StoredEnergy.StoredAccumulator> accumulators = new ArrayList<>();
        for (StoredEnergy.StoredAccumulator accumulator : legacy.accumulators()) {
            accumulators.add(new StoredEnergy.StoredAccumulator(accumulator.id(), accumulator.world(),
                    accumulator.pos(), accumulator.level(), 0.0, false));
        }
        List<StoredEnergy.StoredGenerator> generators = new ArrayList<>();
        for (StoredEnergy.StoredGenerator generator : legacy.generators()) {
            generators.add(new StoredEnergy.StoredGenerator(generator.id(), generator.world(),
                    generator.pos(), generator.kind(), generator.fuel(), 0.0, 0.0, generator.front()));
        }
        return new StoredEnergy(legacy.pylons(), accumulators, generators, legacy.wires(),
                legacy.nextGridId(), legacy.charts());
    }

    /**
     * Trimming and upper-casing with Locale.ROOT accepts the enum name in any case with
     * surrounding spaces, independent of the server's locale. An unknown name gives null, which
     * read treats as an invalid generator.
     */
    private static GeneratorKind kindOf(String text) {
        if (text == null) {
            return null;
        }
        try {
            return GeneratorKind.valueOf(text.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parsed like kindOf; null here just means the generator has no front.
     */
    private static Face faceOf(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Face.valueOf(text.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parsed like kindOf; null makes read skip the chart.
     */
    private static ChartMode modeOf(String text) {
        if (text == null) {
            return null;
        }
        try {
            return ChartMode.valueOf(text.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The entries of a section, in numeric order, not alphabetical: 10 after 9, not after 1. */
    private static List<ConfigurationSection> entries(YamlConfiguration yaml, String section) {
        ConfigurationSection root = yaml.getConfigurationSection(section);
        List<ConfigurationSection> entries = new ArrayList<>();
        if (root == null) {
            return entries;
        }
        // Numeric keys sort by value, so 0, 1, 10, 2 becomes 0, 1, 2, 10. Non-numeric keys map to
        // Integer.MAX_VALUE and go last, keeping their relative order because List.sort is stable.
        List<String> keys = new ArrayList<>(root.getKeys(false));
        keys.sort(java.util.Comparator.comparingInt(key -> key.matches("\\d+")
                ? Integer.parseInt(key) : Integer.MAX_VALUE));
        for (String key : keys) {
            // A key whose value is not a section, such as a plain scalar, is dropped here without
            // any warning.
            ConfigurationSection entry = root.getConfigurationSection(key);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Writes the three block coordinates under the entry's prefix, mirroring
     * position(ConfigurationSection).
     */
    private static void position(YamlConfiguration yaml, String base, Pos pos) {
        yaml.set(base + "x", pos.x());
        yaml.set(base + "y", pos.y());
        yaml.set(base + "z", pos.z());
    }

    /**
     * A missing coordinate reads as 0, so an entry without x, y or z is placed at 0 on that axis
     * rather than rejected.
     */
    private static Pos position(ConfigurationSection entry) {
        return new Pos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z"));
    }

    private static Integer levelOf(ConfigurationSection entry, int min, int max) {
        // The default of 0 lies below the minimum of 1 that read passes, so a missing level is
        // always rejected.
        int level = entry.getInt("level", 0);
        return level >= min && level <= max ? level : null;
    }

    /**
     * Null or malformed text gives null, and every caller then skips the entry.
     */
    private static UUID parseUuid(String text) {
        if (text == null) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}

package io.corefactory.paper.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Copies the entries a player's copy of a data file is missing from the file that ships in the
 * jar, and reports entries that differ from the shipped ones without changing them. An entry a
 * player deletes is restored from the shipped defaults on the next start.
 */
public final class DefaultsMerger {

    private static final String PROCESSES = "processes.yml";

    /** A named section in a data file. */
    private record Section(String file, String section) {}

    /**
     * Merged entry by entry, matched by id.
     *
     * <p>{@code processes.yml} is not listed here; it gets a whole-file version check instead, see
     * {@link #refreshProcesses}.
     */
    private static final List<Section> SECTIONS = List.of(
            new Section("tnts.yml", "tnts"),
            new Section("items.yml", "components"),
            new Section("materials.yml", "components"),
            new Section("ores.yml", "ores"),
            new Section("research.yml", "nodes")
    );

    private DefaultsMerger() {}

    /** Refreshes {@code processes.yml} and merges new defaults into the other data files. */
    public static void merge(JavaPlugin plugin) {
        // processes.yml is handled first and on its own, by version, never entry by entry.
        refreshProcesses(plugin);
        // Grouping by file loads and saves each file once even if it lists several sections. The
        // LinkedHashMap keeps SECTIONS order for the log.
        Map<String, List<String>> byFile = new LinkedHashMap<>();
        for (Section section : SECTIONS) {
            byFile.computeIfAbsent(section.file(), file -> new ArrayList<>()).add(section.section());
        }
        for (Map.Entry<String, List<String>> entry : byFile.entrySet()) {
            // A failure in one file is logged and the remaining files are still merged.
            try {
                mergeFile(plugin, entry.getKey(), entry.getValue());
            } catch (IOException | RuntimeException error) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not update " + entry.getKey() + " with new defaults.", error);
            }
        }
    }

    /**
     * Replaces an older {@code processes.yml} outright, keeping the old file as a {@code .bak}, and
     * warns when the player's file is newer than this version.
     */
    private static void refreshProcesses(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), PROCESSES);
        // Nothing to check when the player has no such file or the jar does not ship one.
        if (!file.isFile() || plugin.getResource(PROCESSES) == null) {
            return;
        }
        try {
            OptionalInt server = versionOf(file);
            DataVersion.Action action = DataVersion.decide(server, DataVersion.CURRENT);
            if (action == DataVersion.Action.REPLACE) {
                // The backup is taken before the copy so the .bak holds the player's file. An
                // earlier .bak is overwritten.
                backUp(file);
                // A fresh resource stream is opened for the copy.
                try (InputStream defaults = plugin.getResource(PROCESSES)) {
                    Files.copy(defaults, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                plugin.getLogger().warning(PROCESSES + " was from an older version and was replaced with "
                        + "this version's defaults. The previous file is kept as " + PROCESSES + ".bak.");
            } else if (action == DataVersion.Action.NEWER) {
                // NEWER only comes from a present stamp, so getAsInt has a value here.
                plugin.getLogger().warning(PROCESSES + " is from a newer version (" + server.getAsInt()
                        + ") than this plugin (" + DataVersion.CURRENT + "). It was left as it is.");
            }
        } catch (IOException | RuntimeException error) {
            plugin.getLogger().log(Level.WARNING, "Could not check " + PROCESSES + " against this version.", error);
        }
    }

    private static OptionalInt versionOf(File file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String first = reader.readLine();
            // An empty file has no first line and counts as unstamped, so it is replaced.
            return first == null ? OptionalInt.empty() : DataVersion.parse(first);
        }
    }

    private static void mergeFile(JavaPlugin plugin, String name, List<String> sections) throws IOException {
        File file = new File(plugin.getDataFolder(), name);
        InputStream bundled = plugin.getResource(name);
        if (!file.isFile() || bundled == null) {
            return;
        }
        YamlConfiguration defaults;
        try (InputStreamReader reader = new InputStreamReader(bundled, StandardCharsets.UTF_8)) {
            defaults = YamlConfiguration.loadConfiguration(reader);
        }
        YamlConfiguration current = YamlConfiguration.loadConfiguration(file);

        Result result = mergeInto(defaults, current, sections);
        List<String> added = result.added();
        List<String> differing = result.differing();
        // The file is backed up and rewritten only when an entry was added. Differing entries
        // alone never change it.
        if (!added.isEmpty()) {
            backUp(file);
            current.save(file);
            plugin.getLogger().info("Added " + added.size() + " new entries to " + name + ": "
                    + String.join(", ", added) + ". A copy of the previous file is kept as " + name + ".bak.");
        }
        if (!differing.isEmpty()) {
            plugin.getLogger().warning(name + " has entries that differ from this version's defaults: "
                    + String.join(", ", differing)
                    + ". They were kept as they are. Delete an entry from the file to take the new default on the next start.");
        }
    }

    /** The section ids a merge either added or found present but different. */
    record Result(List<String> added, List<String> differing) {}

    /**
     * Fills {@code current} in place with every shipped section that the player's copy lacks, and
     * reports the ids whose values differ from the shipped values without touching them.
     */
    static Result mergeInto(YamlConfiguration defaults, YamlConfiguration current, List<String> sections) {
        List<String> added = new ArrayList<>();
        List<String> differing = new ArrayList<>();
        for (String section : sections) {
            ConfigurationSection shipped = defaults.getConfigurationSection(section);
            if (shipped == null) {
                continue;
            }
            for (String id : shipped.getKeys(false)) {
                ConfigurationSection value = shipped.getConfigurationSection(id);
                // Ids whose shipped value is not a section are neither added nor compared.
                if (value == null) {
                    continue;
                }
                String path = section + "." + id;
                // contains() is also true when the player's value is a scalar.
                // getConfigurationSection then returns null and the id is reported as differing.
                if (!current.contains(path)) {
                    // getValues(true) carries the whole nested entry over, not just its top level.
                    current.createSection(path, value.getValues(true));
                    // Ids are recorded without their section, so the same id in two sections shows
                    // up twice.
                    added.add(id);
                } else if (!sameValues(value, current.getConfigurationSection(path))) {
                    differing.add(id);
                }
            }
        }
        return new Result(added, differing);
    }

    /**
     * Whether two sections hold the same values, comparing leaves rather than lines so a
     * reformatted copy reads as unchanged and only a real edit is reported.
     */
    private static boolean sameValues(ConfigurationSection shipped, ConfigurationSection current) {
        // The player's entry is not a section, so it cannot match.
        if (current == null) {
            return false;
        }
        for (String key : shipped.getKeys(true)) {
            // Only leaves are compared, so nesting nodes and key order do not matter.
            if (shipped.isConfigurationSection(key)) {
                continue;
            }
            if (!Objects.equals(shipped.get(key), current.get(key))) {
                return false;
            }
        }
        // This second pass catches keys the player added. Shipped {a: 1} against {a: 1, b: 2}
        // counts as differing.
        for (String key : current.getKeys(true)) {
            if (!current.isConfigurationSection(key) && !shipped.contains(key)) {
                return false;
            }
        }
        return true;
    }

    private static void backUp(File file) throws IOException {
        // Only one backup per file is kept; each call replaces the last.
        Files.copy(file.toPath(), file.toPath().resolveSibling(file.getName() + ".bak"),
                StandardCopyOption.REPLACE_EXISTING);
    }
}

/*
 * Persists water devices as a YAML text file and rebuilds them on load. write serializes the list
 * through encode into a sibling .tmp file and then moves that file over the store. read loads the
 * file text and hands it to decode, which turns each entry under the devices section into a
 * WaterDevice through deviceOf. deviceOf checks required fields, normalizes faces for each part
 * kind and clamps numeric values, so a hand-edited file either yields devices within range or has
 * the bad entry skipped with a warning. Read and write failures are logged, not thrown.
 */
package io.corefactory.paper.water;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.PumpFuel;
import io.corefactory.core.water.PumpLevels;
import io.corefactory.core.water.WaterOrientation;
import io.corefactory.core.water.WaterPart;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class WaterStore {

    public static final int VERSION = 1;

    private static final String VERSION_KEY = "version";

    private static final String DEVICES = "devices";

    private final File file;

    private final Logger log;

    public WaterStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /**
     * A missing store, or a directory at that path, yields an empty immutable list, the same as an
     * unreadable one. Invalid entries are reported at the logger's warning level through decode.
     */
    public List<WaterDevice> read() {
        if (!file.isFile()) {
            return List.of();
        }
        try {
            return decode(Files.readString(file.toPath(), StandardCharsets.UTF_8), log::warning);
        } catch (IOException failure) {
            log.log(Level.WARNING, "Could not read " + file.getName() + ". Water devices start empty.", failure);
            return List.of();
        }
    }

    /**
     * Failures are logged at SEVERE and swallowed, so the caller cannot tell whether the save
     * happened. If writing the temporary file fails, the previous store stays in place.
     */
    public void write(List<WaterDevice> devices) {
        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is not checked; if it fails, the write below throws and ends in
            // the logged failure.
            parent.mkdirs();
        }
        // Write to a temporary file first so a crash never leaves a half-written store behind.
        File temporary = new File(parent, file.getName() + ".tmp");
        try {
            Files.writeString(temporary.toPath(), encode(devices), StandardCharsets.UTF_8);
            // Replaces the file in one atomic step when the file system supports it, so a reader
            // sees either the old store or the new one.
            try {
                Files.move(
                        temporary.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // When atomic moves are unsupported, a plain replacing move is used instead.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            log.log(Level.SEVERE, "Could not save " + file.getName(), failure);
        }
    }

    /**
     * Each device becomes a numbered section keyed by its list position; for example, the second
     * device is written under devices.1 with type, id, owner, world, x, y, z, level, fuel and
     * burn-ticks. Face and output are written only when set, in lower case, which faceOf accepts
     * because it matches without regard to case.
     */
    static String encode(List<WaterDevice> devices) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(VERSION_KEY, VERSION);
        int index = 0;
        for (WaterDevice device : devices) {
            String base = DEVICES + "." + index++ + ".";
            yaml.set(base + "type", device.part().componentId());
            yaml.set(base + "id", device.id());
            yaml.set(base + "owner", device.owner().toString());
            yaml.set(base + "world", device.world().toString());
            yaml.set(base + "x", device.pos().x());
            yaml.set(base + "y", device.pos().y());
            yaml.set(base + "z", device.pos().z());
            if (device.face() != null) {
                yaml.set(base + "face", device.face().name().toLowerCase(Locale.ROOT));
            }
            if (device.output() != null) {
                yaml.set(base + "output", device.output().name().toLowerCase(Locale.ROOT));
            }
            yaml.set(base + "level", device.level());
            yaml.set(base + "fuel", device.burn().items());
            yaml.set(base + "burn-ticks", device.burn().ticksLeft());
        }
        return yaml.saveToString();
    }

    /**
     * Entries are read in the order of the section's keys. A key whose value is not a section is
     * skipped silently, while a section that deviceOf rejects produces one warning. A missing
     * devices section gives an empty, mutable list.
     */
    static List<WaterDevice> decode(String text, Consumer<String> warnings) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader(text));
        List<WaterDevice> devices = new ArrayList<>();
        ConfigurationSection root = yaml.getConfigurationSection(DEVICES);
        if (root == null) {
            return devices;
        }
        for (String key : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            Optional<WaterDevice> device = deviceOf(entry);
            if (device.isEmpty()) {
                warnings.accept("water.yml: a water entry is not valid and is skipped.");
                continue;
            }
            devices.add(device.get());
        }
        return devices;
    }

    private static Optional<WaterDevice> deviceOf(ConfigurationSection entry) {
        // type, owner, world and id are all required. An unknown type or a malformed UUID counts
        // as missing.
        Optional<WaterPart> part = WaterPart.ofComponent(entry.getString("type"));
        UUID owner = uuidOf(entry.getString("owner"));
        UUID world = uuidOf(entry.getString("world"));
        String id = entry.getString("id");
        if (part.isEmpty() || owner == null || world == null || id == null) {
            return Optional.empty();
        }
        Face face = faceOf(entry.getString("face"));
        // A splitter cannot be rebuilt without its input face. A pump falls back to NORTH, and a
        // pipe never keeps a face even if one was saved.
        if (part.get().splitter() && face == null) {
            return Optional.empty();
        }
        if (part.get() == WaterPart.PUMP && face == null) {
            face = Face.NORTH;
        }
        if (part.get() == WaterPart.PIPE) {
            face = null;
        }
        // Pumps keep a level clamped into 1..PumpLevels.MAX_LEVEL, defaulting to 1 when absent, so
        // a saved 0 or negative level loads as 1. Every other part gets level 1.
        int level = part.get() == WaterPart.PUMP
                ? Math.max(1, Math.min(entry.getInt("level", 1), PumpLevels.MAX_LEVEL))
                : 1;
        // For every part, fuel is clamped into 0..PumpFuel.CAPACITY and burn ticks into
        // 0..PumpFuel.ITEM_TICKS; for example, a saved fuel of -3 loads as 0.
        int fuel = Math.max(0, Math.min(entry.getInt("fuel", 0), PumpFuel.CAPACITY));
        int ticks = Math.max(0, Math.min(entry.getInt("burn-ticks", 0), PumpFuel.ITEM_TICKS));
        // Missing coordinates load as 0, the default of getInt.
        WaterDevice device = new WaterDevice(
                id,
                part.get(),
                owner,
                world,
                new Pos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                face,
                level,
                new PumpFuel.Burn(fuel, ticks));
        // Only splitters carry an output. outputOf relies on the face already checked as non-null
        // above.
        if (part.get().splitter()) {
            device.setOutput(outputOf(entry.getString("output"), face));
        }
        return Optional.of(device);
    }

    /** A saved output is only kept when it is neither the input face nor its opposite. */
    private static Face outputOf(String text, Face input) {
        Face saved = faceOf(text);
        if (saved != null && saved != input && saved != input.opposite()) {
            return saved;
        }
        // When the saved output is missing, unknown or rejected, a horizontal input takes
        // WaterOrientation.defaultOutput(input) and any other input takes SOUTH.
        return input.horizontal() ? WaterOrientation.defaultOutput(input) : Face.SOUTH;
    }

    /**
     * Matches enum names ignoring case and surrounding whitespace, so " North " gives NORTH. Null
     * or an unknown name gives null.
     */
    private static Face faceOf(String text) {
        if (text == null) {
            return null;
        }
        for (Face face : Face.values()) {
            if (face.name().equalsIgnoreCase(text.trim())) {
                return face;
            }
        }
        return null;
    }

    /**
     * Returns null for a missing or malformed UUID string instead of throwing, so deviceOf treats
     * both as an invalid entry.
     */
    private static UUID uuidOf(String text) {
        if (text == null) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}

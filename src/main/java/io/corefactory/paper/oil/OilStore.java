/*
 * Saves oil devices to a YAML text and loads them back. write turns the list into text with
 * encode, one numbered section per device under the devices key, and read hands the file's text to
 * decode. decode rebuilds each section through deviceOf and its helpers for faces, output, fluid
 * and UUIDs. An entry that cannot be rebuilt is reported through the warnings callback and
 * dropped, so one bad entry does not lose the rest. Tube capacity is never saved: read takes it as
 * an argument and passes it to every rebuilt device.
 */
package io.corefactory.paper.oil;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.water.Face;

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

/**
 * oil.yml: oil devices, the oil in their tanks, and faces.
 *
 * <p>A failed read starts empty for this run and {@code read} never rewrites
 * the file. Writes go to a temp file first, then replace the saved file.
 */
public final class OilStore {

    /** Schema version written to oil.yml. */
    public static final int VERSION = 2;

    /**
     * Top-level key under which encode stores VERSION beside the device list.
     */
    private static final String VERSION_KEY = "version";
    /**
     * Parent section of the device entries; each child is keyed by its position in the saved list,
     * as devices.0, devices.1 and so on.
     */
    private static final String DEVICES = "devices";

    private final File file;
    private final Logger log;

    public OilStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** @return the saved devices, or an empty list when the file is absent or unreadable. */
    public List<OilDevice> read(double tubeCapacityLitres) {
        // A missing file is the normal first-run case, so it returns an empty list without
        // logging.
        if (!file.isFile()) {
            return List.of();
        }
        try {
            // Warnings for skipped entries go to the logger; malformed YAML is not an IOException,
            // and Bukkit's loadConfiguration then yields an empty configuration, so decode finds
            // no devices.
            return decode(Files.readString(file.toPath(), StandardCharsets.UTF_8), tubeCapacityLitres, log::warning);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read " + file.getName() + ". Oil tubes start empty.", e);
            return List.of();
        }
    }

    /** Replace the whole saved set. */
    public void write(List<OilDevice> devices) {
        File parent = file.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; a folder that could not be made surfaces as the
            // IOException of the write below.
            parent.mkdirs();
        }
        // The temp file sits in the same folder as the target, so the move stays on one file
        // system, which an atomic move needs.
        File temporary = new File(parent, file.getName() + ".tmp");
        try {
            Files.writeString(temporary.toPath(), encode(devices), StandardCharsets.UTF_8);
            try {
                // An atomic move swaps the file in one step, so a reader never sees a half-written
                // file.
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where the file system cannot move atomically, a plain replacing move is used
                // instead.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Failure is logged rather than thrown, so the caller carries on; a failed temp write
            // leaves the saved file as it was.
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }

    static String encode(List<OilDevice> devices) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(VERSION_KEY, VERSION);
        int index = 0;
        for (OilDevice device : devices) {
            // Example: the third device in the list writes its keys as devices.2.type,
            // devices.2.id and so on.
            String base = DEVICES + '.' + (index++) + '.';
            yaml.set(base + "type", device.part().componentId());
            yaml.set(base + "id", device.id());
            yaml.set(base + "owner", device.owner().toString());
            yaml.set(base + "world", device.world().toString());
            yaml.set(base + "x", device.pos().x());
            yaml.set(base + "y", device.pos().y());
            yaml.set(base + "z", device.pos().z());
            // Face and output are optional; a null one is left out, and decode treats the absent
            // key as null.
            if (device.face() != null) {
                yaml.set(base + "face", device.face().name().toLowerCase(Locale.ROOT));
            }
            if (device.output() != null) {
                yaml.set(base + "output", device.output().name().toLowerCase(Locale.ROOT));
            }
            // An empty tank writes neither fluid nor litres, which fluidOf reads back as an empty
            // tank.
            Optional<Fluid> fluid = device.tank().fluid();
            if (fluid.isPresent()) {
                yaml.set(base + "fluid", fluid.get().id());
                yaml.set(base + "litres", device.tank().litres());
            }
        }
        return yaml.saveToString();
    }

    static List<OilDevice> decode(String text, double tubeCapacityLitres, Consumer<String> warnings) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader(text));
        List<OilDevice> devices = new ArrayList<>();
        ConfigurationSection root = yaml.getConfigurationSection(DEVICES);
        if (root == null) {
            return devices;
        }
        // getKeys(false) lists only the direct children, one per saved device.
        for (String key : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(key);
            // A child that is a plain value rather than a section is skipped without a warning.
            if (entry == null) {
                continue;
            }
            Optional<OilDevice> device = deviceOf(entry, tubeCapacityLitres);
            if (device.isEmpty()) {
                warnings.accept("oil.yml: an oil entry is not valid and is skipped.");
                continue;
            }
            devices.add(device.get());
        }
        return devices;
    }

    private static Optional<OilDevice> deviceOf(ConfigurationSection entry, double tubeCapacityLitres) {
        Optional<OilPart> part = OilPart.ofComponent(entry.getString("type"));
        UUID owner = uuidOf(entry.getString("owner"));
        UUID world = uuidOf(entry.getString("world"));
        String id = entry.getString("id");
        // Each of type, owner, world and id is required; a missing or malformed one rejects the
        // whole entry.
        if (part.isEmpty() || owner == null || world == null || id == null) {
            return Optional.empty();
        }
        Face face = faceOf(entry.getString("face"));
        // A splitter needs a readable face; any other part has its saved face cleared, so a stray
        // face key has no effect.
        if (part.get().splitter() && face == null) {
            return Optional.empty();
        }
        if (!part.get().splitter()) {
            face = null;
        }
        // Missing coordinates read as 0, since getInt falls back to 0.
        OilDevice device = new OilDevice(id, part.get(), owner, world,
                new Pos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                face, tubeCapacityLitres);
        // The output is restored only for splitters, after construction, and outputOf checks it
        // against the input face.
        if (part.get().splitter()) {
            device.setOutput(outputOf(entry.getString("output"), face));
        }
        fluidOf(device, entry);
        return Optional.of(device);
    }

    private static void fluidOf(OilDevice device, ConfigurationSection entry) {
        // An unknown fluid name or a missing, non-finite or non-positive
        // amount leaves the tank empty instead of failing the entry.
        Optional<Fluid> fluid = Fluid.ofId(entry.getString("fluid"));
        double litres = entry.getDouble("litres");
        if (fluid.isEmpty() || !Double.isFinite(litres) || litres <= 0) {
            return;
        }
        device.tank().accept(fluid.get(), litres);
    }

    /**
     * Restore a saved output face. A face that is missing, equal to the input
     * or opposite it falls back to the default output.
     */
    private static Face outputOf(String text, Face input) {
        Face saved = faceOf(text);
        if (saved == null || saved == input || saved == input.opposite()) {
            return OilDevice.defaultOutput(input);
        }
        return saved;
    }

    private static Face faceOf(String text) {
        if (text == null) {
            return null;
        }
        for (Face face : Face.values()) {
            // Matching ignores case and surrounding spaces, so the lowercase names encode writes
            // are read back.
            if (face.name().equalsIgnoreCase(text.trim())) {
                return face;
            }
        }
        return null;
    }

    private static UUID uuidOf(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A malformed UUID string gives null, which deviceOf treats like a missing value.
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

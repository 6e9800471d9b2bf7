package io.corefactory.paper.vertical;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.vertical.VerticalDir;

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
 * Reads and writes the saved state of vertical belts - the belts themselves and the items riding
 * them - as YAML.
 *
 * <p>The file is rewritten in full on every save: the state goes to a temp file first, which is then
 * moved over the real one, atomically where the file system supports it. A missing or unreadable
 * file reads as empty, and a read failure is logged rather than thrown.
 */
public final class VerticalStore {

    /** The on-disk format version written at the top of each save. */
    public static final int VERSION = 1;

    /**
     * Keys are the YAML paths; renaming one makes existing files read as empty or skip every
     * entry.
     */
    private static final String VERSION_KEY = "version";
    private static final String BELTS = "belts";
    private static final String ITEMS = "items";

    private final File file;
    private final Logger log;

    /** One saved vertical belt: who built it, where it is, its tier, and its direction. */
    public record Saved(String id, UUID owner, UUID world, Pos pos, int level, VerticalDir direction) {
    }

    /** One item carried on a tower at save time, plus the world it rode. */
    public record SavedItem(UUID world, int x, double y, int z, Item item) {
    }

    /** The whole persisted state - every vertical belt and every item on it, across all worlds. */
    public record State(List<Saved> belts, List<SavedItem> items) {
        public static State empty() {
            return new State(List.of(), List.of());
        }
    }

    public VerticalStore(final File file, final Logger log) {
        this.file = file;
        this.log = log;
    }

    /** Reads the saved state, or {@link State#empty()} when there is no usable file. */
    public State read() {
        // A missing path, or one that is a directory, reads as empty without any warning.
        if (!file.isFile()) {
            return State.empty();
        }
        try {
            // Only the I/O can throw here; a malformed entry is reported through the logger's
            // warnings and dropped by decode.
            return decode(Files.readString(file.toPath(), StandardCharsets.UTF_8), log::warning);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read " + file.getName() + ". Vertical belts start empty.", e);
            return State.empty();
        }
    }

    /** Writes {@code state} through a temp file that is then moved over the real one. */
    public void write(final State state) {
        final File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The temp file sits beside the target, so the move below stays within one directory and
        // can be atomic.
        final File temporary = new File(parent, file.getName() + ".tmp");
        try {
            Files.writeString(temporary.toPath(), encode(state), StandardCharsets.UTF_8);
            try {
                // With an atomic move, a reader sees either the old file or the whole new one,
                // never a partly written one.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // The fallback still replaces the file in one move, just without the atomic
                // guarantee.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Failures are logged, not thrown, so a failed save leaves the caller running with the
            // previous file in place.
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }

    /** Renders {@code state} as a YAML document. */
    static String encode(final State state) {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(VERSION_KEY, VERSION);
        // Entries are keyed by position from 0, e.g. the second belt's x goes to "belts.1.x". The
        // index restarts at 0 for items.
        int index = 0;
        for (final Saved belt : state.belts()) {
            final String base = BELTS + "." + (index++) + ".";
            yaml.set(base + "id", belt.id());
            // A null owner is left out rather than written, and decode reads an absent owner back
            // as null.
            if (belt.owner() != null) {
                yaml.set(base + "owner", belt.owner().toString());
            }
            yaml.set(base + "world", belt.world().toString());
            yaml.set(base + "x", belt.pos().x());
            yaml.set(base + "y", belt.pos().y());
            yaml.set(base + "z", belt.pos().z());
            yaml.set(base + "level", belt.level());
            yaml.set(base + "direction", belt.direction().name());
        }
        index = 0;
        for (final SavedItem item : state.items()) {
            final String base = ITEMS + "." + (index++) + ".";
            yaml.set(base + "world", item.world().toString());
            yaml.set(base + "x", item.x());
            // Only the height is fractional; x and z are stored as whole block coordinates.
            yaml.set(base + "y", item.y());
            yaml.set(base + "z", item.z());
            yaml.set(base + "kind", item.item().kind());
            yaml.set(base + "id", item.item().id());
        }
        return yaml.saveToString();
    }

    /**
     * Parses a document into the state it holds. A malformed entry - missing field, unknown
     * direction, invalid id - is reported through {@code warnings} and skipped while its siblings
     * are kept.
     */
    static State decode(final String text, final Consumer<String> warnings) {
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader(text));
        final List<Saved> belts = new ArrayList<>();
        // Entries are checked one by one, so one bad entry costs only itself.
        for (final ConfigurationSection entry : entries(yaml, BELTS)) {
            final Optional<Saved> saved = belt(entry);
            if (saved.isEmpty()) {
                warnings.accept("vertical.yml: a vertical belt entry is not valid and is skipped.");
                continue;
            }
            belts.add(saved.get());
        }
        final List<SavedItem> items = new ArrayList<>();
        for (final ConfigurationSection entry : entries(yaml, ITEMS)) {
            final Optional<SavedItem> saved = carried(entry);
            if (saved.isEmpty()) {
                warnings.accept("vertical.yml: an item entry on a tower is not valid and is skipped.");
                continue;
            }
            items.add(saved.get());
        }
        return new State(belts, items);
    }

    /**
     * An entry is kept only with an id, a valid world UUID, a known direction, a level in
     * 1..VerticalIds.MAX_LEVEL, and an owner that is absent or a valid UUID. A missing coordinate
     * reads as 0.
     */
    private static Optional<Saved> belt(final ConfigurationSection entry) {
        final UUID world = uuidOf(entry.getString("world"));
        // An owner key that is present but unparsable rejects the entry. It is not treated as
        // unowned.
        final UUID owner = entry.contains("owner") ? uuidOf(entry.getString("owner")) : null;
        final Optional<VerticalDir> direction = directionOf(entry.getString("direction"));
        // A missing level reads as 0 and so fails the range check below.
        final int level = entry.getInt("level", 0);
        if (entry.getString("id") == null || world == null || direction.isEmpty()
                || level < 1 || level > VerticalIds.MAX_LEVEL
                || (entry.contains("owner") && owner == null)) {
            return Optional.empty();
        }
        return Optional.of(new Saved(entry.getString("id"), owner, world, new Pos(
                entry.getInt("x"), entry.getInt("y"), entry.getInt("z")), level, direction.get()));
    }

    private static Optional<SavedItem> carried(final ConfigurationSection entry) {
        final UUID world = uuidOf(entry.getString("world"));
        final Item item;
        try {
            // A missing kind or id goes to Item as an empty string; whatever Item's constructor
            // rejects drops the entry.
            item = new Item(entry.getString("kind", ""), entry.getString("id", ""));
        } catch (final IllegalArgumentException | NullPointerException e) {
            return Optional.empty();
        }
        return world == null ? Optional.empty()
                : Optional.of(new SavedItem(world, entry.getInt("x"), entry.getDouble("y"), entry.getInt("z"), item));
    }

    /** The child sections of a list-like block, or none when the block is absent. */
    private static List<ConfigurationSection> entries(final YamlConfiguration yaml, final String key) {
        final List<ConfigurationSection> entries = new ArrayList<>();
        final ConfigurationSection section = yaml.getConfigurationSection(key);
        if (section == null) {
            return entries;
        }
        // Only direct children are walked. A child that is a plain value rather than a section is
        // dropped without a warning.
        for (final String name : section.getKeys(false)) {
            final ConfigurationSection entry = section.getConfigurationSection(name);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private static Optional<VerticalDir> directionOf(final String text) {
        if (text == null) {
            return Optional.empty();
        }
        try {
            // Matching ignores case; Locale.ROOT keeps the upper-casing independent of the
            // server's locale. encode writes name(), so saved values round-trip.
            return Optional.of(VerticalDir.valueOf(text.toUpperCase(Locale.ROOT)));
        } catch (final IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Returns null both for a missing value and for a malformed one.
     */
    private static UUID uuidOf(final String text) {
        if (text == null) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }
}

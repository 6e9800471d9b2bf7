/*
 * Converts a snapshot of logistics state to and from a YAML string. write puts each device list
 * under its own top-level section as numbered entries (belts.0, belts.1, ...). It stores worlds
 * and owners as UUID text, directions and levels as enum names, and items as kind:id text. read
 * walks the same sections in numeric key order and parses each field through helpers that return
 * null instead of throwing. It skips any entry that lacks a required field and reports it to the
 * warnings consumer. Optional fields (held, owner) are written only when present and read back as
 * null when absent.
 */
package io.corefactory.paper.logistics;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.Dir;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.LogisticsLevel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Logistics persistence: belts, pickers, splitters, belt duplexes and carried items, written to and read from YAML. */
public final class LogisticsFile {

    /**
     * Top-level section names shared by write and read; read looks up exactly these keys, and a
     * section it cannot find reads as an empty list.
     */
    private static final String BELTS = "belts";
    private static final String PICKERS = "pickers";
    private static final String SPLITTERS = "splitters";
    private static final String DUPLEXES = "duplexes";
    private static final String ITEMS = "items";

    private LogisticsFile() {
    }

    /** A belt: the direction it carries and its tier. */
    public record Belt(UUID world, Pos pos, Dir flow, LogisticsLevel level, UUID owner) {
        /**
         * Builds a belt with a null owner; write then leaves out the owner key, and read returns
         * null for it again.
         */
        public Belt(UUID world, Pos pos, Dir flow, LogisticsLevel level) {
            this(world, pos, flow, level, null);
        }
    }

    /** A placed picker: the side it takes from and its tier. */
    public record Picker(String id, UUID world, Pos pos, Dir inDir, LogisticsLevel level, UUID owner) {
        public Picker(String id, UUID world, Pos pos, Dir inDir, LogisticsLevel level) {
            this(id, world, pos, inDir, level, null);
        }
    }

    /** A placed splitter: its left and right item lists, the item it holds, and its tier. */
    public record Splitter(String id, UUID world, Pos pos, Dir inDir, LogisticsLevel level,
                           List<Item> left, List<Item> right, Item held, UUID owner) {
        public Splitter(String id, UUID world, Pos pos, Dir inDir, LogisticsLevel level,
                        List<Item> left, List<Item> right, Item held) {
            this(id, world, pos, inDir, level, left, right, held, null);
        }
    }

    /** A belt duplex: its flow, its tier and the item it holds, if any. */
    public record Duplex(String id, UUID world, Pos pos, Dir flow, LogisticsLevel level, Item held, UUID owner) {
    }

    /** An item in motion at a cell, with its position along it. */
    public record Carried(UUID world, Pos pos, Item item, double position) {
    }

    /**
     * Immutable snapshot that write takes and read returns: one list per device kind plus the
     * items in transit.
     */
    public record State(List<Belt> belts, List<Picker> pickers, List<Splitter> splitters,
                        List<Duplex> duplexes, List<Carried> items) {
        /**
         * List.copyOf gives unmodifiable lists that later changes to the caller's lists cannot
         * reach; it throws NullPointerException for a null list or a null element.
         */
        public State {
            belts = List.copyOf(belts);
            pickers = List.copyOf(pickers);
            splitters = List.copyOf(splitters);
            duplexes = List.copyOf(duplexes);
            items = List.copyOf(items);
        }

        /** A state without belt duplexes. */
        public State(List<Belt> belts, List<Picker> pickers, List<Splitter> splitters, List<Carried> items) {
            this(belts, pickers, splitters, List.of(), items);
        }

        public static State empty() {
            return new State(List.of(), List.of(), List.of(), List.of(), List.of());
        }
    }

    /**
     * Each section numbers its entries from 0, giving keys such as belts.0.x and belts.1.x; read
     * sorts entries by these numbers, so the list order survives a round trip.
     */
    public static String write(State state) {
        YamlConfiguration yaml = new YamlConfiguration();
        int index = 0;
        for (Belt belt : state.belts()) {
            String base = BELTS + "." + index++ + ".";
            yaml.set(base + "world", belt.world().toString());
            position(yaml, base, belt.pos());
            yaml.set(base + "flow", belt.flow().name());
            yaml.set(base + "level", belt.level().name());
            owner(yaml, base, belt.owner());
        }
        // Reset so every section numbers independently from 0.
        index = 0;
        for (Picker picker : state.pickers()) {
            String base = PICKERS + "." + index++ + ".";
            yaml.set(base + "id", picker.id());
            yaml.set(base + "world", picker.world().toString());
            position(yaml, base, picker.pos());
            yaml.set(base + "in", picker.inDir().name());
            yaml.set(base + "level", picker.level().name());
            owner(yaml, base, picker.owner());
        }
        index = 0;
        for (Splitter splitter : state.splitters()) {
            String base = SPLITTERS + "." + index++ + ".";
            yaml.set(base + "id", splitter.id());
            yaml.set(base + "world", splitter.world().toString());
            position(yaml, base, splitter.pos());
            yaml.set(base + "in", splitter.inDir().name());
            yaml.set(base + "level", splitter.level().name());
            // Side lists are stored as lists of kind:id strings, and an empty list is still
            // written.
            yaml.set(base + "left", texts(splitter.left()));
            yaml.set(base + "right", texts(splitter.right()));
            // A missing held key means the splitter holds nothing; read rejects a splitter whose
            // held key exists but does not parse.
            if (splitter.held() != null) {
                yaml.set(base + "held", text(splitter.held()));
            }
            owner(yaml, base, splitter.owner());
        }
        index = 0;
        for (Duplex duplex : state.duplexes()) {
            String base = DUPLEXES + "." + index++ + ".";
            yaml.set(base + "id", duplex.id());
            yaml.set(base + "world", duplex.world().toString());
            position(yaml, base, duplex.pos());
            yaml.set(base + "flow", duplex.flow().name());
            yaml.set(base + "level", duplex.level().name());
            if (duplex.held() != null) {
                yaml.set(base + "held", text(duplex.held()));
            }
            owner(yaml, base, duplex.owner());
        }
        index = 0;
        for (Carried carried : state.items()) {
            String base = ITEMS + "." + index++ + ".";
            yaml.set(base + "world", carried.world().toString());
            position(yaml, base, carried.pos());
            yaml.set(base + "item", text(carried.item()));
            // Stored as a double so fractional progress along the cell, e.g. 0.25, is kept.
            yaml.set(base + "position", carried.position());
        }
        return yaml.saveToString();
    }

    /**
     * Bad entries are dropped one at a time with a message to warnings, so a partly damaged text
     * still yields every good entry; coordinates are not checked and read as 0 when missing.
     */
    public static State read(String text, Consumer<String> warnings) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader(text));

        List<Belt> belts = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, BELTS)) {
            UUID world = uuid(entry.getString("world"));
            Dir flow = dir(entry.getString("flow"));
            LogisticsLevel level = level(entry.getString("level"));
            // A missing or unparseable world, flow or level skips the belt, while a bad owner
            // alone does not (see ownerOf).
            if (world == null || flow == null || level == null) {
                warnings.accept("logistics.yml: a belt entry is not valid and is skipped.");
                continue;
            }
            belts.add(new Belt(world, position(entry), flow, level, ownerOf(entry, "belt", warnings)));
        }

        List<Picker> pickers = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, PICKERS)) {
            UUID world = uuid(entry.getString("world"));
            Dir in = dir(entry.getString("in"));
            LogisticsLevel level = level(entry.getString("level"));
            // The id is only checked for presence, not for format.
            if (entry.getString("id") == null || world == null || in == null || level == null) {
                warnings.accept("logistics.yml: a picker entry is not valid and is skipped.");
                continue;
            }
            pickers.add(new Picker(entry.getString("id"), world, position(entry), in, level,
                ownerOf(entry, "picker", warnings)));
        }

        List<Splitter> splitters = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, SPLITTERS)) {
            UUID world = uuid(entry.getString("world"));
            Dir in = dir(entry.getString("in"));
            LogisticsLevel level = level(entry.getString("level"));
            // Unparseable texts in the side lists are dropped silently by items rather than
            // rejecting the splitter, and a missing list reads as empty.
            List<Item> left = items(entry.getStringList("left"));
            List<Item> right = items(entry.getStringList("right"));
            // held is optional, but when the key exists it must parse: heldOk is false only for a
            // present key that item cannot read, e.g. a value with no colon.
            Item held = entry.contains("held") ? item(entry.getString("held")) : null;
            boolean heldOk = !entry.contains("held") || held != null;
            if (entry.getString("id") == null || world == null || in == null || level == null || !heldOk) {
                warnings.accept("logistics.yml: a splitter entry is not valid and is skipped.");
                continue;
            }
            splitters.add(new Splitter(entry.getString("id"), world, position(entry), in, level, left, right,
                held, ownerOf(entry, "splitter", warnings)));
        }

        List<Duplex> duplexes = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, DUPLEXES)) {
            UUID world = uuid(entry.getString("world"));
            Dir flow = dir(entry.getString("flow"));
            LogisticsLevel level = level(entry.getString("level"));
            Item held = entry.contains("held") ? item(entry.getString("held")) : null;
            boolean heldOk = !entry.contains("held") || held != null;
            if (entry.getString("id") == null || world == null || flow == null || level == null || !heldOk) {
                warnings.accept("logistics.yml: a belt duplex entry is not valid and is skipped.");
                continue;
            }
            duplexes.add(new Duplex(entry.getString("id"), world, position(entry), flow, level, held,
                ownerOf(entry, "belt duplex", warnings)));
        }

        List<Carried> items = new ArrayList<>();
        for (ConfigurationSection entry : entries(yaml, ITEMS)) {
            UUID world = uuid(entry.getString("world"));
            Item item = item(entry.getString("item"));
            if (world == null || item == null) {
                warnings.accept("logistics.yml: an item entry is not valid and is skipped.");
                continue;
            }
            // getDouble returns 0.0 when the position key is missing.
            items.add(new Carried(world, position(entry), item, entry.getDouble("position")));
        }

        return new State(belts, pickers, splitters, duplexes, items);
    }

    /**
     * Inverse of item: the kind, a colon, then the id.
     */
    static String text(Item item) {
        return item.kind() + ":" + item.id();
    }

    static Item item(String text) {
        if (text == null) {
            return null;
        }
        // Splits at the first colon, so "a:b:c" gives kind "a" and id "b:c"; text with no colon is
        // not an item.
        int colon = text.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String kind = text.substring(0, colon);
        String id = text.substring(colon + 1);
        // The Item constructor may reject the parts, and that rejection becomes null like the
        // other parse failures.
        try {
            return new Item(kind, id);
        } catch (IllegalArgumentException e) {
            return null;                     // Not a valid item.
        }
    }

    private static List<String> texts(List<Item> items) {
        List<String> texts = new ArrayList<>();
        for (Item item : items) {
            texts.add(text(item));
        }
        return texts;
    }

    /**
     * Keeps the order and drops any text item cannot parse, so a bad text shortens the list
     * instead of failing it.
     */
    private static List<Item> items(List<String> texts) {
        List<Item> items = new ArrayList<>();
        for (String text : texts) {
            Item item = item(text);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns the child sections of one top-level section in numeric key order; a missing section
     * gives an empty list, and children that are not sections are ignored.
     */
    private static List<ConfigurationSection> entries(YamlConfiguration yaml, String section) {
        ConfigurationSection root = yaml.getConfigurationSection(section);
        List<ConfigurationSection> entries = new ArrayList<>();
        if (root == null) {
            return entries;
        }
        List<String> keys = new ArrayList<>(root.getKeys(false));
        // Numeric keys sort by value, so "10" follows "2"; non-numeric keys get Integer.MAX_VALUE
        // and go to the end in their existing relative order, since List.sort is stable.
        keys.sort(Comparator.comparingInt(key ->
            key.matches("\\d+") ? Integer.parseInt(key) : Integer.MAX_VALUE));
        for (String key : keys) {
            ConfigurationSection entry = root.getConfigurationSection(key);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private static void position(YamlConfiguration yaml, String base, Pos pos) {
        yaml.set(base + "x", pos.x());
        yaml.set(base + "y", pos.y());
        yaml.set(base + "z", pos.z());
    }

    /**
     * Missing coordinates read as 0, because getInt defaults to 0.
     */
    private static Pos position(ConfigurationSection entry) {
        return new Pos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z"));
    }

    private static void owner(YamlConfiguration yaml, String base, UUID owner) {
        if (owner != null) {
            yaml.set(base + "owner", owner.toString());
        }
    }

    /**
     * A missing owner key gives a silent null; an owner that is not a UUID gives a warning that
     * names the device kind, and also null, so the device is kept with no owner.
     */
    private static UUID ownerOf(ConfigurationSection entry, String kind, Consumer<String> warnings) {
        String text = entry.getString("owner");
        if (text == null) {
            return null;
        }
        UUID owner = uuid(text);
        if (owner == null) {
            warnings.accept("logistics.yml: a " + kind + " has an owner that is not valid and is read as having none.");
        }
        return owner;
    }

    /**
     * Shared by world and owner parsing; null or malformed text gives null instead of an
     * exception.
     */
    private static UUID uuid(String text) {
        if (text == null) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Dir dir(String text) {
        return text == null ? null : enumOf(Dir.class, text);
    }

    private static LogisticsLevel level(String text) {
        return text == null ? null : enumOf(LogisticsLevel.class, text);
    }

    /**
     * Lenient match that ignores surrounding spaces and case, so " iii " reads as
     * LogisticsLevel.III; an unknown name gives null.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String text) {
        try {
            return Enum.valueOf(type, text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

/*
 * Saves artillery pieces, command centers and a per-player antimatter value to one YAML file and
 * loads them back. read hands the file text to decode, which rebuilds each device through its
 * setters and skips invalid entries with a warning. write runs encode and swaps the result in
 * through a temporary file. encode and decode work on strings alone, so they run without a file.
 * Entries sit under numeric keys 0, 1, 2 in list order, and decode restores that order through
 * entries.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryLevel;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.energy.Pos;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Reads and writes {@code artillery.yml}. A failed read starts empty; a
 *  write failure is reported, never thrown. */
public final class ArtilleryStore {

    /** The loaded contents: pieces, command centers, and the stored
     *  antimatter value per player, in file order. */
    public record Saved(List<ArtilleryDevice> pieces, List<CommandCenter> centers,
                        Map<UUID, Long> antimatterShots) {}

    /**
     * Written to every file under the version key; decode reads no version and parses each file
     * the same way.
     */
    public static final int VERSION = 3;

    private static final String VERSION_KEY = "version";
    private static final String PIECES = "pieces";
    private static final String CENTERS = "command-centers";
    private static final String ANTIMATTER = "antimatter";

    private final File file;
    private final Logger log;

    public ArtilleryStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** The saved state, or an empty {@link Saved} when the file is missing
     *  or cannot be read. */
    public Saved read() {
        // A directory or a missing path counts as absent, so both give an empty Saved.
        if (!file.isFile()) return new Saved(List.of(), List.of(), Map.of());
        try {
            // Only the file read can raise IOException here; decode reports problems through the
            // callback, which here logs at warning level.
            return decode(Files.readString(
                    file.toPath(), StandardCharsets.UTF_8), log::warning);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read " + file.getName()
                    + ". Artillery starts empty.", e);
            return new Saved(List.of(), List.of(), Map.of());
        }
    }

    /** Write a full temporary file, then move it over the original,
     *  atomically where the file system allows it. */
    public void write(Saved saved) {
        File parent = file.getParentFile();
        // If the directory cannot be made, the write below fails and is logged as SEVERE.
        if (parent != null) parent.mkdirs();
        // The temporary file sits in the same directory as the target, so the move stays on one
        // file system, where an atomic move is possible.
        File temp = new File(parent, file.getName() + ".tmp");
        try {
            Files.writeString(temp.toPath(), encode(saved),
                    StandardCharsets.UTF_8);
            try {
                // With ATOMIC_MOVE a reader sees either the old file or the complete new one,
                // never a half-written file.
                Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replace where the file system refuses an atomic move.
                Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // A failure while writing the temporary file leaves the original file untouched.
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }

    static String encode(Saved saved) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(VERSION_KEY, VERSION);

        int index = 0;
        for (ArtilleryDevice piece : saved.pieces()) {
            // The second piece, for example, gets the base "pieces.1." and keys such as
            // "pieces.1.id".
            String base = PIECES + "." + (index++) + ".";
            yaml.set(base + "type", "artillery");
            yaml.set(base + "id", piece.id());
            yaml.set(base + "owner", piece.owner().toString());
            yaml.set(base + "world", piece.world().toString());
            yaml.set(base + "x", piece.pos().x());
            yaml.set(base + "y", piece.pos().y());
            yaml.set(base + "z", piece.pos().z());
            yaml.set(base + "level", piece.level().number());
            yaml.set(base + "name", piece.name());
            yaml.set(base + "on", piece.on());
            // An empty shell omits the key; decode then reads null through enumOf and restores the
            // empty state.
            if (piece.shell() != null)
                yaml.set(base + "shell", piece.shell().name());
            yaml.set(base + "tier", piece.tier().name());
            /* The magazine keys are written only when non-zero; the decoder
             * defaults them to zero. */
            if (piece.magazineShells() > 0)
                yaml.set(base + "magazine-shells", piece.magazineShells());
            if (piece.magazineCharges() > 0)
                yaml.set(base + "magazine-charges", piece.magazineCharges());
            // Elevation is written only together with an aim, and decode restores the aim only
            // when all three keys are present.
            if (piece.hasAim()) {
                yaml.set(base + "aim-x", piece.aimX());
                yaml.set(base + "aim-z", piece.aimZ());
                yaml.set(base + "elevation", piece.elevation());
            }
            yaml.set(base + "body-yaw", piece.bodyYaw());
            yaml.set(base + "barrel-pitch", piece.barrelPitch());
            /* A never-fired piece keeps Long.MIN_VALUE, which is left
             * unwritten. */
            if (piece.lastShotMillis() != ArtilleryDevice.NEVER)
                yaml.set(base + "last-shot-millis", piece.lastShotMillis());
        }

        // Center numbering restarts at 0, separate from the pieces.
        index = 0;
        for (CommandCenter center : saved.centers()) {
            String base = CENTERS + "." + (index++) + ".";
            yaml.set(base + "type", "command-center");
            yaml.set(base + "id", center.id());
            yaml.set(base + "owner", center.owner().toString());
            yaml.set(base + "world", center.world().toString());
            yaml.set(base + "x", center.pos().x());
            yaml.set(base + "y", center.pos().y());
            yaml.set(base + "z", center.pos().z());
            yaml.set(base + "name", center.name());
            if (center.shell() != null)
                yaml.set(base + "shell", center.shell().name());
            yaml.set(base + "tier", center.tier().name());
            if (center.hasAim()) {
                yaml.set(base + "aim-x", center.aimX());
                yaml.set(base + "aim-z", center.aimZ());
            }
            // Unlike a piece, a center writes its elevation even without an aim.
            yaml.set(base + "elevation", center.elevation());
            if (!center.wallMaps().isEmpty())
                yaml.set(base + "map-ids", center.wallMaps());
        }

        // Each key is a player's UUID string, as in "antimatter.<uuid>".
        for (Map.Entry<UUID, Long> shot
                : saved.antimatterShots().entrySet())
            yaml.set(ANTIMATTER + "." + shot.getKey(), shot.getValue());

        return yaml.saveToString();
    }

    static Saved decode(String text, Consumer<String> warn) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                new StringReader(text));

        List<ArtilleryDevice> pieces = new ArrayList<>();
        for (ConfigurationSection e : entries(yaml, PIECES)) {
            UUID owner = uuidOf(e.getString("owner"));
            UUID world = uuidOf(e.getString("world"));
            // A missing level reads as 0, which resolves only if some ArtilleryLevel has that
            // number.
            ArtilleryLevel level = levelOf(e.getInt("level", 0));
            // Coordinates need no check: an absent x, y or z reads as 0.
            if (e.getString("id") == null || owner == null
                    || world == null || level == null) {
                warn.accept("artillery.yml: a piece entry is not valid"
                        + " and is skipped.");
                continue;
            }
            ArtilleryDevice piece = new ArtilleryDevice(e.getString("id"),
                    owner, world, new Pos(e.getInt("x"), e.getInt("y"),
                    e.getInt("z")), level);
            piece.setName(nameOf(e.getString("name"), "Artillery"));
            piece.setOn(e.getBoolean("on", false));
            /* An absent or unrecognized shell key loads the empty state.
             * The magazine then loads as stored, but only onto a loaded
             * piece: an empty shell forces the counts to zero. */
            piece.setShell(enumOf(ArtilleryShell.class, e.getString("shell")));
            ChargeTier tier = enumOf(ChargeTier.class, e.getString("tier"));
            // An absent or unknown tier falls back to TIER_I.
            piece.setTier(tier == null ? ChargeTier.TIER_I : tier);
            boolean loaded = piece.shell() != null;
            // Negative stored counts are clamped, so a stored -3 loads as 0.
            piece.setMagazine(loaded ? Math.max(0, e.getInt("magazine-shells", 0)) : 0,
                    loaded ? Math.max(0, e.getInt("magazine-charges", 0)) : 0);
            if (e.contains("aim-x") && e.contains("aim-z") && e.contains("elevation"))
                piece.setAim(e.getDouble("aim-x"), e.getDouble("aim-z"), e.getDouble("elevation"));
            if (e.contains("body-yaw")) piece.setBodyYaw(e.getDouble("body-yaw"));
            if (e.contains("barrel-pitch")) piece.setBarrelPitch(e.getDouble("barrel-pitch"));
            // An absent key leaves whatever value the constructor set.
            if (e.contains("last-shot-millis")) piece.setLastShotMillis(e.getLong("last-shot-millis"));
            pieces.add(piece);
        }

        List<CommandCenter> centers = new ArrayList<>();
        for (ConfigurationSection e : entries(yaml, CENTERS)) {
            UUID owner = uuidOf(e.getString("owner"));
            UUID world = uuidOf(e.getString("world"));
            // Centers have no level, so only id, owner and world decide validity.
            if (e.getString("id") == null || owner == null || world == null) {
                warn.accept("artillery.yml: a command center entry is not"
                        + " valid and is skipped.");
                continue;
            }
            CommandCenter center = new CommandCenter(e.getString("id"),
                    owner, world, new Pos(e.getInt("x"), e.getInt("y"),
                    e.getInt("z")));
            center.setName(nameOf(e.getString("name"), CommandCenter.DEFAULT_NAME));
            /* Like the piece, an absent shell loads empty. */
            ChargeTier tier = enumOf(ChargeTier.class, e.getString("tier"));
            center.setLoad(enumOf(ArtilleryShell.class, e.getString("shell")),
                    tier == null ? ChargeTier.TIER_I : tier);
            // The aim needs both coordinates; one alone leaves the center unaimed.
            if (e.contains("aim-x") && e.contains("aim-z"))
                center.setAim(e.getDouble("aim-x"), e.getDouble("aim-z"));
            // An absent elevation keeps DEFAULT_ELEVATION from the constructor.
            if (e.contains("elevation")) center.setElevation(e.getDouble("elevation"));
            // An absent map-ids key gives an empty list, and the setter stores its own copy.
            center.setWallMaps(e.getIntegerList("map-ids"));
            centers.add(center);
        }

        Map<UUID, Long> antimatterShots = new LinkedHashMap<>();
        ConfigurationSection shots = yaml.getConfigurationSection(ANTIMATTER);
        if (shots != null) {
            for (String key : shots.getKeys(false)) {
                // Keys that are not UUIDs are dropped without a warning; a non-numeric value reads
                // as 0.
                UUID player = uuidOf(key);
                if (player != null)
                    antimatterShots.put(player, shots.getLong(key));
            }
        }
        return new Saved(pieces, centers, antimatterShots);
    }

    /** A stored name, trimmed and clamped to 32 chars, or the fallback for
     *  an absent or blank value. */
    private static String nameOf(String raw, String fallback) {
        // "  Big Gun  " becomes "Big Gun"; a 40-character name keeps its first 32. Trimming comes
        // before clamping, so edge spaces do not count toward the limit.
        if (raw == null || raw.isBlank()) return fallback;
        String name = raw.trim();
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    /**
     * Linear search by the stored number; null when no level matches, which marks the piece
     * invalid.
     */
    private static ArtilleryLevel levelOf(int number) {
        for (ArtilleryLevel level : ArtilleryLevel.values())
            if (level.number() == number) return level;
        return null;
    }

    /** Resolve a stored enum name, or null for an absent or unrecognized one. */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String raw) {
        // Matching trims the raw value and ignores case, so " tier_i " resolves to TIER_I.
        if (raw == null) return null;
        for (E value : type.getEnumConstants())
            if (value.name().equalsIgnoreCase(raw.trim())) return value;
        return null;
    }

    /** A section's member sections in numeric key order; non-numeric keys
     *  sort last. */
    private static List<ConfigurationSection> entries(YamlConfiguration yaml,
                                                      String section) {
        ConfigurationSection sec = yaml.getConfigurationSection(section);
        List<ConfigurationSection> out = new ArrayList<>();
        if (sec == null) return out;
        List<String> keys = new ArrayList<>(sec.getKeys(false));
        // Keys sort by numeric value rather than as text, so "2", "10", "x" come out as 2, 10, x;
        // text order would put "10" before "2".
        keys.sort(Comparator.comparingInt(
                key -> key.matches("\\d+") ? Integer.parseInt(key)
                        : Integer.MAX_VALUE));
        for (String key : keys) {
            // A key holding a plain value rather than a section is skipped.
            ConfigurationSection inner = sec.getConfigurationSection(key);
            if (inner != null) out.add(inner);
        }
        return out;
    }

    private static UUID uuidOf(String raw) {
        if (raw == null) return null;
        try {
            // A malformed string throws IllegalArgumentException, which turns into null, so
            // callers treat it like an absent value.
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

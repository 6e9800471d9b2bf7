/*
 * Converts a list of StoredTurret records to YAML text and back, and keeps that text in one file.
 * read loads the file and passes the text to decode; write builds text with encode and swaps it in
 * through a temporary file. Each turret sits under turrets.<index>, and decode walks those
 * sections in numeric order. Entries without an id, a valid owner or world UUID, or a known type
 * are skipped with a warning. Policy fields go through small helpers that fall back to defaults
 * when the text is unknown.
 */
package io.corefactory.paper.turret;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.turret.RoundType;
import io.corefactory.core.turret.TargetPolicy;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists turrets to {@code turrets.yml} so rounds, level, owner and the
 * target policy survive a restart. Every entry sits under {@code turrets:} as
 * an index-named child section, so one bad turret is skipped on load instead
 * of discarding the file.
 */
public final class TurretStore {

    /**
     * encode writes this under the version key; decode does not read it back.
     */
    public static final int VERSION = 1;
    private static final String VERSION_KEY = "version";
    private static final String TURRETS = "turrets";

    private final File file;
    private final Logger log;

    public TurretStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** Reads the file, skipping invalid entries. A missing file yields none. */
    public List<StoredTurret> read() {
        // A missing path, or a path that is a directory, yields no turrets and logs nothing.
        if (!file.isFile()) return List.of();
        try {
            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // decode reports skipped entries through a consumer rather than the logger, so any
            // caller can collect those warnings.
            return decode(text, log::warning);
        } catch (IOException e) {
            log.log(Level.WARNING,
                    "Could not read " + file.getName() + ". Turrets start empty.", e);
            return List.of();
        }
    }

    /** Writes every turret to a temporary file, then moves it into place, atomically where supported. */
    public void write(List<StoredTurret> turrets) {
        File parent = file.getParentFile();
        // The result of mkdirs is ignored; if the folder cannot be made, writeString fails and the
        // error is logged below.
        if (parent != null) parent.mkdirs();
        // The temporary file sits beside the target, so the move is a rename within one directory,
        // which is where ATOMIC_MOVE can work.
        File temporary = new File(parent, file.getName() + ".tmp");
        try {
            Files.writeString(temporary.toPath(), encode(turrets), StandardCharsets.UTF_8);
            try {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // If an atomic move is refused, the file is still replaced, but not atomically.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Errors are logged at SEVERE and not rethrown, so write returns normally either way.
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }

    static String encode(List<StoredTurret> turrets) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(VERSION_KEY, VERSION);
        // The counter gives each turret a numeric key; for example, the third turret is written
        // under turrets.2.
        int index = 0;
        for (StoredTurret turret : turrets) {
            String at = TURRETS + "." + (index++) + ".";
            yaml.set(at + "type", turret.kind().deviceType());
            yaml.set(at + "id", turret.id());
            yaml.set(at + "owner", turret.owner().toString());
            yaml.set(at + "world", turret.world().toString());
            yaml.set(at + "x", turret.pos().x());
            yaml.set(at + "y", turret.pos().y());
            yaml.set(at + "z", turret.pos().z());
            yaml.set(at + "facing", turret.facing());
            yaml.set(at + "level", turret.level());
            // on is stored only for a railgun that is off. decode treats a missing value as true
            // for railguns and forces true for other kinds, so leaving it out loses nothing.
            if (turret.kind() == TurretKind.RAILGUN && !turret.on()) {
                yaml.set(at + "on", false);
            }
            // With no round, the key is omitted; decode then sets the round count to zero whatever
            // rounds holds.
            if (turret.round() != null) yaml.set(at + "round", turret.round().itemId());
            yaml.set(at + "rounds", turret.rounds());
            TargetPolicy policy = turret.policy();
            yaml.set(at + "friendly-fire", policy.friendlyFire());
            yaml.set(at + "team-mode", policy.teamMode().name().toLowerCase(Locale.ROOT));
            for (Map.Entry<String, Boolean> entry : policy.overrides().entrySet()) {
                // Each override becomes targets.<key> with a boolean, which policyOf reads back
                // key by key.
                yaml.set(at + "targets." + entry.getKey(), entry.getValue());
            }
            for (Map.Entry<UUID, TargetPolicy.PlayerStance> stance : policy.players().entrySet()) {
                // Stances are keyed by the player's UUID string and stored in lower case; stanceOf
                // matches them without regard to case.
                yaml.set(at + "players." + stance.getKey(), stance.getValue().name().toLowerCase(Locale.ROOT));
            }
        }
        return yaml.saveToString();
    }

    static List<StoredTurret> decode(String text, Consumer<String> warn) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader(text));
        List<StoredTurret> out = new ArrayList<>();
        for (ConfigurationSection section : entries(yaml)) {
            UUID owner = uuidOf(section.getString("owner"));
            UUID world = uuidOf(section.getString("world"));
            // An entry with no type falls back to the machine gun's device type, so it loads as a
            // machine gun.
            Optional<TurretKind> kind = TurretKind.ofDeviceType(
                    section.getString("type", TurretKind.MACHINE_GUN.deviceType()));
            // A bad entry is skipped on its own, and the remaining turrets still load.
            if (section.getString("id") == null || owner == null || world == null || kind.isEmpty()) {
                warn.accept("turrets.yml: a turret entry is not valid and is skipped.");
                continue;
            }
            // Only a machine gun keeps a round; an unknown item id also gives null.
            RoundType round = kind.get() == TurretKind.MACHINE_GUN && section.getString("round") != null
                    ? RoundType.ofItem(section.getString("round")).orElse(null) : null;
            // Example: a laser entry with rounds: 50 loads with no round and 0 rounds, and a count
            // of -3 becomes 0.
            int rounds = round == null ? 0 : Math.max(0, section.getInt("rounds"));
            // Level is clamped between 1 and the kind's maximum; for example, with a maximum of 3,
            // level 0 becomes 1 and level 9 becomes 3.
            int level = Math.max(1, Math.min(section.getInt("level", 1), kind.get().type().maxLevel()));
            boolean on = kind.get() != TurretKind.RAILGUN || section.getBoolean("on", true);
            out.add(new StoredTurret(section.getString("id"), kind.get(), owner, world,
                    new Pos(section.getInt("x"), section.getInt("y"), section.getInt("z")),
                    section.getDouble("facing"), round, rounds, level, policyOf(section), on));
        }
        return out;
    }

    private static TargetPolicy policyOf(ConfigurationSection section) {
        Map<String, Boolean> overrides = new HashMap<>();
        ConfigurationSection targets = section.getConfigurationSection("targets");
        if (targets != null) {
            // A value that is not a boolean reads as false.
            for (String key : targets.getKeys(false)) overrides.put(key, targets.getBoolean(key));
        }
        Map<UUID, TargetPolicy.PlayerStance> players = new HashMap<>();
        ConfigurationSection stances = section.getConfigurationSection("players");
        if (stances != null) {
            for (String key : stances.getKeys(false)) {
                UUID who = uuidOf(key);
                Optional<TargetPolicy.PlayerStance> stance = stanceOf(stances.getString(key));
                // A key that is not a UUID, or a stance that is not known, is dropped without a
                // warning.
                if (who != null && stance.isPresent()) players.put(who, stance.get());
            }
        }
        // Friendly fire defaults to off, and the team mode is resolved by teamModeOf.
        return new TargetPolicy(section.getBoolean("friendly-fire", false), overrides, players,
                teamModeOf(section.getString("team-mode")));
    }

    private static Optional<TargetPolicy.PlayerStance> stanceOf(String text) {
        if (text == null) return Optional.empty();
        for (TargetPolicy.PlayerStance stance : TargetPolicy.PlayerStance.values()) {
            if (stance.name().equalsIgnoreCase(text.trim())) return Optional.of(stance);
        }
        return Optional.empty();
    }

    private static TargetPolicy.TeamMode teamModeOf(String text) {
        if (text != null) {
            for (TargetPolicy.TeamMode mode : TargetPolicy.TeamMode.values()) {
                if (mode.name().equalsIgnoreCase(text.trim())) return mode;
            }
        }
        // A missing or unrecognised team mode falls back to SPARE.
        return TargetPolicy.TeamMode.SPARE;
    }

    private static List<ConfigurationSection> entries(YamlConfiguration yaml) {
        ConfigurationSection root = yaml.getConfigurationSection(TURRETS);
        List<ConfigurationSection> sections = new ArrayList<>();
        if (root == null) return sections;
        List<String> keys = new ArrayList<>(root.getKeys(false));
        // Numeric keys sort by value, so 10 comes after 2 rather than before it as in a string
        // sort. Other keys all rank as MAX_VALUE and, since List.sort is stable, keep their order
        // from getKeys.
        keys.sort(Comparator.comparingInt(key -> key.matches("\\d+") ? Integer.parseInt(key) : Integer.MAX_VALUE));
        for (String key : keys) {
            ConfigurationSection section = root.getConfigurationSection(key);
            // A key whose value is not a section is skipped here with no warning.
            if (section != null) sections.add(section);
        }
        return sections;
    }

    private static UUID uuidOf(String value) {
        if (value == null) return null;
        try {
            // Text that UUID cannot parse gives null, which callers treat as invalid.
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}

/*
 * Loads and saves the owner → friend → cached name map as a YAML file. read returns an empty map
 * when the file is missing or cannot be read, and otherwise hands the text to decode. write
 * encodes the map, writes it to a ".tmp" sibling and moves that over the real file, atomically
 * where the file system allows. decode skips entries whose keys are not UUIDs, with a warning, and
 * drops owners left with no friends. I/O errors are logged, not thrown.
 */
package io.corefactory.paper.friends;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The friend list file. Version 1 shape:
 *
 * <pre>
 * version: 1
 * friends:
 *   "&lt;ownerUuid&gt;":
 *     "&lt;friendUuid&gt;": Alex
 * </pre>
 */
public final class FriendStore {

    /**
     * Written under the version key by encode.
     */
    public static final int VERSION = 1;

    private static final String VERSION_KEY = "version";
    private static final String FRIENDS = "friends";

    private final File file;
    private final Logger log;

    public FriendStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** {@code owner-uuid → (friend-uuid → cached name)} as saved on disk. */
    public Map<UUID, Map<UUID, String>> read() {
        // With no file yet, such as on a first start, the result is an empty, mutable map.
        if (!file.isFile()) {
            return new HashMap<>();
        }
        try {
            // decode's warnings go to the plugin logger at warning level.
            return decode(Files.readString(file.toPath(), StandardCharsets.UTF_8), log::warning);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read " + file.getName() + ". Friends start empty.", e);
            return new HashMap<>();
        }
    }

    /** Atomic write; disk trouble is caught and logged so gameplay continues. */
    public void write(Map<UUID, Map<UUID, String>> friends) {
        File parent = file.getParentFile();
        if (parent != null) {
            // The folder is created on first save. If that fails, the write below throws and is
            // logged.
            parent.mkdirs();
        }
        // The temporary file sits in the same folder as the target, so the move below only renames
        // within one directory.
        File temporary = new File(parent, file.getName() + ".tmp");
        try {
            Files.writeString(temporary.toPath(), encode(friends), StandardCharsets.UTF_8);
            try {
                // With an atomic replace, a reader sees either the old file or the complete new
                // one, never a half-written file.
                Files.move(
                        temporary.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback for file systems without atomic moves. The replace still happens,
                // without that guarantee.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // The caller's in-memory map is unaffected, so play continues with unsaved changes.
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }

    static String encode(Map<UUID, Map<UUID, String>> friends) {
        var yaml = new YamlConfiguration();
        yaml.set(VERSION_KEY, VERSION);
        for (Map.Entry<UUID, Map<UUID, String>> owner : friends.entrySet()) {
            for (Map.Entry<UUID, String> friend : owner.getValue().entrySet()) {
                // The key path is friends.<owner>.<friend>. A null name is stored as "". An owner
                // with an empty friend map produces no keys at all.
                yaml.set(
                        FRIENDS + "." + owner.getKey() + "." + friend.getKey(),
                        friend.getValue() == null ? "" : friend.getValue());
            }
        }
        return yaml.saveToString();
    }

    static Map<UUID, Map<UUID, String>> decode(String text, Consumer<String> warnings) {
        var yaml = YamlConfiguration.loadConfiguration(new StringReader(text));
        Map<UUID, Map<UUID, String>> friends = new HashMap<>();
        // A file with no friends section decodes to an empty map.
        ConfigurationSection root = yaml.getConfigurationSection(FRIENDS);
        if (root == null) {
            return friends;
        }
        for (String ownerKey : root.getKeys(false)) {
            ConfigurationSection owned = root.getConfigurationSection(ownerKey);
            UUID owner = uuidOf(ownerKey);
            // An owner whose value is not a section, or whose key is not a UUID, is skipped along
            // with all its friends.
            if (owned == null || owner == null) {
                warnings.accept("friends.yml: an owner entry is not valid and is skipped.");
                continue;
            }
            Map<UUID, String> list = new HashMap<>();
            for (String friendKey : owned.getKeys(false)) {
                UUID friend = uuidOf(friendKey);
                if (friend == null) {
                    warnings.accept("friends.yml: a friend entry is not valid and is skipped.");
                    continue;
                }
                // A missing name is read back as "".
                list.put(friend, owned.getString(friendKey, ""));
            }
            // An owner left with no valid friends is omitted, matching how Friends.remove drops
            // owners whose list becomes empty.
            if (!list.isEmpty()) {
                friends.put(owner, list);
            }
        }
        return friends;
    }

    private static UUID uuidOf(String text) {
        try {
            // A malformed string throws IllegalArgumentException. It becomes null, so the caller
            // skips that entry.
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

package io.corefactory.paper.geology;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The Bukkit reader and writer for a chunk's ore data, each kept as one integer array in the
 * chunk's persistent data.
 */
public final class OreChunks {

    /**
     * Renaming either key leaves the data already stored under the old name unread.
     */
    static final NamespacedKey BLOCKS = new NamespacedKey("corefactory", "ore_blocks");

    static final NamespacedKey VOLUMES = new NamespacedKey("corefactory", "deposit_volumes");

    private OreChunks() {}

    /** The chunk's ore block registry, or {@code null} when it has none. */
    public static int[] registry(Chunk chunk) {
        // Returns null when the key is missing. storeRegistry removes the key instead of storing
        // an empty array.
        return chunk.getPersistentDataContainer().get(BLOCKS, PersistentDataType.INTEGER_ARRAY);
    }

    /** Writes the registry back, removing the key entirely when it is empty. */
    public static void storeRegistry(Chunk chunk, int[] packed) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        // An empty array removes the key, so readers get null rather than an empty array.
        if (packed == null || packed.length == 0) {
            data.remove(BLOCKS);
        } else {
            data.set(BLOCKS, PersistentDataType.INTEGER_ARRAY, packed);
        }
    }

    /** The petroleum deposit volumes recorded in this chunk, or {@code null} when there are none. */
    public static int[] volumes(Chunk chunk) {
        return chunk.getPersistentDataContainer().get(VOLUMES, PersistentDataType.INTEGER_ARRAY);
    }

    /**
     * The volumes follow the same rule: null or empty removes the key.
     */
    public static void storeVolumes(Chunk chunk, int[] pairs) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        if (pairs == null || pairs.length == 0) {
            data.remove(VOLUMES);
        } else {
            data.set(VOLUMES, PersistentDataType.INTEGER_ARRAY, pairs);
        }
    }
}

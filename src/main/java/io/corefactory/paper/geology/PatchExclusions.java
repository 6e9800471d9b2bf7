package io.corefactory.paper.geology;

import io.corefactory.core.geology.OreDefinition;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

/**
 * Blocks of a patch from which ore has been taken.
 *
 * <p>Exclusions are written to the chunk's {@link org.bukkit.persistence.PersistentDataContainer}
 * as one sorted {@code int[]}, so they are stored with the chunk and survive a restart without any
 * listener or in-memory copy here.
 */
public final class PatchExclusions {
    /** Key of the sorted exclusion array in the chunk's persistent data. */
    static final NamespacedKey KEY =
            new NamespacedKey("corefactory", "patch_exclusions");

    private PatchExclusions() {}

    /**
     * Pack an in-chunk block position into one int: {@code x} in bits 0-3, {@code z} in bits 4-7 and
     * {@code y} offset from -64 above them.
     *
     * <p>Returns {@code -1} for a {@code y} outside -64..959. That cannot collide with a real key,
     * which is never negative.
     */
    public static int pack(int x, int y, int z) {
        if (y < OreDefinition.MIN_Y || y > OreDefinition.MAX_Y) return -1;
        // x and z are masked, so x = 17 packs like x = 1 and is not rejected. Example: x = 3, z =
        // 5 and y four above MIN_Y give 3 | 80 | 1024 = 1107.
        return (x & 15) | ((z & 15) << 4) | ((y - OreDefinition.MIN_Y) << 8);
    }

    /**
     * Whether this {@code (x,y,z)} has been excluded. The PDC is read directly, not mirrored into
     * memory, so there is no state to invalidate.
     */
    public static boolean contains(Chunk chunk, int x, int y, int z) {
        int key = pack(x, y, z);
        // A -1 key is out of range and is answered false without reading the chunk's data.
        return key >= 0 && has(stored(chunk), key);
    }

    /** Record one excluded block. */
    public static void add(Chunk chunk, int x, int y, int z) {
        int key = pack(x, y, z);
        if (key >= 0) addAll(chunk, new int[]{key});
    }

    /** Record many packed keys; nothing is written when they are all already stored. */
    public static void addAll(Chunk chunk, int[] keys) {
        if (keys.length == 0) return;
        int[] current = stored(chunk);
        int[] merged = union(current, keys);
        // A null current means nothing is stored yet, so the first add always writes. Otherwise
        // the write is skipped when every key was already present.
        if (current != null && java.util.Arrays.equals(current, merged)) return;
        chunk.getPersistentDataContainer().set(KEY, PersistentDataType.INTEGER_ARRAY, merged);
    }

    private static int[] stored(Chunk chunk) {
        return chunk.getPersistentDataContainer().get(KEY, PersistentDataType.INTEGER_ARRAY);
    }

    // --- pure helpers: no Bukkit ---

    /** Whether {@code key} is excluded, by binary search. The array must be sorted. */
    static boolean has(int[] sorted, int key) {
        // A chunk with no stored array has no exclusions.
        return sorted != null && java.util.Arrays.binarySearch(sorted, key) >= 0;
    }

    /**
     * The stored array plus {@code added}, sorted and with duplicates removed, so re-excluding a
     * block does not grow the array.
     */
    static int[] union(int[] sorted, int[] added) {
        int[] base = sorted == null ? new int[0] : sorted;
        // copyOf always makes a new array, so sorting here never reorders the caller's stored
        // array.
        int[] all = java.util.Arrays.copyOf(base, base.length + added.length);
        System.arraycopy(added, 0, all, base.length, added.length);
        java.util.Arrays.sort(all);
        int kept = 0;
        for (int v : all) {
            // Sorting puts duplicates next to each other, so comparing with the last kept value is
            // enough. Example: [2,5,5,9] becomes [2,5,9]. The write index kept never passes the
            // read position.
            if (kept == 0 || v != all[kept - 1]) all[kept++] = v;
        }
        return java.util.Arrays.copyOf(all, kept);
    }
}

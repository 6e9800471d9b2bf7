package io.corefactory.core.geology;

import java.util.Arrays;

/**
 * Per-deposit remaining volume, stored as an {@code int[]} of (key, volume) pairs, reusing
 * {@link GeologyRegistry}'s key packing:
 *
 * <pre>{@code [key0, vol0, key1, vol1, ...]}</pre>
 *
 * <p>A deposit with no entry reads as the caller-supplied full volume.
 */
public final class DepositVolumes {

    private DepositVolumes() {
    }

    /**
     * The remaining volume at the block at ({@code x}, {@code y}, {@code z}).
     *
     * @param fullVolume returned for an absent key
     * @return the recorded volume, or {@code fullVolume} when none is recorded
     */
    public static int get(final int[] pairs, final int x, final int y, final int z, final int fullVolume) {
        if (!inLayout(y)) {
            return fullVolume;
        }
        // pack throws for a y outside MIN_Y..MAX_Y, so the inLayout check above must run first.
        // Ore index 0 makes the key depend on the position alone.
        final int at = indexOf(pairs, GeologyRegistry.pack(x, y, z, 0));
        return at < 0 ? fullVolume : pairs[at + 1];
    }

    /** Sets the remaining volume, replacing any prior value for the key. */
    public static int[] put(final int[] pairs, final int x, final int y, final int z, final int volume) {
        if (volume < 0) {
            throw new IllegalArgumentException("a deposit volume cannot be negative: " + volume);
        }
        // There is no range check here: a y outside MIN_Y..MAX_Y makes pack throw instead of
        // storing anything.
        final int key = GeologyRegistry.pack(x, y, z, 0);
        final int[] base = pairs == null ? new int[0] : pairs;
        final int at = indexOf(base, key);
        if (at >= 0) {
            // Writes into a copy, so the array passed in is never modified.
            final int[] out = base.clone();
            out[at + 1] = volume;
            return out;
        }
        final int[] out = Arrays.copyOf(base, base.length + 2);
        out[base.length] = key;
        out[base.length + 1] = volume;
        return out;
    }

    /** Drops the entry for the key, if there is one. */
    public static int[] remove(final int[] pairs, final int x, final int y, final int z) {
        // A null array comes back as null, and an out-of-range y comes back unchanged, since no
        // stored key can match it.
        if (pairs == null || !inLayout(y)) {
            return pairs;
        }
        final int at = indexOf(pairs, GeologyRegistry.pack(x, y, z, 0));
        if (at < 0) {
            return pairs;
        }
        // Removes the key and its volume together, so the (key, volume) pairing stays aligned.
        final int[] out = new int[pairs.length - 2];
        System.arraycopy(pairs, 0, out, 0, at);
        System.arraycopy(pairs, at + 2, out, at, pairs.length - at - 2);
        return out;
    }

    private static boolean inLayout(final int y) {
        // The same height range GeologyRegistry keys span; anything outside cannot be an entry.
        return y >= OreDefinition.MIN_Y && y <= OreDefinition.MAX_Y;
    }

    private static int indexOf(final int[] pairs, final int key) {
        if (pairs == null) {
            return -1;
        }
        // Steps by 2 so a volume is never compared as a key. The i + 1 bound skips a trailing
        // unpaired slot.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i] == key) {
                return i;
            }
        }
        return -1;
    }
}

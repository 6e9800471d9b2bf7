package io.corefactory.core.geology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packing of per-chunk ore placements into a primitive {@code int[]}.
 *
 * <p>A placement is packed into a single int:
 * <pre>
 * bits  0-3   x within the chunk (0..15)
 * bits  4-7   z within the chunk (0..15)
 * bits  8-17  y + 64 (y in -64..959)
 * bits 18-25  ore index (0..255)
 * </pre>
 *
 * <p>An ore index is the ore's position in {@link GeologyService#ores()}.
 */
public final class GeologyRegistry {

    private static final int Y_SHIFT = 8;
    private static final int ORE_SHIFT = 18;
    /**
     * (1 << 18) - 1 keeps bits 0-17 (x, z and y), so masking a packed value drops the ore index.
     */
    private static final int KEY_MASK = (1 << ORE_SHIFT) - 1;

    private GeologyRegistry() {
    }

    /** Packs a chunk-local position and its ore index. */
    public static int pack(final int x, final int y, final int z, final int oreIndex) {
        // A valid key uses only bits 0-17 and is never negative, so -1 unambiguously means y is
        // out of range.
        final int key = key(x, y, z);
        if (key < 0) {
            throw new IllegalArgumentException("y " + y + " is outside -64..959");
        }
        if (oreIndex < 0 || oreIndex > 0xFF) {
            throw new IllegalArgumentException("ore index " + oreIndex + " is outside 0..255");
        }
        // For example, x 3, y 0, z 5 and ore 2 pack to 3 + (5 << 4) + (64 << 8) + (2 << 18) =
        // 540755.
        return key | (oreIndex << ORE_SHIFT);
    }

    /** Encodes a chunk's planned placements for persistence. */
    public static int[] encode(final List<Placement> placements) {
        final int[] out = new int[placements.size()];
        for (int i = 0; i < out.length; i++) {
            final Placement p = placements.get(i);
            out[i] = pack(p.x(), p.y(), p.z(), p.oreIndex());
        }
        return out;
    }

    /** Decodes a persisted array back into the chunk's world-space placements. */
    public static List<Placement> decode(final int[] packed, final int chunkX, final int chunkZ) {
        // A null array decodes to an empty list.
        final List<Placement> out = new ArrayList<>(packed == null ? 0 : packed.length);
        if (packed == null) {
            return out;
        }
        for (final int v : packed) {
            out.add(new Placement(
                    (chunkX << 4) + (v & 0x0F),
                    ((v >>> Y_SHIFT) & 0x3FF) + OreDefinition.MIN_Y,
                    (chunkZ << 4) + ((v >>> 4) & 0x0F),
                    (v >>> ORE_SHIFT) & 0xFF
            ));
        }
        return out;
    }

    /**
     * The index of the placement at this chunk-local position, or -1. The ore index is <em>ignored</em>: a
     * position is a position.
     */
    public static int indexOf(final int[] packed, final int x, final int y, final int z) {
        return packed == null ? -1 : find(packed, packed.length, x, y, z);
    }

    public static boolean contains(final int[] packed, final int x, final int y, final int z) {
        return indexOf(packed, x, y, z) >= 0;
    }

    /** The ore index at a planned position, or -1. */
    public static int oreIndex(final int[] packed, final int x, final int y, final int z) {
        final int at = indexOf(packed, x, y, z);
        return at < 0 ? -1 : (packed[at] >>> ORE_SHIFT) & 0xFF;
    }

    /** Drops the placement at a position, if there is one. */
    public static int[] remove(final int[] packed, final int x, final int y, final int z) {
        final int at = indexOf(packed, x, y, z);
        if (at < 0) {
            return packed;
        }
        // Only the first placement at the position is removed.
        final int[] out = new int[packed.length - 1];
        System.arraycopy(packed, 0, out, 0, at);
        System.arraycopy(packed, at + 1, out, at, packed.length - at - 1);
        return out;
    }

    /**
     * Adds new placements without duplicating existing positions — a position <em>is</em> unique, whatever its
     * ore. Returns the merged array.
     */
    public static int[] merge(final int[] packed, final List<Placement> additions) {
        // If nothing is added, the input array itself is returned, or a new empty array when it
        // was null.
        int[] out = packed == null ? new int[0] : packed;
        int size = out.length;
        for (final Placement p : additions) {
            // Checking against out covers earlier additions too, so a position repeated inside
            // additions is added once.
            if (find(out, size, p.x(), p.y(), p.z()) >= 0) {
                continue;
            }
            if (size == out.length) {
                // Grows by doubling, starting at 4 slots. The unused tail is trimmed on return.
                out = Arrays.copyOf(out, Math.max(4, out.length * 2));
            }
            out[size++] = pack(p.x(), p.y(), p.z(), p.oreIndex());
        }
        return size == out.length ? out : Arrays.copyOf(out, size);
    }

    private static int find(final int[] packed, final int length, final int x, final int y, final int z) {
        final int key = key(x, y, z);
        // An out-of-range y can never match a stored key.
        if (key < 0) {
            return -1;
        }
        // Only the first length slots are searched. This matters because zeroed spare slots would
        // equal the key of (0, -64, 0).
        for (int i = 0; i < length; i++) {
            if ((packed[i] & KEY_MASK) == key) {
                return i;
            }
        }
        return -1;
    }

    /** The position without the ore index, or -1 when y is out of range. */
    private static int key(final int x, final int y, final int z) {
        if (y < OreDefinition.MIN_Y || y > OreDefinition.MAX_Y) {
            return -1;
        }
        // x and z are masked to chunk-local values: x 17 becomes 1, and x -1 becomes 15.
        return (x & 0x0F) | ((z & 0x0F) << 4) | ((y - OreDefinition.MIN_Y) << Y_SHIFT);
    }
}

package io.corefactory.paper.artillery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The map colours of recently seen chunks, the least recently used dropped beyond the capacity. */
final class TerrainCache {

    /** A chunk, in chunk coordinates. */
    record ChunkId(UUID world, int x, int z) {
    }

    private final Map<ChunkId, byte[]> chunks;

    TerrainCache(int capacityChunks) {
        chunks = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<ChunkId, byte[]> eldest) {
                return size() > capacityChunks;
            }
        };
    }

    /** The chunk's 16x16 colours, row by row from the north-west corner, or null. */
    byte[] get(ChunkId id) {
        return chunks.get(id);
    }

    boolean contains(ChunkId id) {
        return chunks.containsKey(id);
    }

    void put(ChunkId id, byte[] colours) {
        chunks.put(id, colours);
    }

    /** Drops every chunk of the world. */
    void forget(UUID world) {
        chunks.keySet().removeIf(id -> id.world().equals(world));
    }

    int size() {
        return chunks.size();
    }
}

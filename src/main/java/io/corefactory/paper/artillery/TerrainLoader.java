package io.corefactory.paper.artillery;

import io.corefactory.paper.artillery.TerrainCache.ChunkId;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Brings the map colours of wanted chunks into the cache: reads them, or generates an ungenerated
 * chunk, never more at once - or started in one tick - than the budget allows. Main thread only.
 */
final class TerrainLoader {

    /** Ticks a queued chunk waits without being asked for again before it is dropped (the map moved on). */
    static final long STALE_TICKS = 20L;

    /** Where chunk colours come from; {@code done} gets null for a missing world or an ungenerated chunk. */
    interface ChunkSource {
        void fetch(ChunkId id, boolean generate, Consumer<byte[]> done);
    }

    private final ChunkSource source;
    private final TerrainCache cache;
    private final TerrainBudget budget;
    /** Chunks waiting to be read, and to be generated, with the tick they were last asked for. */
    private final Map<ChunkId, Long> toRead = new LinkedHashMap<>();
    private final Map<ChunkId, Long> toGenerate = new LinkedHashMap<>();
    private final Set<ChunkId> running = new HashSet<>();
    private long now;

    TerrainLoader(ChunkSource source, TerrainCache cache, TerrainBudget budget) {
        this.source = source;
        this.cache = cache;
        this.budget = budget;
    }

    /** The chunk's cached colours, or null. */
    byte[] colours(ChunkId id) {
        return cache.get(id);
    }

    /** Asks for a chunk's colours; true when they are cached already, else it is queued. */
    boolean want(ChunkId id, long tickCount) {
        if (cache.contains(id)) {
            return true;
        }
        if (!running.contains(id)) {
            (toGenerate.containsKey(id) ? toGenerate : toRead).put(id, tickCount);
        }
        return false;
    }

    /** Drops what nobody asks for any more, then starts what the budget has room for. */
    void tick(long tickCount) {
        now = tickCount;
        toRead.values().removeIf(asked -> tickCount - asked > STALE_TICKS);
        toGenerate.values().removeIf(asked -> tickCount - asked > STALE_TICKS);
        start(toRead, false);
        start(toGenerate, true);
    }

    private void start(Map<ChunkId, Long> queue, boolean generate) {
        List<ChunkId> next = queue.keySet().stream().limit(Math.max(0, budget.free(generate))).toList();
        for (ChunkId id : next) {
            queue.remove(id);
            running.add(id);
            budget.start(generate);
            source.fetch(id, generate, colours -> done(id, generate, colours));
        }
    }

    private void done(ChunkId id, boolean generate, byte[] colours) {
        budget.finish(generate);
        if (!running.remove(id)) {
            return;   // its world was forgotten meanwhile
        }
        if (colours != null) {
            cache.put(id, colours);
        } else if (!generate) {
            toGenerate.put(id, now);   // not generated yet
        }
    }

    /** A chunk changed (it is unloading): re-sample it, but only if the map holds or wants it. */
    void refresh(ChunkId id, Supplier<byte[]> sampler) {
        if (!cache.contains(id) && !toRead.containsKey(id) && !toGenerate.containsKey(id)) {
            return;
        }
        byte[] colours = sampler.get();
        if (colours != null) {
            cache.put(id, colours);
            toRead.remove(id);
            toGenerate.remove(id);
        }
    }

    /** Drops a world's cached and pending chunks. */
    void forget(UUID world) {
        cache.forget(world);
        toRead.keySet().removeIf(id -> id.world().equals(world));
        toGenerate.keySet().removeIf(id -> id.world().equals(world));
        running.removeIf(id -> id.world().equals(world));
    }
}

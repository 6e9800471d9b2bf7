/*
 * Chunk load event lacking Paper's isNewChunk.
 */
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

/** Stand-in for Paper's {@code ChunkLoadEvent}: a chunk is loaded. */
public class ChunkLoadEvent extends ChunkEvent {
    public ChunkLoadEvent(Chunk chunk) {
        super(chunk);
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

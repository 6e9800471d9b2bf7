/*
 * Passes each chunk that loads to the deposit generator, which seeds deposits into it.
 */
package io.corefactory.paper.geology;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

/** Seeds deposits into each chunk as it loads. */
public final class DepositChunkListener implements Listener {

    private final DepositGenerator generator;

    public DepositChunkListener(DepositGenerator generator) {
        this.generator = Objects.requireNonNull(generator, "generator");
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // This fires on every load, including reloads; the generator's own chunk marker keeps the
        // seeding to one pass.
        generator.populate(event.getChunk());
    }
}

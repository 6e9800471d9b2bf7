/*
 * Adapts the storage module's JDBC research store to core's ResearchStore interface by forwarding
 * each of the four calls with the same arguments and returning its result, so ResearchRuntime can
 * hand core a database-backed store.
 */
package io.corefactory.paper.research;

import io.corefactory.core.research.ResearchStore;
import io.corefactory.storage.JdbcResearchStore;

import java.util.Set;
import java.util.UUID;

/** Bridges the storage module's {@link JdbcResearchStore} to core's {@link ResearchStore}. */
public final class ResearchAdapter implements ResearchStore {
    /**
     * All behaviour, including how null input or storage failures are handled, comes from the
     * delegate; this class adds none of its own.
     */
    private final JdbcResearchStore delegate;

    public ResearchAdapter(JdbcResearchStore delegate) {
        this.delegate = delegate;
    }

    @Override
    public Set<String> unlocked(UUID player) {
        return delegate.unlocked(player);
    }

    @Override
    public boolean unlock(UUID player, String node, long epochMillis) {
        return delegate.unlock(player, node, epochMillis);
    }

    @Override
    public int progress(UUID player, String node) {
        return delegate.progress(player, node);
    }

    @Override
    public void setProgress(UUID player, String node, int units) {
        delegate.setProgress(player, node, units);
    }
}

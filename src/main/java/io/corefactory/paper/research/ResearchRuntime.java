/*
 * Assembles the research service when the plugin starts. It reads storage settings from the
 * config, opens the database, and wraps it in a JDBC-backed store. If that throws a
 * RuntimeException, it falls back to an in-memory store instead. The service is given a
 * single-thread daemon executor. close shuts that executor down and waits up to ten seconds before
 * closing the database, so queued tasks can finish while the connection is still open. open is the
 * only way to build an instance.
 */
package io.corefactory.paper.research;

import io.corefactory.core.research.ResearchService;
import io.corefactory.core.research.ResearchStore;
import io.corefactory.core.research.ResearchTree;
import io.corefactory.storage.Database;
import io.corefactory.storage.JdbcResearchStore;
import io.corefactory.storage.StorageSettings;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Builds and holds research progression for the plugin.
 *
 * <p>If the database cannot be opened, the plugin still runs and research
 * lasts only until the server stops.
 */
public final class ResearchRuntime implements AutoCloseable {
    private final ResearchService service;
    private final Database database;
    private final ExecutorService writes;

    private ResearchRuntime(ResearchService service, Database database, ExecutorService writes) {
        this.service = service;
        this.database = database;
        this.writes = writes;
    }

    public static ResearchRuntime open(Plugin plugin, ConfigurationSection config, ResearchTree tree) {
        Logger log = plugin.getLogger();
        // A daemon thread does not keep the JVM alive at shutdown. The single thread runs
        // submitted tasks one at a time, in submission order.
        ExecutorService writes = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "CoreFactory research");
            thread.setDaemon(true);
            return thread;
        });
        // Stays null if Database.open throws; database() then returns empty and close skips it.
        Database database = null;
        ResearchStore store;
        try {
            database = Database.open(settings(plugin, config), log);
            store = new ResearchAdapter(new JdbcResearchStore(database));
            // The settings are built a second time only to name the storage type in the log.
            log.info("Research progress is stored with " + settings(plugin, config).type() + ".");
        } catch (RuntimeException e) {
            log.log(Level.SEVERE,
                    "Research storage could not open. Research lasts only until the server stops.", e);
            store = new MemoryStore();
        }
        return new ResearchRuntime(new ResearchService(tree, store, writes, log), database, writes);
    }

    public ResearchService service() {
        return service;
    }

    public Optional<Database> database() {
        return Optional.ofNullable(database);
    }

    @Override
    public void close() {
        // shutdown accepts no new tasks but lets queued ones run. After ten seconds close moves on
        // regardless, and an interrupt is re-flagged on the current thread.
        writes.shutdown();
        try {
            writes.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (database != null) {
            database.close();
        }
    }

    private static StorageSettings settings(Plugin plugin, ConfigurationSection config) {
        // Any storage.type other than "postgresql", ignoring case, selects SQLite; this includes a
        // missing type.
        boolean postgres = "postgresql".equalsIgnoreCase(config.getString("storage.type", "sqlite"));
        // The SQLite file is resolved inside the plugin's data folder, by default as research.db.
        File file = new File(plugin.getDataFolder(), config.getString("storage.sqlite-file", "research.db"));
        return new StorageSettings(
                postgres ? StorageSettings.Type.POSTGRESQL : StorageSettings.Type.SQLITE,
                file.getPath(),
                config.getString("storage.postgresql.host", "localhost"),
                config.getInt("storage.postgresql.port", 5432),
                config.getString("storage.postgresql.database", "corefactory"),
                config.getString("storage.postgresql.user", "corefactory"),
                config.getString("storage.postgresql.password", ""),
                config.getInt("storage.postgresql.pool-size", 6),
                plugin.getDataFolder().toPath().resolve("libraries"));
    }

    /** Fallback used when the database cannot open. Not persistent. */
    private static final class MemoryStore implements ResearchStore {
        private final Map<UUID, Set<String>> unlocked = new ConcurrentHashMap<>();
        private final Map<String, Integer> progress = new ConcurrentHashMap<>();

        @Override
        public Set<String> unlocked(UUID player) {
            // Returns an immutable copy, so callers never touch the live set; an unknown player
            // gives an empty set.
            return Set.copyOf(unlocked.getOrDefault(player, Set.of()));
        }

        @Override
        public boolean unlock(UUID player, String node, long epochMillis) {
            // add returns false when the node was already unlocked. The timestamp is not stored.
            return unlocked.computeIfAbsent(player,
                    key -> ConcurrentHashMap.newKeySet()).add(node);
        }

        @Override
        public int progress(UUID player, String node) {
            // Progress is keyed by the player's UUID string and the node id joined with a slash; a
            // missing entry reads as 0.
            return progress.getOrDefault(player + "/" + node, 0);
        }

        @Override
        public void setProgress(UUID player, String node, int units) {
            progress.put(player + "/" + node, units);
        }
    }
}

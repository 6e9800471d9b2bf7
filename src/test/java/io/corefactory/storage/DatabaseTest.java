/*
 * Opens the research database through Database.open, checks the stored schema version, and
 * exercises JdbcResearchStore unlocks and progress. SQLite always runs. PostgreSQL runs only when
 * CF_PG_URL is set to a jdbc:postgresql URL. Each case also checks that the libraries directory is
 * never created.
 */
package io.corefactory.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The research database through {@link Database#open}: schema applied, values stored and read back.
 * The PostgreSQL case runs where {@code CF_PG_URL} (jdbc:postgresql://host:port/db), {@code CF_PG_USER}
 * and {@code CF_PG_PASSWORD} name a live server, as {@code .ci/run} sets them.
 */
class DatabaseTest {

    private static final Logger LOG = Logger.getLogger("DatabaseTest");

    @TempDir
    Path dir;

    @Test
    void sqlite() {
        Path libraries = dir.resolve("libraries");
        // SQLite needs only the file path; the server fields stay empty or zero.
        StorageSettings settings = new StorageSettings(StorageSettings.Type.SQLITE,
                dir.resolve("data/research.db").toString(), "", 0, "", "", "", 1, libraries);
        UUID player = UUID.randomUUID();
        try (Database database = Database.open(settings, LOG)) {
            exercise(database, player);
        }
        // Reopening the same file shows that the unlock and the progress written in the first
        // session were persisted.
        try (Database database = Database.open(settings, LOG)) {
            assertEquals(Set.of("smelting"), new JdbcResearchStore(database).unlocked(player));
            assertEquals(7, new JdbcResearchStore(database).progress(player, "alloys"));
        }
        assertFalse(Files.exists(libraries), "drivers come from the classpath, nothing is downloaded");
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "CF_PG_URL", matches = "jdbc:postgresql://.+")
    void postgresql() {
        URI uri = URI.create(System.getenv("CF_PG_URL").substring("jdbc:".length()));
        Path libraries = dir.resolve("libraries");
        StorageSettings settings = new StorageSettings(StorageSettings.Type.POSTGRESQL, "", uri.getHost(),
                uri.getPort() < 0 ? 5432 : uri.getPort(), uri.getPath().substring(1),
                System.getenv("CF_PG_USER"), System.getenv("CF_PG_PASSWORD"), 2, libraries);
        try (Database database = Database.open(settings, LOG)) {
            exercise(database, UUID.randomUUID());
        }
        assertFalse(Files.exists(libraries));
    }

    private static void exercise(Database database, UUID player) {
        int version = database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT version FROM corefactory_schema WHERE component = 'storage'");
                    ResultSet rows = statement.executeQuery()) {
                // A missing storage row reads as version 0, which fails the check below.
                return rows.next() ? rows.getInt(1) : 0;
            }
        });
        // The schema must have been brought to version 4 by the time open returns.
        assertEquals(4, version);
        JdbcResearchStore store = new JdbcResearchStore(database);
        assertEquals(Set.of(), store.unlocked(player));
        assertTrue(store.unlock(player, "smelting", 1_700_000_000_000L));
        // A second unlock of the same research returns false and does not add a duplicate.
        assertFalse(store.unlock(player, "smelting", 1_700_000_000_001L));
        assertEquals(Set.of("smelting"), store.unlocked(player));
        assertEquals(0, store.progress(player, "alloys"));
        store.setProgress(player, "alloys", 3);
        // Progress is overwritten, not added up, so 3 followed by 7 reads back as 7.
        store.setProgress(player, "alloys", 7);
        assertEquals(7, store.progress(player, "alloys"));
    }
}

/*
 * Brings the database schema up to the newest listed migration. It first makes sure the version
 * table exists, then reads the version stored for this component, then runs each later migration
 * in list order. A migration's statements and the write of its version number share one
 * transaction. A failed migration therefore leaves the stored version at the last migration that
 * committed. Repeated calls change nothing once the stored version reaches the last entry.
 */
package io.corefactory.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

/** Ordered schema migrations. The applied version is recorded per component. */
final class SchemaMigrations {
    /**
     * Row key in corefactory_schema; the table holds one version per component, and this value
     * selects the row read and written here.
     */
    private static final String COMPONENT = "storage";

    /**
     * Versions must stay ascending and unique, because apply runs entries in list order and skips
     * any at or below the stored version. A new entry numbered below an applied one would never
     * run on existing databases. Version 4 drops the two tables version 2 creates, so a fresh
     * database creates and then removes them.
     */
    private static final List<Migration> MIGRATIONS = List.of(
            new Migration(1, List.of("""
                    CREATE TABLE IF NOT EXISTS corefactory_research_unlocks (
                        player_id TEXT NOT NULL,
                        node_id TEXT NOT NULL,
                        unlocked_at BIGINT NOT NULL,
                        PRIMARY KEY (player_id, node_id)
                    )""", """
                    CREATE TABLE IF NOT EXISTS corefactory_research_progress (
                        player_id TEXT NOT NULL,
                        node_id TEXT NOT NULL,
                        units INTEGER NOT NULL,
                        PRIMARY KEY (player_id, node_id)
                    )""")),
            new Migration(2, List.of("""
                    CREATE TABLE IF NOT EXISTS corefactory_mining_ledger (
                        drill_key TEXT NOT NULL,
                        ore_id TEXT NOT NULL,
                        mined BIGINT NOT NULL,
                        PRIMARY KEY (drill_key, ore_id)
                    )""", """
                    CREATE TABLE IF NOT EXISTS corefactory_chunk_budget (
                        world TEXT NOT NULL,
                        cx INTEGER NOT NULL,
                        cz INTEGER NOT NULL,
                        ore_id TEXT NOT NULL,
                        planned BIGINT NOT NULL,
                        mined BIGINT NOT NULL,
                        PRIMARY KEY (world, cx, cz, ore_id)
                    )""")),
            new Migration(3, List.of("""
                    CREATE TABLE IF NOT EXISTS corefactory_deposits (
                        id BIGINT PRIMARY KEY,
                        world VARCHAR NOT NULL,
                        centre_x INTEGER NOT NULL,
                        centre_z INTEGER NOT NULL,
                        radius INTEGER NOT NULL,
                        ore VARCHAR NOT NULL,
                        initial_amount BIGINT NOT NULL,
                        remaining BIGINT NOT NULL CHECK (remaining >= 0)
                    )""", """
                    CREATE INDEX IF NOT EXISTS corefactory_deposits_centre
                        ON corefactory_deposits (world, centre_x, centre_z)""")),
            new Migration(4, List.of(
                    "DROP TABLE IF EXISTS corefactory_mining_ledger",
                    "DROP TABLE IF EXISTS corefactory_chunk_budget")));

    private SchemaMigrations() {}

    static void apply(Connection connection, Logger logger) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS corefactory_schema (
                        component TEXT PRIMARY KEY,
                        version INTEGER NOT NULL
                    )""");
        }

        // With no row yet this is 0 and all four migrations run; with a stored 2, only versions 3
        // and 4 run.
        int current = currentVersion(connection);
        for (Migration migration : MIGRATIONS) {
            if (migration.version() <= current) {
                continue;
            }
            runInTransaction(connection, migration);
            logger.info("Applied storage schema version " + migration.version());
        }
    }

    private static int currentVersion(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT version FROM corefactory_schema WHERE component = ?")) {
            statement.setString(1, COMPONENT);
            try (ResultSet rows = statement.executeQuery()) {
                // An absent row is read as version 0, meaning nothing applied.
                return rows.next() ? rows.getInt(1) : 0;
            }
        }
    }

    /**
     * The caller's auto-commit mode is saved here and restored in finally, whether the migration
     * commits or throws.
     */
    private static void runInTransaction(Connection connection, Migration migration) throws SQLException {
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            try (Statement statement = connection.createStatement()) {
                for (String sql : migration.statements()) {
                    statement.execute(sql);
                }
            }
            // The upsert creates the component row on the first migration and overwrites its
            // version on later ones; the ON CONFLICT ... excluded form is accepted by both SQLite
            // and PostgreSQL.
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO corefactory_schema (component, version) VALUES (?, ?)
                    ON CONFLICT(component) DO UPDATE SET version = excluded.version""")) {
                statement.setString(1, COMPONENT);
                statement.setInt(2, migration.version());
                statement.executeUpdate();
            }
            connection.commit();
        } catch (SQLException exception) {
            try {
                connection.rollback();
            } catch (SQLException rollbackFailure) {
                // A rollback failure is attached as suppressed, so the caller still receives the
                // original migration error.
                exception.addSuppressed(rollbackFailure);
            }
            throw exception;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    private record Migration(int version, List<String> statements) {}
}

/*
 * Persists each player's research in two tables through Database. corefactory_research_unlocks
 * records which nodes a player has unlocked and when, and corefactory_research_progress holds the
 * units accumulated toward a node. Players are keyed by the string form of their UUID. Both
 * tables' ON CONFLICT clauses rely on a unique (player_id, node_id) pair.
 */
package io.corefactory.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class JdbcResearchStore {

    private final Database database;

    public JdbcResearchStore(Database database) {
        this.database = Objects.requireNonNull(database, "database");
    }

    /**
     * Returns an immutable set of node ids, empty when the player has unlocked nothing.
     */
    public Set<String> unlocked(UUID player) {
        return database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT node_id FROM corefactory_research_unlocks WHERE player_id = ?")) {
                statement.setString(1, player.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    Set<String> nodes = new HashSet<>();
                    while (rows.next()) {
                        nodes.add(rows.getString(1));
                    }
                    return Set.copyOf(nodes);
                }
            }
        });
    }

    /**
     * True only for the first unlock of a node. Repeating it changes nothing, so the earlier
     * unlocked_at is kept.
     */
    public boolean unlock(UUID player, String node, long epochMillis) {
        return database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO corefactory_research_unlocks (player_id, node_id, unlocked_at) VALUES (?, ?, ?)"
                            + " ON CONFLICT(player_id, node_id) DO NOTHING")) {
                statement.setString(1, player.toString());
                statement.setString(2, node);
                statement.setLong(3, epochMillis);
                return statement.executeUpdate() > 0;
            }
        });
    }

    /**
     * A node with no progress row reports 0 units.
     */
    public int progress(UUID player, String node) {
        return database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT units FROM corefactory_research_progress WHERE player_id = ? AND node_id = ?")) {
                statement.setString(1, player.toString());
                statement.setString(2, node);
                try (ResultSet rows = statement.executeQuery()) {
                    return rows.next() ? rows.getInt(1) : 0;
                }
            }
        });
    }

    /**
     * An upsert that replaces the stored units with the given value rather than adding to them.
     */
    public void setProgress(UUID player, String node, int units) {
        database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO corefactory_research_progress (player_id, node_id, units) VALUES (?, ?, ?)"
                            + " ON CONFLICT(player_id, node_id) DO UPDATE SET units = excluded.units")) {
                statement.setString(1, player.toString());
                statement.setString(2, node);
                statement.setInt(3, units);
                statement.executeUpdate();
            }
        });
    }
}

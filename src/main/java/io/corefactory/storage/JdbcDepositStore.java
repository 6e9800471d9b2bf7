/*
 * Stores ore deposits in the corefactory_deposits table through Database. Every read goes through
 * SELECT_DEPOSITS, whose column order read relies on to build each Deposit. overlapping narrows
 * candidates in SQL with a square around the query point, then applies DepositStore.reaches in
 * Java. take draws ore down with a conditional UPDATE that is retried with a smaller amount, so
 * this path never drives remaining below zero.
 */
package io.corefactory.storage;

import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DepositStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class JdbcDepositStore implements DepositStore {

    /**
     * The column order here must match the indices used in read.
     */
    private static final String SELECT_DEPOSITS =
            "SELECT id, world, centre_x, centre_z, radius, ore, initial_amount, remaining FROM corefactory_deposits";

    private final Database database;

    public JdbcDepositStore(Database database) {
        this.database = Objects.requireNonNull(database, "database");
    }

    @Override
    public Optional<Deposit> find(long id) {
        return database.query(connection -> {
            try (PreparedStatement statement =
                    connection.prepareStatement(SELECT_DEPOSITS + " WHERE id = ?")) {
                statement.setLong(1, id);
                try (ResultSet rows = statement.executeQuery()) {
                    // Empty when no row has this id.
                    return rows.next() ? Optional.of(read(rows)) : Optional.empty();
                }
            }
        });
    }

    @Override
    public List<Deposit> overlapping(String world, int x, int z, int reach) {
        Objects.requireNonNull(world, "world");
        if (reach < 0) {
            throw new IllegalArgumentException("reach must not be negative, not " + reach);
        }
        // The box is computed as a long, so doubling reach and the offsets below cannot overflow
        // int even for a reach of Integer.MAX_VALUE.
        long box = 2L * reach;
        return database.query(connection -> {
            // For example, x = 100, z = -50 and reach 10 give a box of 20, selecting centres with
            // x in 80..120 and z in -70..-30. Each of those rows is then tested with
            // DepositStore.reaches, and rows outside the square are never checked.
            try (PreparedStatement statement = connection.prepareStatement(
                    SELECT_DEPOSITS + " WHERE world = ? AND centre_x BETWEEN ? AND ? AND centre_z BETWEEN ? AND ?"
                            + " ORDER BY id")) {
                statement.setString(1, world);
                statement.setLong(2, x - box);
                statement.setLong(3, x + box);
                statement.setLong(4, z - box);
                statement.setLong(5, z + box);
                try (ResultSet rows = statement.executeQuery()) {
                    List<Deposit> out = new ArrayList<>();
                    while (rows.next()) {
                        Deposit deposit = read(rows);
                        if (DepositStore.reaches(deposit, x, z, reach)) {
                            out.add(deposit);
                        }
                    }
                    // Immutable and ordered by id.
                    return List.copyOf(out);
                }
            }
        });
    }

    @Override
    public boolean insertIfAbsent(Deposit deposit) {
        Objects.requireNonNull(deposit, "deposit");
        return database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO corefactory_deposits (id, world, centre_x, centre_z, radius, ore, initial_amount, remaining)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO NOTHING")) {
                statement.setLong(1, deposit.id());
                statement.setString(2, deposit.world());
                statement.setInt(3, deposit.centreX());
                statement.setInt(4, deposit.centreZ());
                statement.setInt(5, deposit.radius());
                statement.setString(6, deposit.ore());
                statement.setLong(7, deposit.initialAmount());
                statement.setLong(8, deposit.remaining());
                return statement.executeUpdate() > 0;
            }
        });
    }

    @Override
    public long take(long id, long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("amount must not be negative, not " + amount);
        }
        // Zero is answered without touching the database. The result is the amount actually
        // removed.
        if (amount == 0) {
            return 0;
        }
        return database.query(connection -> {
            // Retry with whatever is left until the conditional subtract succeeds or the deposit is empty.
            long wanted = amount;
            // Example: with 30 remaining and an amount of 50, the first subtract fails,
            // remainingOf returns 30, wanted becomes 30 and the retry succeeds, so 30 is returned.
            // A missing id reads as 0 remaining and returns 0. The loop also copes with other
            // takes that lower remaining between the two statements.
            while (!subtract(connection, id, wanted)) {
                long remaining = remainingOf(connection, id);
                if (remaining <= 0) {
                    return 0L;
                }
                wanted = Math.min(wanted, remaining);
            }
            return wanted;
        });
    }

    @Override
    public List<Deposit> all(String world) {
        Objects.requireNonNull(world, "world");
        return database.query(connection -> {
            try (PreparedStatement statement =
                    connection.prepareStatement(SELECT_DEPOSITS + " WHERE world = ? ORDER BY id")) {
                statement.setString(1, world);
                try (ResultSet rows = statement.executeQuery()) {
                    List<Deposit> out = new ArrayList<>();
                    while (rows.next()) {
                        out.add(read(rows));
                    }
                    return List.copyOf(out);
                }
            }
        });
    }

    @Override
    public int size() {
        return database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM corefactory_deposits");
                    ResultSet rows = statement.executeQuery()) {
                // COUNT(*) always returns exactly one row, so the result of next() is not checked.
                rows.next();
                return rows.getInt(1);
            }
        });
    }

    /**
     * The remaining >= amount condition makes the update do nothing when there is not enough ore
     * or the id is unknown. True means exactly one row was reduced.
     */
    private static boolean subtract(Connection connection, long id, long amount) throws SQLException {
        try (PreparedStatement statement =
                connection.prepareStatement("UPDATE corefactory_deposits SET remaining = remaining - ? "
                        + "WHERE id = ? AND remaining >= ?")) {
            statement.setLong(1, amount);
            statement.setLong(2, id);
            statement.setLong(3, amount);
            return statement.executeUpdate() == 1;
        }
    }

    private static long remainingOf(Connection connection, long id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT remaining FROM corefactory_deposits WHERE id = ?")) {
            statement.setLong(1, id);
            try (ResultSet rows = statement.executeQuery()) {
                // An absent row reads as 0, which take treats as an empty deposit.
                return rows.next() ? rows.getLong(1) : 0L;
            }
        }
    }

    private static Deposit read(ResultSet rows) throws SQLException {
        return new Deposit(
                rows.getLong(1), rows.getString(2), rows.getInt(3), rows.getInt(4), rows.getInt(5), rows.getString(6),
                rows.getLong(7), rows.getLong(8));
    }
}

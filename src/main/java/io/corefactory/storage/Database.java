/*
 * Opens a Hikari connection pool for SQLite or PostgreSQL and runs work on pooled connections.
 * open resolves the JDBC driver through DriverLoader and configures the pool for the chosen
 * backend. For SQLite it then enables the write-ahead log, and for both backends it applies
 * SchemaMigrations before returning. query and execute each borrow one connection for a single
 * callback and turn SQLExceptions into StorageException. The instance owns the pool, and close
 * shuts it down.
 */
package io.corefactory.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public final class Database implements AutoCloseable {

    private static final String POOL_NAME = "CoreFactory-Storage";

    /**
     * Applied to every new SQLite connection, so a locked database is waited on for up to this
     * many milliseconds before a call fails.
     */
    private static final int SQLITE_BUSY_TIMEOUT_MILLIS = 5_000;

    private final HikariDataSource dataSource;

    private Database(HikariDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static Database open(StorageSettings settings, Logger logger) {
        HikariConfig config = new HikariConfig();
        config.setPoolName(POOL_NAME);

        boolean sqlite = settings.type() == StorageSettings.Type.SQLITE;
        String driverClass = sqlite ? DriverLoader.SQLITE_CLASS : DriverLoader.POSTGRESQL_CLASS;
        config.setDriverClassName(driverClass);
        // Null when the driver is already on the classpath. Otherwise it is the loader over the
        // downloaded jar, used only while the pool is built.
        ClassLoader driverLoader = DriverLoader.ensure(
                driverClass, sqlite ? DriverLoader.SQLITE : DriverLoader.POSTGRESQL, settings.libraries(), logger);

        if (sqlite) {
            // Made absolute so the JDBC URL and the directory creation refer to the same location
            // whatever the working directory is.
            Path file = Path.of(settings.sqliteFile()).toAbsolutePath();
            createParentDirectories(file);
            config.setJdbcUrl("jdbc:sqlite:" + file);
            // SQLite allows a single writer, so the pool holds one connection.
            config.setMaximumPoolSize(1);
            config.setConnectionInitSql("PRAGMA busy_timeout = " + SQLITE_BUSY_TIMEOUT_MILLIS);
        } else {
            config.setJdbcUrl("jdbc:postgresql://" + settings.host() + ":" + settings.port() + "/" + settings.database());
            config.setUsername(settings.user());
            config.setPassword(settings.password());
            // A configured size of 0 or less is raised to 1, so the pool always has at least one
            // connection.
            config.setMaximumPoolSize(Math.max(1, settings.poolSize()));
        }

        Database database = new Database(createPool(config, driverLoader));
        // WAL is switched on before migrations run. If either step fails, the pool is closed
        // before the exception propagates, so no connections stay open.
        try {
            if (sqlite) {
                database.execute(Database::enableWriteAheadLog);
            }
            database.execute(connection -> SchemaMigrations.apply(connection, logger));
        } catch (RuntimeException failure) {
            database.close();
            throw failure;
        }
        logger.info("Storage ready: " + settings.type());
        return database;
    }

    /**
     * The connection goes back to the pool when work returns, so work must not keep it or any of
     * its statements past that point.
     */
    public <T> T query(SqlFunction<Connection, T> work) {
        try (Connection connection = dataSource.getConnection()) {
            return work.apply(connection);
        } catch (SQLException cause) {
            throw new StorageException("Database call failed", cause);
        }
    }

    public void execute(SqlConsumer<Connection> work) {
        try (Connection connection = dataSource.getConnection()) {
            work.accept(connection);
        } catch (SQLException cause) {
            throw new StorageException("Database call failed", cause);
        }
    }

    @Override
    public void close() {
        dataSource.close();
    }

    /** Builds the pool with the downloaded driver's class loader as context loader, when there is one. */
    private static HikariDataSource createPool(HikariConfig config, ClassLoader driverLoader) {
        if (driverLoader == null) {
            return new HikariDataSource(config);
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(driverLoader);
        try {
            return new HikariDataSource(config);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static void createParentDirectories(Path file) {
        Path parent = file.getParent();
        // Only a file system root has no parent here, because the path is absolute.
        if (parent == null) {
            return;
        }
        try {
            Files.createDirectories(parent);
        } catch (IOException cause) {
            throw new StorageException("Cannot create directory " + parent, cause);
        }
    }

    private static void enableWriteAheadLog(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA journal_mode = WAL");
        }
    }
}

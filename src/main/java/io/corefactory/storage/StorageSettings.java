/*
 * Carries the chosen storage backend, the SQLite file name, server connection values, pool size
 * and a libraries directory as one immutable record.
 */
package io.corefactory.storage;

import java.nio.file.Path;

public record StorageSettings(
        Type type,
        String sqliteFile,
        String host,
        int port,
        String database,
        String user,
        String password,
        int poolSize,
        Path libraries
) {
    public enum Type { SQLITE, POSTGRESQL }

    /**
     * Same as the canonical constructor but with libraries set to the relative path "libraries".
     */
    public StorageSettings(Type type, String sqliteFile, String host, int port, String database, String user, String password, int poolSize) {
        this(type, sqliteFile, host, port, database, user, password, poolSize, Path.of("libraries"));
    }
}

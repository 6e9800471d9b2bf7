/*
 * Declares a one-value callback whose body may throw SQLException.
 */
package io.corefactory.storage;

import java.sql.SQLException;

@FunctionalInterface
public interface SqlConsumer<T> {
    void accept(T value) throws SQLException;
}

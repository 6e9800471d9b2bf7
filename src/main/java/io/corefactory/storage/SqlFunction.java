/*
 * Declares a one-argument mapping whose body may throw SQLException.
 */
package io.corefactory.storage;

import java.sql.SQLException;

@FunctionalInterface
public interface SqlFunction<I, O> {
    O apply(I input) throws SQLException;
}

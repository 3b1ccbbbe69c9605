package com.beltevan.bridge.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Something that can open a database connection on demand. {@link Database} is the
 * real implementation.
 */
@FunctionalInterface
public interface ConnectionSource {

    /**
     * Callers own the returned connection and must close it.
     */
    Connection getConnection() throws SQLException;
}

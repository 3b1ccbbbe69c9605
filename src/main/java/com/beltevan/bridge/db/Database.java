package com.beltevan.bridge.db;

import com.beltevan.bridge.config.DatabaseConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a plain JDBC connection using the JDBC URL and credentials from config.
 */
public class Database implements ConnectionSource {

    private final DatabaseConfig config;

    public Database(DatabaseConfig config) {
        this.config = config;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // There is no pooling, so each call opens a new physical connection. JDBC connections
        // start in auto-commit mode, so every statement commits on its own.
        return DriverManager.getConnection(config.jdbcUrl(), config.getUser(), config.getPassword());
    }
}

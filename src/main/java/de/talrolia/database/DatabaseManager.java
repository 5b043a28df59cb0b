/*
 * Chooses one DatabaseProvider from the configured storage type, connects it and hands out
 * connections from it. initialize must run once before getConnection, and a second call throws. If
 * connecting fails, the new provider is disconnected and never stored, so the manager stays
 * uninitialized and initialize can be tried again. shutdown clears the provider before
 * disconnecting it, so afterwards getConnection fails fast and getStorageType reports "NONE".
 */
package de.talrolia.database;

import de.talrolia.Main;
import de.talrolia.config.DatabaseConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

public final class DatabaseManager {

    private final Main plugin;
    private final DatabaseConfig databaseConfig;

    /**
     * Null before a successful initialize and after shutdown; every reader copies it to a local
     * first and checks that copy.
     */
    private DatabaseProvider provider;

    public DatabaseManager(Main plugin, DatabaseConfig databaseConfig) {
        this.plugin = plugin;
        this.databaseConfig = databaseConfig;
    }

    public void initialize() throws SQLException {
        if (this.provider != null) {
            throw new SQLException("The database provider has already been initialized.");
        }

        // Trimmed and upper-cased with Locale.ROOT so case mapping does not depend on the server
        // locale, e.g. " mariadb " becomes "MARIADB".
        String storageType = this.databaseConfig.getStorageType()
                .trim()
                .toUpperCase(Locale.ROOT);

        this.plugin.getLogger().info("Initializing database storage: " + storageType);

        DatabaseProvider newProvider = switch (storageType) {
            case "SQLITE" -> new SQLiteProvider(this.plugin, this.databaseConfig);
            // Both names use the same provider, whose getType is "MYSQL", so a "MARIADB" setting
            // is logged and reported as "MYSQL".
            case "MYSQL", "MARIADB" -> new MySQLProvider(this.plugin, this.databaseConfig);

            default -> throw new SQLException(
                    "Unsupported storage type '" + storageType + "'. Supported types: SQLITE, MYSQL, MARIADB."
            );
        };

        try {
            newProvider.connect();
            this.provider = newProvider;
        } catch (SQLException exception) {
            // Releases anything the failed connect opened; a close failure is attached as
            // suppressed so the original cause is what propagates.
            try {
                newProvider.disconnect();
            } catch (SQLException closeException) {
                exception.addSuppressed(closeException);
            }

            throw exception;
        } catch (RuntimeException exception) {
            try {
                newProvider.disconnect();
            } catch (SQLException closeException) {
                exception.addSuppressed(closeException);
            }

            throw new SQLException(
                    "Could not initialize database provider " + storageType + ".",
                    exception
            );
        }

        this.plugin.getLogger().info(
                "Database initialized successfully using " + this.provider.getType() + "."
        );
    }

    public void shutdown() {
        DatabaseProvider currentProvider = this.provider;

        if (currentProvider == null) {
            return;
        }

        // Cleared before disconnect so the manager counts as shut down even if disconnect throws.
        this.provider = null;

        try {
            currentProvider.disconnect();
        } catch (SQLException exception) {
            this.plugin.getLogger().severe(
                    "An error occurred while closing the database: " + exception.getMessage()
            );

            exception.printStackTrace();
        }
    }

    public Connection getConnection() throws SQLException {
        DatabaseProvider currentProvider = this.provider;

        if (currentProvider == null) {
            throw new SQLException("The database provider has not been initialized.");
        }

        return currentProvider.getConnection();
    }

    public DatabaseProvider getProvider() {
        return this.provider;
    }

    public boolean isConnected() {
        DatabaseProvider currentProvider = this.provider;

        return currentProvider != null && currentProvider.isConnected();
    }

    public String getStorageType() {
        DatabaseProvider currentProvider = this.provider;

        if (currentProvider == null) {
            // Returned when uninitialized; DatabaseTableManager then treats the backend as not
            // SQLite.
            return "NONE";
        }

        return currentProvider.getType();
    }
}

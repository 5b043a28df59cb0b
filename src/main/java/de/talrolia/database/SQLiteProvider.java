package de.talrolia.database;

import de.talrolia.Main;
import de.talrolia.config.DatabaseConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class SQLiteProvider implements DatabaseProvider {

    private final Main plugin;
    private final DatabaseConfig databaseConfig;

    private String connectionUrl;
    private boolean initialized;

    public SQLiteProvider(Main plugin, DatabaseConfig databaseConfig) {
        this.plugin = plugin;
        this.databaseConfig = databaseConfig;
    }

    @Override
    public void connect() throws SQLException {
        // A repeated connect is a no-op once a test connection has succeeded.
        if (initialized) {
            return;
        }

        // mkdirs is attempted only when the folder is missing, and a failure surfaces as
        // SQLException rather than a later file error.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new SQLException("Could not create plugin data directory.");
        }

        String fileName = databaseConfig.getSQLiteFile();
        File databaseFile = new File(plugin.getDataFolder(), fileName);

        this.connectionUrl = "jdbc:sqlite:"
                + databaseFile.getAbsolutePath();

        // A bad path or driver failure throws here, leaving initialized false so the next
        // getConnection retries connect.
        try (Connection connection = createConnection()) {
            // Nur Verbindung testen.
        }

        initialized = true;

        plugin.getLogger().info("SQLite database initialized: " + fileName);
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (!initialized) {
            connect();
        }

        return createConnection();
    }

    private Connection createConnection() throws SQLException {
        // This rebuilds the URL from config if a connection is requested before connect has stored
        // one.
        if (connectionUrl == null || connectionUrl.isBlank()) {
            String fileName = databaseConfig.getSQLiteFile();
            File databaseFile = new File(plugin.getDataFolder(), fileName);

            this.connectionUrl = "jdbc:sqlite:"
                    + databaseFile.getAbsolutePath();
        }

        Connection connection = DriverManager.getConnection(connectionUrl);

        try {
            configureConnection(connection);

            return connection;
        } catch (SQLException exception) {
            try {
                connection.close();
            } catch (SQLException closeException) {
                exception.addSuppressed(closeException);
            }

            throw exception;
        }
    }

    private void configureConnection(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // WAL verbessert SQLite für parallele Lesezugriffe.
            statement.execute("PRAGMA journal_mode=WAL;");

            // NORMAL ist schneller als FULL.
            statement.execute("PRAGMA synchronous=NORMAL;");

            // Fremdschlüssel mit SQLite aktivieren.
            statement.execute("PRAGMA foreign_keys=ON;");

            // Wartezeit bei kurzer Sperre der SQLite-Datei.
            statement.execute("PRAGMA busy_timeout=5000;");
        }
    }

    @Override
    public void disconnect() {
        // After this, isConnected reports false and the next getConnection runs connect again.
        if (!initialized) {
            return;
        }

        initialized = false;

        plugin.getLogger().info("SQLite database provider shut down.");
    }

    @Override
    public boolean isConnected() {
        return initialized;
    }

    @Override
    public String getType() {
        return "SQLITE";
    }
}

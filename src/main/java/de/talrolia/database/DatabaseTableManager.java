/*
 * Creates the two storage tables if absent: per-player statistics keyed by UUID, and claimed
 * rewards keyed by UUID plus reward id. Table names depend on the storage type reported by
 * DatabaseManager, so the manager must be initialized before createTables, or getConnection
 * throws. SQLite uses fixed names, while other backends prepend the configured prefix. The prefix
 * is checked because it is spliced into the SQL text, not bound as a parameter. Each statement
 * opens its own connection and closes it when done.
 */
package de.talrolia.database;

import de.talrolia.Main;
import de.talrolia.config.DatabaseConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public final class DatabaseTableManager {

    private final Main plugin;
    private final DatabaseManager databaseManager;
    private final DatabaseConfig databaseConfig;

    public DatabaseTableManager(Main plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        // The config is read from the plugin once, at construction.
        this.databaseConfig = plugin.getDatabaseConfig();
    }

    public void createTables() throws SQLException {
        // Players table first; if it throws, the rewards table is not attempted.
        this.createPlayersTable();
        this.createClaimedRewardsTable();

        this.plugin.getLogger().info("Database tables initialized successfully.");
    }

    private void createPlayersTable() throws SQLException {
        String tableName = this.getPlayersTableName();

        // Thirty-six characters fit a UUID in its hyphenated text form, and BIGINT leaves room for
        // epoch-millisecond timestamps and large counters.
        String sql = """
                CREATE TABLE IF NOT EXISTS %s (
                    uuid VARCHAR(36) PRIMARY KEY,
                    player_name VARCHAR(16) NOT NULL,
                
                    playtime_seconds BIGINT NOT NULL DEFAULT 0,
                    join_count BIGINT NOT NULL DEFAULT 0,
                
                    first_join BIGINT NOT NULL DEFAULT 0,
                    last_join BIGINT NOT NULL DEFAULT 0,
                    last_quit BIGINT NOT NULL DEFAULT 0,
                
                    last_session_seconds BIGINT NOT NULL DEFAULT 0,
                
                    created_at BIGINT NOT NULL DEFAULT 0,
                    updated_at BIGINT NOT NULL DEFAULT 0
                );
                """.formatted(tableName);

        // Try-with-resources closes the statement and connection even when executeUpdate throws,
        // so a pooled connection is returned.
        try (
                Connection connection = this.databaseManager.getConnection();
                Statement statement = connection.createStatement()
        ) {
            statement.executeUpdate(sql);
        }

        this.plugin.getLogger().info("Player data table is ready: " + tableName);
    }

    private void createClaimedRewardsTable() throws SQLException {
        String tableName = this.getClaimedRewardsTableName();

        // The composite key allows at most one row per player and reward, so a second insert of
        // the same pair is rejected by the database.
        String sql = """
                CREATE TABLE IF NOT EXISTS %s (
                    uuid VARCHAR(36) NOT NULL,
                    reward_id VARCHAR(128) NOT NULL,
                    claimed_at BIGINT NOT NULL DEFAULT 0,
                
                    PRIMARY KEY (uuid, reward_id)
                );
                """.formatted(tableName);

        try (
                Connection connection = this.databaseManager.getConnection();
                Statement statement = connection.createStatement()
        ) {
            statement.executeUpdate(sql);
        }

        this.plugin.getLogger().info("Claimed rewards table is ready: " + tableName);
    }

    public String getPlayersTableName() {
        // SQLite ignores the configured prefix entirely.
        if (this.isSQLite()) {
            return "talrolia_players";
        }

        // For example, prefix "tl_" gives "tl_players", and a blank or missing prefix gives plain
        // "players".
        return this.getValidatedTablePrefix() + "players";
    }

    public String getClaimedRewardsTableName() {
        if (this.isSQLite()) {
            return "talrolia_claimed_rewards";
        }

        return this.getValidatedTablePrefix() + "claimed_rewards";
    }

    private String getValidatedTablePrefix() throws IllegalStateException {
        String prefix = this.databaseConfig.getTablePrefix();

        if (prefix == null || prefix.isBlank()) {
            return "";
        }

        String trimmedPrefix = prefix.trim();

        // For example, " tl_ " is accepted as "tl_", but "tl-" throws; this unchecked exception
        // escapes createTables alongside its declared SQLException.
        if (!trimmedPrefix.matches("[A-Za-z0-9_]+")) {
            throw new IllegalStateException(
                    "Invalid MySQL table prefix '" + prefix + "'. " +
                            "Only letters, numbers and underscores are allowed."
            );
        }

        return trimmedPrefix;
    }

    private boolean isSQLite() {
        // "NONE" before initialization, which makes the prefixed names apply.
        String storageType = this.databaseManager.getStorageType()
                .toUpperCase(Locale.ROOT);

        return storageType.equals("SQLITE");
    }
}

/*
 * Runs the plugin against the MariaDB database named test on localhost, with its own table prefix,
 * and checks the rows the jobs write and the reasons logged when the storage settings are invalid.
 * Before each server starts, useMySQL writes storage type, database name and prefix into
 * database.yml in the data folder. dropTables then removes both prefixed tables after every test,
 * so runs leave no tables behind and do not share any.
 */
package de.talrolia;

import static de.talrolia.TestServer.configure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MySQL/MariaDB storage against the MariaDB server on this machine, in tables of their own prefix.
 */
class MySQLStorageTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own prefix. nanoTime
     * in base 36 uses only letters and digits, which meets the rule for prefixes asserted further
     * down.
     */
    private final String prefix = "test" + Long.toString(System.nanoTime(), 36) + "_";

    @TempDir
    Path folder;

    private static Connection mariaDb() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "");
    }

    /**
     * Must run before TestServer.start, because the plugin reads database.yml while it is being
     * enabled.
     */
    private static void useMySQL(Path dataFolder, String type, String database, String tablePrefix) throws Exception {
        configure(dataFolder, "database.yml", "storage.type", type);
        configure(dataFolder, "database.yml", "mysql.database", database);
        configure(dataFolder, "database.yml", "mysql.table-prefix", tablePrefix);
    }

    @AfterEach
    void dropTables() throws SQLException {
        try (Connection connection = mariaDb(); Statement statement = connection.createStatement()) {
            // IF EXISTS keeps this from failing after tests where the plugin was disabled before
            // it created any table.
            statement.executeUpdate("DROP TABLE IF EXISTS " + prefix + "players, " + prefix + "claimed_rewards");
        }
    }

    @Test
    void theJobsWorkOnMariaDb() throws Exception {
        // MARIADB is requested, and the line expected next shows that it runs on the same MYSQL
        // storage.
        useMySQL(folder, "MARIADB", "test", prefix);
        // With the leaderboard cache off, playtime top reads the current rows. With cooldowns off,
        // the commands sent one after another are not refused.
        configure(folder, "leaderboard.yml", "cache.enabled", false);
        configure(folder, "config.yml", "modules.cooldowns", false);

        try (TestServer server = TestServer.start(folder)) {
            server.expect("Storage: MYSQL");
            server.quit(server.join("Alex"));
            // The quit saves the session, so the prefixed row already holds the first join.
            assertEquals(1, TestServer.queryLong(mariaDb(),
                    "SELECT join_count FROM " + prefix + "players WHERE player_name = ?", "Alex"));

            Player bob = server.join("Bob");
            server.console("talrolia set Alex 3600");
            server.expect("[CONSOLE] [talroLia] Playtime of Alex set to 1 hour.");
            server.console("talrolia set Bob 10");
            server.expect("[CONSOLE] [talroLia] Playtime of Bob set to 10 seconds.");
            assertEquals(3600, TestServer.queryLong(mariaDb(),
                    "SELECT playtime_seconds FROM " + prefix + "players WHERE player_name = ?", "Alex"));

            server.command(bob, "playtime Alex");
            server.expect("[Bob] [talroLia] Playtime of Alex: 1 hour");
            server.command(bob, "playtime top");
            String page = server.expect("[Bob] Page 1 of 1");
            // The check stops at "Bob - 1", so it does not pin down the exact short form of 10
            // seconds.
            assertTrue(page.contains("[Bob] #1 Alex - 1h\n[Bob] #2 Bob - 1"), page);
            assertTrue(page.contains("[Bob] Your position: #2"), page);

            // Alex rejoins with 3600 seconds stored, which reaches the one-hour reward. Resetting
            // that claim lets the reward run again at once. The count of 1 shows that the rerun
            // stored a single new claim.
            server.join("Alex");
            server.expect("[Alex] You have played for 1 hour");
            server.console("talrolia rewards reset Alex one-hour");
            server.expect("[CONSOLE] [talroLia] Reward one-hour of Alex reset.");
            server.expect("[Alex] You have played for 1 hour");
            assertEquals(1, TestServer.queryLong(mariaDb(), "SELECT COUNT(*) FROM " + prefix + "claimed_rewards"));
        }
    }

    @Test
    void invalidStorageSettingsDisableThePluginWithTheReason() throws Exception {
        // Each case gets its own data folder, so every server reads a database.yml of its own.
        useMySQL(folder.resolve("type"), "ORACLE", "test", prefix);
        useMySQL(folder.resolve("prefix"), "MYSQL", "test", "bad-prefix");
        useMySQL(folder.resolve("database"), "MYSQL", "", prefix);
        useMySQL(folder.resolve("sqlite"), "SQLITE", "test", "bad-prefix");

        try (TestServer server = TestServer.start(folder.resolve("type"))) {
            server.expect("Reason: Unsupported storage type 'ORACLE'. Supported types: SQLITE, MYSQL, MARIADB.");
            server.expect("talroLia disabled successfully.");
            assertFalse(server.main.isEnabled());
        }

        try (TestServer server = TestServer.start(folder.resolve("prefix"))) {
            // The pool comes up first and the prefix is rejected later during enable, so the error
            // follows the pool message.
            server.expect("MySQL connection pool initialized");
            server.expect("Error occurred while enabling talroLia");
            server.expect("Invalid MySQL table prefix 'bad-prefix'. Only letters, numbers and underscores are allowed.");
            server.expect("talroLia disabled successfully.");
            assertFalse(server.main.isEnabled());
        }

        try (TestServer server = TestServer.start(folder.resolve("database"))) {
            server.expect("Reason: MySQL database name must not be empty.");
            assertFalse(server.main.isEnabled());
        }

        // SQLite keeps its fixed table names, so the prefix is not read.
        try (TestServer server = TestServer.start(folder.resolve("sqlite"))) {
            // The SQLite case uses the fixed talrolia_ names even though the prefix set here is
            // invalid.
            server.expect("Player data table is ready: talrolia_players");
            server.expect("talroLia enabled successfully!");
        }
    }
}

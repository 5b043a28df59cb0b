/*
 * Connects to a MySQL-compatible server through a HikariCP pool using the MariaDB JDBC driver.
 * connect reads and checks the settings, builds the JDBC URL and pool config, opens the pool and
 * borrows one connection to prove it works. Only then is the pool stored, so a failed attempt
 * leaves the provider disconnected and the half-built pool closed. getConnection borrows from the
 * stored pool, and disconnect clears the field before closing it.
 */
package de.talrolia.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.talrolia.Main;
import de.talrolia.config.DatabaseConfig;

import java.sql.Connection;
import java.sql.SQLException;

public final class MySQLProvider implements DatabaseProvider {

    private final Main plugin;
    private final DatabaseConfig databaseConfig;

    /**
     * Null until connect succeeds and again after disconnect; a non-null but closed pool still
     * counts as not connected.
     */
    private HikariDataSource dataSource;

    public MySQLProvider(Main plugin, DatabaseConfig databaseConfig) {
        this.plugin = plugin;
        this.databaseConfig = databaseConfig;
    }

    @Override
    public void connect() throws SQLException {
        // A second connect while the pool is open keeps the existing pool.
        if (this.dataSource != null && !this.dataSource.isClosed()) {
            return;
        }

        String host = this.databaseConfig.getMySQLHost();
        int port = this.databaseConfig.getMySQLPort();
        String database = this.databaseConfig.getMySQLDatabase();
        String username = this.databaseConfig.getMySQLUsername();
        String password = this.databaseConfig.getMySQLPassword();

        // Bad settings fail here before any pool or network work; the password is not checked, and
        // null becomes an empty string later.
        this.validateConfiguration(host, port, database, username);

        String jdbcUrl = this.createJdbcUrl(host, port, database);

        HikariConfig hikariConfig = this.createHikariConfig(
                jdbcUrl,
                username,
                password
        );

        HikariDataSource newDataSource = null;

        try {
            newDataSource = new HikariDataSource(hikariConfig);

            // Borrowing one connection now makes connect fail immediately on a wrong host or
            // credentials, instead of on the first query.
            this.validateConnection(newDataSource);

            this.dataSource = newDataSource;
            // Ownership has passed to the field, so the local no longer refers to a pool a cleanup
            // path might close.
            newDataSource = null;
        } catch (SQLException exception) {
            this.closeFailedDataSource(newDataSource);
            throw exception;
        } catch (RuntimeException exception) {
            this.closeFailedDataSource(newDataSource);

            throw new SQLException(
                    "Could not initialize the MySQL connection pool.",
                    exception
            );
        }

        this.plugin.getLogger().info(
                "MySQL connection pool initialized: "
                        + host + ":" + port + "/" + database
        );
    }

    private void validateConfiguration(
            String host,
            int port,
            String database,
            String username
    ) throws SQLException {

        if (host == null || host.isBlank()) {
            throw new SQLException("MySQL host must not be empty.");
        }

        if (port <= 0 || port > 65535) {
            throw new SQLException("Invalid MySQL port: " + port);
        }

        if (database == null || database.isBlank()) {
            throw new SQLException("MySQL database name must not be empty.");
        }

        if (username == null || username.isBlank()) {
            throw new SQLException("MySQL username must not be empty.");
        }
    }

    private HikariConfig createHikariConfig(
            String jdbcUrl,
            String username,
            String password
    ) {

        HikariConfig hikariConfig = new HikariConfig();

        hikariConfig.setPoolName("talroLia-MySQL");
        hikariConfig.setDriverClassName("org.mariadb.jdbc.Driver");
        hikariConfig.setJdbcUrl(jdbcUrl);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password == null ? "" : password);

        // Clamps the pool sizes: a configured maximum of 0 with minimum idle 5 becomes 1 and 1,
        // and a minimum idle of -3 becomes 0.
        int maximumPoolSize = Math.max(
                1,
                this.databaseConfig.getMaximumPoolSize()
        );

        int minimumIdle = Math.max(
                0,
                Math.min(
                        this.databaseConfig.getMinimumIdle(),
                        maximumPoolSize
                )
        );

        hikariConfig.setMaximumPoolSize(maximumPoolSize);
        hikariConfig.setMinimumIdle(minimumIdle);

        // Timeouts are in milliseconds and floored at 250, e.g. 100 becomes 250.
        hikariConfig.setConnectionTimeout(
                Math.max(250L, this.databaseConfig.getConnectionTimeout())
        );

        long maxLifetime = this.databaseConfig.getMaxLifetime();

        // A positive lifetime is raised to at least 30000 ms, e.g. 10000 becomes 30000; zero or
        // negative becomes 0, which HikariCP treats as no limit.
        if (maxLifetime > 0L) {
            hikariConfig.setMaxLifetime(
                    Math.max(30_000L, maxLifetime)
            );
        } else {
            hikariConfig.setMaxLifetime(0L);
        }

        long keepaliveTime = this.databaseConfig.getKeepaliveTime();

        // Same floor as lifetime; 0 turns keepalive off in HikariCP.
        if (keepaliveTime > 0L) {
            hikariConfig.setKeepaliveTime(
                    Math.max(30_000L, keepaliveTime)
            );
        } else {
            hikariConfig.setKeepaliveTime(0L);
        }

        hikariConfig.setAutoCommit(true);
        hikariConfig.setConnectionTestQuery("SELECT 1");

        return hikariConfig;
    }

    private void validateConnection(HikariDataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // The validity check waits at most five seconds; a false result aborts connect through
            // the SQLException path.
            if (!connection.isValid(5)) {
                throw new SQLException("MySQL connection validation failed.");
            }
        }
    }

    private void closeFailedDataSource(HikariDataSource failedDataSource) {
        // Null when the HikariDataSource constructor itself threw, so there is nothing to close.
        if (failedDataSource == null) {
            return;
        }

        try {
            if (!failedDataSource.isClosed()) {
                failedDataSource.close();
            }
        } catch (RuntimeException exception) {
            // A close failure is only logged so the original exception still reaches the caller.
            this.plugin.getLogger().warning(
                    "Could not cleanly close a failed MySQL connection pool: "
                            + exception.getMessage()
            );
        }
    }

    private String createJdbcUrl(
            String host,
            int port,
            String database
    ) {

        boolean useSsl = this.databaseConfig.getConfig().getBoolean("mysql.properties.use-ssl", false);

        boolean allowPublicKeyRetrieval =
                this.databaseConfig.getConfig().getBoolean("mysql.properties.allow-public-key-retrieval", true);

        boolean autoReconnect =
                this.databaseConfig.getConfig().getBoolean("mysql.properties.auto-reconnect", true);

        return "jdbc:mariadb://"
                + host + ":" + port + "/" + database
                + "?useSsl=" + useSsl
                + "&allowPublicKeyRetrieval=" + allowPublicKeyRetrieval
                + "&autoReconnect=" + autoReconnect;
    }

    @Override
    public Connection getConnection() throws SQLException {
        HikariDataSource currentDataSource = this.dataSource;

        // A pool closed elsewhere is reported the same way as one never opened.
        if (currentDataSource == null || currentDataSource.isClosed()) {
            throw new SQLException("The MySQL connection pool is not initialized.");
        }

        return currentDataSource.getConnection();
    }

    @Override
    public void disconnect() {
        HikariDataSource currentDataSource = this.dataSource;

        if (currentDataSource == null) {
            return;
        }

        // Cleared before closing, so getConnection and isConnected report disconnected from here
        // on, and a repeated disconnect returns early.
        this.dataSource = null;

        if (!currentDataSource.isClosed()) {
            currentDataSource.close();
        }

        this.plugin.getLogger().info("MySQL connection pool shut down.");
    }

    @Override
    public boolean isConnected() {
        HikariDataSource currentDataSource = this.dataSource;

        return currentDataSource != null && !currentDataSource.isClosed();
    }

    @Override
    public String getType() {
        // The same value for both the MYSQL and MARIADB settings.
        return "MYSQL";
    }
}

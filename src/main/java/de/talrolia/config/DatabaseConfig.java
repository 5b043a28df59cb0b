/*
 * Reads database.yml from the plugin data folder and hands out typed storage settings, each with
 * its own default. load creates the folder if needed, copies the bundled database.yml only when
 * none exists, and parses it. getConfig calls load on demand while nothing has been parsed, so
 * every getter works even when load was never called. reload rereads the same file once load has
 * set it, and otherwise falls back to a full load.
 */
package de.talrolia.config;

import de.talrolia.Main;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Wraps database.yml, loaded on first use. Every getter returns its built-in default when the key
 * is missing.
 */
public final class DatabaseConfig {

    private final Main plugin;

    /**
     * Set only after the data folder is known to exist. reload uses null here to tell that no load
     * has got this far.
     */
    private File file;
    /**
     * Stays null until a file has been parsed. getConfig checks it and triggers load, so callers
     * need no fixed call order.
     */
    private FileConfiguration config;

    public DatabaseConfig(Main plugin) {
        this.plugin = plugin;
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            boolean created = plugin.getDataFolder().mkdirs();

            // mkdirs also returns false when the folder appeared in the meantime, so the second
            // exists check keeps that case from counting as a failure. On a real failure file and
            // config both stay unset.
            if (!created && !plugin.getDataFolder().exists()) {
                plugin.getLogger().severe("Could not create the plugin data folder.");
                return;
            }
        }

        this.file = new File(plugin.getDataFolder(), "database.yml");

        if (!file.exists()) {
            // The existence check means a database.yml the user already edited is never replaced.
            // Passing false asks saveResource not to overwrite.
            plugin.saveResource("database.yml", false);
        }

        // Keys missing from the parsed file make each getter return its built-in default.
        this.config = YamlConfiguration.loadConfiguration(file);

        plugin.getLogger().info("Loaded database.yml.");
    }

    /**
     * Before the first successful load this does a full load. Afterwards it only rereads the file.
     * The storage in use changes only with the next start.
     */
    public void reload() {
        if (file == null) {
            load();
            return;
        }

        // Rereads from the path stored by load without copying the bundled file again.
        this.config = YamlConfiguration.loadConfiguration(file);

        plugin.getLogger().info("Reloaded database.yml.");
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            load();
        }

        return config;
    }

    /**
     * Missing or blank falls back to SQLITE. Any other value is returned as written; the database
     * manager decides whether it is supported.
     */
    public String getStorageType() {
        String type = getConfig().getString("storage.type", "SQLITE");

        // The default covers only a missing key. An entry that is present but empty or whitespace,
        // such as "  ", comes back blank, and this check turns it into SQLITE as well.
        if (type == null || type.isBlank()) {
            return "SQLITE";
        }

        return type;
    }

    public boolean shouldCreateTables() {
        return getConfig().getBoolean("storage.create-tables", true);
    }

    public String getSQLiteFile() {
        return getConfig().getString("sqlite.file", "database.db");
    }

    public String getMySQLHost() {
        return getConfig().getString("mysql.host", "localhost");
    }

    public int getMySQLPort() {
        return getConfig().getInt("mysql.port", 3306);
    }

    public String getMySQLDatabase() {
        return getConfig().getString("mysql.database", "talrolia");
    }

    public String getMySQLUsername() {
        return getConfig().getString("mysql.username", "root");
    }

    public String getMySQLPassword() {
        return getConfig().getString("mysql.password", "");
    }

    public String getTablePrefix() {
        return getConfig().getString("mysql.table-prefix", "talrolia_");
    }

    public int getMaximumPoolSize() {
        return getConfig().getInt("mysql.pool.maximum-pool-size", 10);
    }

    public int getMinimumIdle() {
        return getConfig().getInt("mysql.pool.minimum-idle", 2);
    }

    public long getConnectionTimeout() {
        return getConfig().getLong("mysql.pool.connection-timeout", 30000L);
    }

    public long getMaxLifetime() {
        return getConfig().getLong("mysql.pool.max-lifetime", 1800000L);
    }

    public long getKeepaliveTime() {
        return getConfig().getLong("mysql.pool.keepalive-time", 0L);
    }

    public boolean isDatabaseDebugEnabled() {
        // Reads the debug key of database.yml, which is separate from the debug key in config.yml.
        return getConfig().getBoolean("debug", false);
    }
}

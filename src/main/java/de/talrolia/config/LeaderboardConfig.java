/*
 * Reads leaderboard paging, inclusion filters, cache settings and the playtime display format from
 * leaderboard.yml in the plugin data folder. load and reload follow the same copy-if-absent, then
 * parse sequence as the other config classes, and getConfig loads lazily on first access. Each
 * getter supplies a default for a missing key and clamps numbers to a usable range.
 */
package de.talrolia.config;

import de.talrolia.Main;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LeaderboardConfig {

    private final Main plugin;

    private File file;
    private FileConfiguration config;

    public LeaderboardConfig(Main plugin) {
        this.plugin = plugin;
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            boolean created = plugin.getDataFolder().mkdirs();

            // mkdirs also returns false if the folder appeared meanwhile, so existence is
            // rechecked; on a real failure file and config stay null.
            if (!created && !plugin.getDataFolder().exists()) {
                plugin.getLogger().severe("Could not create the plugin data folder.");
                return;
            }
        }

        this.file = new File(plugin.getDataFolder(), "leaderboard.yml");

        if (!file.exists()) {
            plugin.saveResource("leaderboard.yml", false);
        }

        this.config = YamlConfiguration.loadConfiguration(file);

        plugin.getLogger().info("Loaded leaderboard.yml.");
    }

    /**
     * Re-reads the file chosen by load without copying the bundled resource again.
     */
    public void reload() {
        if (file == null) {
            load();
            return;
        }

        this.config = YamlConfiguration.loadConfiguration(file);

        plugin.getLogger().info("Reloaded leaderboard.yml.");
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            load();
        }

        return config;
    }

    /**
     * Page size is at least 1, so a configured 0 gives 1 entry per page.
     */
    public int getEntriesPerPage() {
        int value = getConfig().getInt("leaderboard.entries-per-page", 10);

        return Math.max(1, value);
    }

    /**
     * Unlike the page values, 0 is allowed here; negative values become 0.
     */
    public int getMaximumEntries() {
        int value = getConfig().getInt("leaderboard.maximum-entries", 100);

        return Math.max(0, value);
    }

    public boolean isOfflinePlayersIncluded() {
        return getConfig().getBoolean("leaderboard.include-offline-players", true);
    }

    public boolean isZeroPlaytimeIncluded() {
        return getConfig().getBoolean("leaderboard.include-zero-playtime", false);
    }

    public boolean isOwnPositionShown() {
        return getConfig().getBoolean("leaderboard.show-own-position", true);
    }

    /**
     * Pages start at 1, so 0 or a negative value gives page 1.
     */
    public int getDefaultPage() {
        int value = getConfig().getInt("leaderboard.default-page", 1);

        return Math.max(1, value);
    }

    public boolean isCacheEnabled() {
        return getConfig().getBoolean("cache.enabled", true);
    }

    /**
     * A negative duration is raised to 0; a missing key gives 60.
     */
    public long getCacheDuration() {
        long value = getConfig().getLong("cache.duration", 60);

        return Math.max(0L, value);
    }

    /**
     * A blank value such as "  " falls back to compact; any other value is returned unvalidated
     * and in its original case.
     */
    public String getPlaytimeFormat() {
        String format = getConfig().getString("display.playtime-format", "compact");

        if (format == null || format.isBlank()) {
            return "compact";
        }

        return format;
    }
}

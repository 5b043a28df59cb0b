/*
 * Exposes reward definitions stored under the rewards section of rewards.yml, where each child key
 * is a reward id with an enabled flag, a required playtime, and lists of commands and messages.
 * load copies the bundled file when absent and parses it, and reload re-parses the same file.
 * Every lookup goes through getConfig, which loads on first use, and builds its path with
 * getRewardPath.
 */
package de.talrolia.config;

import de.talrolia.Main;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class RewardConfig {

    private final Main plugin;

    private File file;
    private FileConfiguration config;

    public RewardConfig(Main plugin) {
        this.plugin = plugin;
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        this.file = new File(plugin.getDataFolder(), "rewards.yml");

        if (!file.exists()) {
            plugin.saveResource("rewards.yml", false);
        }

        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public void reload() {
        if (file == null) {
            load();
            return;
        }

        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            load();
        }

        return config;
    }

    /**
     * Only direct children of rewards are returned, not nested keys; without a rewards section the
     * result is an empty, unmodifiable set.
     */
    public Set<String> getRewardIds() {
        ConfigurationSection section = getConfig().getConfigurationSection("rewards");

        if (section == null) {
            return Collections.emptySet();
        }

        return section.getKeys(false);
    }

    /**
     * A reward with no enabled key counts as enabled.
     */
    public boolean isRewardEnabled(String rewardId) {
        return getConfig().getBoolean(getRewardPath(rewardId, "enabled"), true);
    }

    /**
     * A missing or negative playtime becomes 0.
     */
    public long getRequiredPlaytime(String rewardId) {
        return Math.max(
                0L,
                getConfig().getLong(getRewardPath(rewardId, "playtime"), 0L)
        );
    }

    /**
     * getStringList yields an empty list for a missing key, and List.copyOf makes the returned
     * list unmodifiable.
     */
    public List<String> getCommands(String rewardId) {
        return List.copyOf(
                getConfig().getStringList(getRewardPath(rewardId, "commands"))
        );
    }

    public List<String> getMessages(String rewardId) {
        return List.copyOf(
                getConfig().getStringList(getRewardPath(rewardId, "messages"))
        );
    }

    /**
     * True when either list has at least one entry; each call rebuilds both lists from the
     * configuration.
     */
    public boolean hasActions(String rewardId) {
        return !getCommands(rewardId).isEmpty()
                || !getMessages(rewardId).isEmpty();
    }

    /**
     * The id is inserted unchanged between dots, so an id such as "a.b" addresses rewards.a.b plus
     * the key, a deeper path than any id getRewardIds reports.
     */
    private String getRewardPath(String rewardId, String key) {
        return "rewards." + rewardId + "." + key;
    }
}

package de.talrolia.config;

import de.talrolia.Main;

/**
 * Wraps config.yml through the plugin's own configuration. The bundled default is copied only
 * when the file is absent.
 */
public final class ConfigManager {

    private final Main plugin;

    public ConfigManager(Main plugin) {
        this.plugin = plugin;
    }

    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        plugin.getLogger().info("Loaded config.yml.");
    }

    public void reload() {
        plugin.reloadConfig();

        plugin.getLogger().info("Reloaded config.yml.");
    }

    /**
     * Returned as written. LanguageManager normalizes it and falls back to English.
     */
    public String getLanguage() {
        return plugin.getConfig().getString("language", "en");
    }

    /**
     * A module is enabled unless modules.<name> is set to false.
     */
    public boolean isModuleEnabled(String module) {
        return plugin.getConfig().getBoolean("modules." + module, true);
    }

    public boolean isDebugEnabled() {
        return plugin.getConfig().getBoolean("debug", false);
    }
}

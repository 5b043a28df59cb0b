/*
 * Stand-in for the Paper/Bukkit API class org.bukkit.plugin.java.JavaPlugin, not the real one: a
 * plugin described by its plugin.yml, with a data folder, config.yml and bundled resources.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, where the plugin class loader sets up a plugin, this stub needs init called
 * before any method that reads the description, server or data folder.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private Map<String, Object> description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /**
     * Called by the stand-in Server once, right after the main class is created.
     */
    public final void init(Server server, Map<String, Object> description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = server.createLogger("[" + getName() + "] ");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * True from just before onEnable until the plugin is disabled, before its onDisable runs.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;

        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return String.valueOf(description.get("name"));
    }

    public final PluginMeta getPluginMeta() {
        String version = String.valueOf(description.get("version"));

        return () -> version;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /**
     * Null unless plugin.yml declares the command for this plugin.
     */
    public final PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);

        return command != null && command.getPlugin() == this ? command : null;
    }

    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);

        try (InputStream resource = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (resource == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }

            // An existing file is kept without a message here, where Bukkit logs a warning that it
            // already exists.
            if (target.exists() && !replace) {
                return;
            }

            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(resource, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            // This stub throws an UncheckedIOException where Bukkit logs the IOException at SEVERE
            // and returns.
            throw new UncheckedIOException("Could not save " + resourcePath, exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }

        return config;
    }

    public void reloadConfig() {
        // Bukkit also sets the bundled config.yml as defaults of the loaded configuration, but
        // this stub does not.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }
}

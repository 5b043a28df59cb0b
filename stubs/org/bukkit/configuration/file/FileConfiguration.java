/*
 * Stand-in for the Paper/Bukkit API class org.bukkit.configuration.file.FileConfiguration, not the
 * real one.
 */
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration(Map<String, Object> values) {
        super(values);
    }
}

/*
 * Stand-in for the Paper/Bukkit API class org.bukkit.configuration.file.YamlConfiguration, not the
 * real one: a YAML file read with SnakeYAML. A missing or broken file gives an empty
 * configuration.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public final class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        Object loaded = null;

        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            loaded = new Yaml().load(reader);
        } catch (IOException | YAMLException exception) {
            System.err.println("Cannot load " + file + ": " + exception);
        }

        return new YamlConfiguration(stringKeys(loaded));
    }

    /**
     * YAML keys such as 3600 load as numbers; paths are strings, so every key becomes one.
     */
    private static Map<String, Object> stringKeys(Object loaded) {
        Map<String, Object> values = new LinkedHashMap<>();

        if (loaded instanceof Map<?, ?> map) {
            map.forEach((key, value) -> values.put(
                    String.valueOf(key),
                    value instanceof Map ? stringKeys(value) : value
            ));
        }

        return values;
    }
}

/*
 * Stand-in for the Paper/Bukkit API type org.bukkit.configuration.ConfigurationSection, not the
 * real one: reads dotted paths from nested maps. A missing key, or a value of another type, gives
 * the caller's default.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bukkit's ConfigurationSection is an interface; here it is a concrete class that reads straight
 * from the wrapped map.
 */
public class ConfigurationSection {

    private final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object current = values;

        for (String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }

            current = map.get(key);
        }

        return current;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);

        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();

        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element != null && !(element instanceof Map) && !(element instanceof List)) {
                    result.add(element.toString());
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : null;
    }

    /**
     * Only the direct child keys; the plugin asks for no deeper listing.
     */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored here, whereas in Bukkit a true value also lists every nested
        // key as a dotted path.
        return new LinkedHashSet<>(values.keySet());
    }
}

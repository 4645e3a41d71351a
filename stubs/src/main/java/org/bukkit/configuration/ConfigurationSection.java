// Stand-in for the Spigot API: YAML data read through dotted paths, such as "prone.enabled".
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<?, ?> map;

    public ConfigurationSection(Map<?, ?> map) {
        this.map = map;
    }

    /**
     * Splits on "." only and has no default values behind it; Bukkit's get also returns the
     * section itself for an empty path.
     */
    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(key);
        }
        return value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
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

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new ConfigurationSection(section) : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key.toString());
            if (deep && value instanceof Map<?, ?> section) {
                new ConfigurationSection(section).getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }
}

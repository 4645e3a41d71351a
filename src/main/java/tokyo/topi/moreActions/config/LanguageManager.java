package tokyo.topi.moreActions.config;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import tokyo.topi.moreActions.MoreActions;

/**
 * Reads the messages from lang/<language>.yml in the data folder; keys that file lacks fall back to
 * the bundled English text.
 */
public class LanguageManager {

    private static final String DEFAULT_FILE = "lang/en.yml";

    private final MoreActions plugin;
    private FileConfiguration messages;
    private FileConfiguration defaults;

    public LanguageManager(MoreActions plugin) {
        this.plugin = plugin;
        loadLanguage();
    }

    public void loadLanguage() {
        // The bundled English file is written out only when it is missing, so edits to it stay.
        if (!new File(plugin.getDataFolder(), DEFAULT_FILE).exists()) {
            plugin.saveResource(DEFAULT_FILE, false);
        }
        String language = plugin.getConfigManager().getLanguage();
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "lang/" + language + ".yml"));
        defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource(DEFAULT_FILE), StandardCharsets.UTF_8));
    }

    /**
     * A key missing from both files gives the key itself.
     */
    public String getMessage(String key) {
        return messages.getString(key, defaults.getString(key, key));
    }
}

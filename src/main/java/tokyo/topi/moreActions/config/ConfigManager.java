/*
 * Loads the plugin's configuration into typed fields when constructed and again on each later
 * loadConfig call, then serves them through getters. loadConfig writes the bundled default file if
 * none exists, rereads it from disk, and overwrites every field, passing a fallback to each read
 * for keys missing from the file. Message toggles are rebuilt from the keys under the "messages"
 * section. A key that is not listed there counts as enabled.
 */
package tokyo.topi.moreActions.config;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

import tokyo.topi.moreActions.MoreActions;

public class ConfigManager {

    private final MoreActions plugin;

    private String language;
    /**
     * Maps each message key to its on/off flag. It is emptied and refilled on every load.
     */
    private final Map<String, Boolean> messagesEnabled = new HashMap<>();

    // Prone
    private boolean proneEnabled;
    private long doubleShiftInterval;
    private float proneSpeedMultiplier;

    // Wall climb
    private boolean wallClimbEnabled;
    private double climbSpeed;
    private double descendSpeed;
    private int maxClimbDuration;
    private double maxClimbHeight;
    private int wallClimbCooldown;
    private double facingAngleThreshold;

    // Slide
    private boolean slidingEnabled;
    private double slideSpeed;
    private double slideDuration;
    private int slideCooldown;

    public ConfigManager(MoreActions plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        // saveDefaultConfig leaves an existing file alone. reloadConfig is needed so that
        // getConfig reflects edits made on disk since the last load rather than the previously
        // cached values.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        FileConfiguration config = plugin.getConfig();

        language = config.getString("language", "en");

        // Clearing first means a key removed from the file since the last load goes back to
        // enabled instead of keeping its old flag.
        messagesEnabled.clear();
        // If the section is absent, the map stays empty and isMessageEnabled reports every key as
        // enabled.
        if (config.getConfigurationSection("messages") != null) {
            // getKeys(false) returns only the direct children of "messages", so each entry is read
            // as one boolean.
            for (String key : config.getConfigurationSection("messages").getKeys(false)) {
                messagesEnabled.put(key, config.getBoolean("messages." + key, true));
            }
        }

        proneEnabled = config.getBoolean("prone.enabled", true);
        doubleShiftInterval = config.getLong("prone.double-shift-interval", 400);
        // The value is read as a double and narrowed to float. For example, 0.6 is stored as the
        // nearest float value.
        proneSpeedMultiplier = (float) config.getDouble("prone.speed-multiplier", 0.6);

        wallClimbEnabled = config.getBoolean("wall-climb.enabled", true);
        climbSpeed = config.getDouble("wall-climb.climb-speed", 0.15);
        descendSpeed = config.getDouble("wall-climb.descend-speed", 0.10);
        maxClimbDuration = config.getInt("wall-climb.max-climb-duration", 5);
        maxClimbHeight = config.getDouble("wall-climb.max-climb-height", 0);
        wallClimbCooldown = config.getInt("wall-climb.cooldown", 3);
        facingAngleThreshold = config.getDouble("wall-climb.facing-angle-threshold", 75.0);

        slidingEnabled = config.getBoolean("sliding.enabled", true);
        slideSpeed = config.getDouble("sliding.speed", 1.2);
        slideDuration = config.getDouble("sliding.duration", 0.6);
        slideCooldown = config.getInt("sliding.cooldown", 2);
    }

    public String getLanguage() { return language; }
    /**
     * Unknown keys default to true, matching the fallback used when loading.
     */
    public boolean isMessageEnabled(String key) { return messagesEnabled.getOrDefault(key, true); }

    public boolean isProneEnabled() { return proneEnabled; }
    public long getDoubleShiftInterval() { return doubleShiftInterval; }
    public float getProneSpeedMultiplier() { return proneSpeedMultiplier; }

    public boolean isWallClimbEnabled() { return wallClimbEnabled; }
    public double getClimbSpeed() { return climbSpeed; }
    public double getDescendSpeed() { return descendSpeed; }
    public int getMaxClimbDuration() { return maxClimbDuration; }
    public double getMaxClimbHeight() { return maxClimbHeight; }
    public int getWallClimbCooldown() { return wallClimbCooldown; }
    public double getFacingAngleThreshold() { return facingAngleThreshold; }

    public boolean isSlidingEnabled() { return slidingEnabled; }
    public double getSlideSpeed() { return slideSpeed; }
    public double getSlideDuration() { return slideDuration; }
    public int getSlideCooldown() { return slideCooldown; }
}

/*
 * Supplies the text pieces and numeric limits used to format playtime durations and dates, read
 * from formats.yml in the plugin data folder. load makes sure the data folder exists, copies the
 * bundled formats.yml there when no copy is present, and parses it, while reload re-parses the
 * file load already chose. Every getter goes through getConfig, which runs load on first use, and
 * each getter returns a built-in default when its key is absent.
 */
package de.talrolia.config;

import de.talrolia.Main;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class FormatManager {

    private final Main plugin;

    /**
     * Both fields stay null until load gets past the folder check; reload and getConfig use a null
     * value to tell that load has not run yet.
     */
    private File file;
    private FileConfiguration config;

    public FormatManager(Main plugin) {
        this.plugin = plugin;
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            boolean created = plugin.getDataFolder().mkdirs();

            // mkdirs also returns false when the folder appeared in the meantime, so existence is
            // checked again before this counts as a failure; on a real failure the method returns
            // with file and config still unset.
            if (!created && !plugin.getDataFolder().exists()) {
                plugin.getLogger().severe("Could not create the plugin data folder.");
                return;
            }
        }

        this.file = new File(plugin.getDataFolder(), "formats.yml");

        // Copies the bundled file only when no copy exists, so an edited formats.yml is not
        // replaced.
        if (!file.exists()) {
            plugin.saveResource("formats.yml", false);
        }

        this.config = YamlConfiguration.loadConfiguration(file);

        plugin.getLogger().info("Loaded formats.yml.");
    }

    /**
     * Re-parses the file picked by load without copying the bundled resource again; if that file
     * was deleted, the result is an empty configuration and every getter falls back to its
     * default.
     */
    public void reload() {
        if (file == null) {
            load();
            return;
        }

        this.config = YamlConfiguration.loadConfiguration(file);

        plugin.getLogger().info("Reloaded formats.yml.");
    }

    /**
     * Lazy entry point for all getters below, so they work even if load was never called
     * explicitly.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            load();
        }

        return config;
    }

    /**
     * The long style keeps a singular and a plural word per unit so a count can choose between
     * them; its zero value is a complete text rather than a unit word.
     */
    public String getLongSeparator() {
        return getConfig().getString("playtime.long.separator", ", ");
    }

    public String getLongWeekSingular() {
        return getConfig().getString("playtime.long.weeks.singular", "week");
    }

    public String getLongWeekPlural() {
        return getConfig().getString("playtime.long.weeks.plural", "weeks");
    }

    public String getLongDaySingular() {
        return getConfig().getString("playtime.long.days.singular", "day");
    }

    public String getLongDayPlural() {
        return getConfig().getString("playtime.long.days.plural", "days");
    }

    public String getLongHourSingular() {
        return getConfig().getString("playtime.long.hours.singular", "hour");
    }

    public String getLongHourPlural() {
        return getConfig().getString("playtime.long.hours.plural", "hours");
    }

    public String getLongMinuteSingular() {
        return getConfig().getString("playtime.long.minutes.singular", "minute");
    }

    public String getLongMinutePlural() {
        return getConfig().getString("playtime.long.minutes.plural", "minutes");
    }

    public String getLongSecondSingular() {
        return getConfig().getString("playtime.long.seconds.singular", "second");
    }

    public String getLongSecondPlural() {
        return getConfig().getString("playtime.long.seconds.plural", "seconds");
    }

    public String getLongZero() {
        return getConfig().getString("playtime.long.zero", "0 seconds");
    }

    public String getShortSeparator() {
        return getConfig().getString("playtime.short.separator", " ");
    }

    public String getShortWeeks() {
        return getConfig().getString("playtime.short.weeks", "w");
    }

    public String getShortDays() {
        return getConfig().getString("playtime.short.days", "d");
    }

    public String getShortHours() {
        return getConfig().getString("playtime.short.hours", "h");
    }

    public String getShortMinutes() {
        return getConfig().getString("playtime.short.minutes", "m");
    }

    public String getShortSeconds() {
        return getConfig().getString("playtime.short.seconds", "s");
    }

    public String getShortZero() {
        return getConfig().getString("playtime.short.zero", "0s");
    }

    public String getCompactSeparator() {
        return getConfig().getString("playtime.compact.separator", " ");
    }

    /**
     * Clamped to at least 1: a configured 0 or -3 gives 1, while a missing or non-numeric key
     * gives the default 2.
     */
    public int getCompactMaxParts() {
        int maxParts = getConfig().getInt("playtime.compact.max-parts", 2);

        return Math.max(1, maxParts);
    }

    public String getCompactWeeks() {
        return getConfig().getString("playtime.compact.weeks", "w");
    }

    public String getCompactDays() {
        return getConfig().getString("playtime.compact.days", "d");
    }

    public String getCompactHours() {
        return getConfig().getString("playtime.compact.hours", "h");
    }

    public String getCompactMinutes() {
        return getConfig().getString("playtime.compact.minutes", "m");
    }

    public String getCompactSeconds() {
        return getConfig().getString("playtime.compact.seconds", "s");
    }

    public String getCompactZero() {
        return getConfig().getString("playtime.compact.zero", "0s");
    }

    public String getDigitalSeparator() {
        return getConfig().getString("playtime.digital.separator", ":");
    }

    /**
     * Same clamp as the compact part count: 0 or a negative value becomes 1, and a missing key
     * gives 2.
     */
    public int getMinimumHourDigits() {
        int digits = getConfig().getInt("playtime.digital.minimum-hour-digits", 2);

        return Math.max(1, digits);
    }

    /**
     * The default is an empty suffix, so raw output has nothing appended unless one is configured.
     */
    public String getRawSuffix() {
        return getConfig().getString("playtime.raw.suffix", "");
    }

    /**
     * Returned as configured without any check that it is a valid date pattern; the default orders
     * day, month, year, then hours, minutes, seconds.
     */
    public String getDateFormat() {
        return getConfig().getString("date.format", "dd.MM.yyyy HH:mm:ss");
    }

    public String getUnknownDate() {
        return getConfig().getString("date.unknown", "Never");
    }
}

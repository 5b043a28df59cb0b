/*
 * Loads the message file for the configured language and turns its MiniMessage strings into
 * Adventure components for command senders. load first copies the bundled en and de files into the
 * lang folder when absent, normalizes the identifier taken from the config manager, and falls back
 * to en when no file exists for it. get, getPrefixed, send and sendPrefixed all read their strings
 * through getRaw, which loads on first use and substitutes a visible red notice for missing keys.
 * text, number and component build placeholders that are handed as resolvers to the
 * deserialization step.
 */
package de.talrolia.config;

import de.talrolia.Main;

import java.io.File;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageManager {

    private static final String DEFAULT_LANGUAGE = "en";

    private final Main plugin;
    private final MiniMessage miniMessage;

    private File languageFile;
    private FileConfiguration languageConfig;
    private String loadedLanguage;

    public LanguageManager(Main plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
    }

    public void load() {
        saveBundledLanguages();

        String requestedLanguage = normalizeLanguage(plugin.getConfigManager().getLanguage());
        File requestedFile = getLanguageFile(requestedLanguage);

        // For example, language "fr" with no lang/fr.yml switches to en; if en.yml is missing as
        // well, loadConfiguration yields an empty configuration and every lookup takes getRaw's
        // missing-message path.
        if (!requestedFile.exists()) {
            plugin.getLogger().warning("Language '" + requestedLanguage + "' could not be found.");
            plugin.getLogger().warning("Falling back to English.");

            requestedLanguage = DEFAULT_LANGUAGE;
            requestedFile = getLanguageFile(DEFAULT_LANGUAGE);
        }

        this.languageFile = requestedFile;
        this.languageConfig = YamlConfiguration.loadConfiguration(languageFile);
        this.loadedLanguage = requestedLanguage;

        plugin.getLogger().info("Loaded language: " + loadedLanguage);
    }

    public void reload() {
        load();
    }

    public Component get(String path, TagResolver... resolvers) {
        String message = getRaw(path);

        return deserialize(message, resolvers);
    }

    /**
     * Prefix and message are joined before parsing, so a tag left open in the prefix also styles
     * the message, and the resolvers apply to both parts.
     */
    public Component getPrefixed(String path, TagResolver... resolvers) {
        String prefix = getRaw("prefix");
        String message = getRaw(path);

        return deserialize(prefix + message, resolvers);
    }

    public void send(CommandSender sender, String path, TagResolver... resolvers) {
        sender.sendMessage(get(path, resolvers));
    }

    public void sendPrefixed(CommandSender sender, String path, TagResolver... resolvers) {
        sender.sendMessage(getPrefixed(path, resolvers));
    }

    /**
     * Placeholder.component inserts the value as plain text, so MiniMessage tags inside it are
     * shown literally instead of being parsed; a null value becomes empty text.
     */
    public TagResolver text(String key, String value) {
        return Placeholder.component(key, Component.text(value == null ? "" : value));
    }

    public TagResolver number(String key, long value) {
        return Placeholder.component(key, Component.text(value));
    }

    public TagResolver component(String key, Component value) {
        return Placeholder.component(key, value == null ? Component.empty() : value);
    }

    /**
     * Loads on first use like getConfig. A missing key is logged together with the loaded language
     * and replaced by a red notice, so the result is never null.
     */
    public String getRaw(String path) {
        if (languageConfig == null) {
            load();
        }

        String message = languageConfig.getString(path);

        if (message != null) {
            return message;
        }

        plugin.getLogger().warning("Missing language message: " + path + " (" + loadedLanguage + ")");

        return "<red>Missing language message: " + escapeForMiniMessage(path) + "</red>";
    }

    public String getPrefix() {
        return getRaw("prefix");
    }

    /**
     * Without resolvers the single-argument deserialize is used; otherwise all resolvers are
     * merged into one TagResolver for the call.
     */
    private Component deserialize(String message, TagResolver... resolvers) {
        if (resolvers == null || resolvers.length == 0) {
            return miniMessage.deserialize(message);
        }

        return miniMessage.deserialize(
                message,
                TagResolver.resolver(resolvers)
        );
    }

    /**
     * If the folder cannot be created nothing is copied, and load then finds no language file and
     * ends up with an empty configuration.
     */
    private void saveBundledLanguages() {
        File langFolder = new File(plugin.getDataFolder(), "lang");

        if (!langFolder.exists()) {
            boolean created = langFolder.mkdirs();

            if (!created) {
                plugin.getLogger().severe("Could not create the language folder.");
                return;
            }
        }

        saveBundledLanguage("en");
        saveBundledLanguage("de");
    }

    /**
     * Existing files are left alone so that edited translations survive a restart or reload.
     */
    private void saveBundledLanguage(String language) {
        File target = getLanguageFile(language);

        if (target.exists()) {
            return;
        }

        String resourcePath = "lang/" + language + ".yml";

        try {
            plugin.saveResource(resourcePath, false);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().severe("Bundled language file is missing: " + resourcePath);
        }
    }

    private File getLanguageFile(String language) {
        return new File(new File(plugin.getDataFolder(), "lang"), language + ".yml");
    }

    /**
     * Trims and lower-cases, e.g. " DE " becomes "de". An identifier with characters outside
     * letters, digits, underscore and hyphen, such as "en.yml" or "../x", is replaced by en, so
     * the name always maps to one file directly inside lang.
     */
    private String normalizeLanguage(String language) {
        if (language == null || language.isBlank()) {
            return DEFAULT_LANGUAGE;
        }

        String normalized = language.trim().toLowerCase(Locale.ROOT);

        if (!normalized.matches("[a-z0-9_-]+")) {
            plugin.getLogger().warning("Invalid language identifier '" + language + "'. Using English.");
            return DEFAULT_LANGUAGE;
        }

        return normalized;
    }

    /**
     * Angle brackets in the path are replaced so the path cannot open or close MiniMessage tags
     * inside the red notice.
     */
    private String escapeForMiniMessage(String input) {
        if (input == null) {
            return "";
        }

        return input
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    public FileConfiguration getConfig() {
        if (languageConfig == null) {
            load();
        }

        return languageConfig;
    }

    /**
     * Null until load has run at least once.
     */
    public String getLoadedLanguage() {
        return loadedLanguage;
    }

    public MiniMessage getMiniMessage() {
        return miniMessage;
    }
}

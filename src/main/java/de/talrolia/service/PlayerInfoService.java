/*
 * Turns one PlayerData object into a fixed sequence of language-keyed lines sent to a command
 * sender: header, name, playtime, join count, first join, last join, last quit and last session.
 * Both durations go through the time formatter using the format style from config, and the three
 * timestamps go through the date formatter. Each value reaches its message as a named text or
 * number placeholder.
 */
package de.talrolia.service;

import de.talrolia.Main;
import de.talrolia.config.LanguageManager;
import de.talrolia.model.PlayerData;
import de.talrolia.util.DateFormatter;
import de.talrolia.util.TimeFormatter;

import org.bukkit.command.CommandSender;

/**
 * Formats and sends detailed player information to command senders.
 */
public final class PlayerInfoService {

    private final Main plugin;
    private final LanguageManager languageManager;
    private final TimeFormatter timeFormatter;
    private final DateFormatter dateFormatter;

    public PlayerInfoService(Main plugin) {
        this.plugin = plugin;
        // The language manager and both formatters are taken from the plugin once, so they must
        // exist before this service is built, and replacing them on the plugin later is not seen
        // here.
        this.languageManager = plugin.getLanguageManager();
        this.timeFormatter = plugin.getTimeFormatter();
        this.dateFormatter = plugin.getDateFormatter();
    }

    public void sendPlayerInfo(CommandSender sender, PlayerData playerData) {
        // Read on every call, so a config reload applies to the next info request; the style falls
        // back to "long" when the key is missing.
        String format = plugin.getConfig().getString("display.default-format", "long");

        long totalPlaytimeSeconds = playerData.getPlaytimeSeconds();
        long lastSessionSeconds = playerData.getLastSessionSeconds();

        String playtime = timeFormatter.format(totalPlaytimeSeconds, format);
        String lastSession = timeFormatter.format(lastSessionSeconds, format);

        String firstJoin = dateFormatter.format(playerData.getFirstJoin());
        String lastJoin = dateFormatter.format(playerData.getLastJoin());
        String lastQuit = dateFormatter.format(playerData.getLastQuit());

        languageManager.send(sender, "player-info.header");
        languageManager.send(sender, "player-info.name",
                languageManager.text("player", playerData.getPlayerName()));

        // The playtime line gets both the formatted text and the raw second count as a number
        // placeholder.
        languageManager.send(sender, "player-info.playtime",
                languageManager.text("playtime", playtime),
                languageManager.number("seconds", totalPlaytimeSeconds));

        languageManager.send(sender, "player-info.joins",
                languageManager.number("joins", playerData.getJoinCount()));

        languageManager.send(sender, "player-info.first-join",
                languageManager.text("first_join", firstJoin));

        languageManager.send(sender, "player-info.last-join",
                languageManager.text("last_join", lastJoin));

        languageManager.send(sender, "player-info.last-quit",
                languageManager.text("last_quit", lastQuit));

        languageManager.send(sender, "player-info.last-session",
                languageManager.text("last_session", lastSession));
    }
}

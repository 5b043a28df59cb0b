/*
 * Answers PlaceholderAPI requests for the identifier talrolia. onRequest lowercases the parameter
 * and sends any top_ parameter to handleLeaderboardPlaceholder. Otherwise it looks up the player's
 * entry through the player data service's getCached and switches on the parameter name.
 * Leaderboard values and a player's position both come from the leaderboard service's stored list,
 * durations go through the shared TimeFormatter, and timestamps go through the plugin's date
 * formatter. An empty string means there is no data to show, and null means the parameter is not
 * recognised.
 */
package de.talrolia.placeholder;

import de.talrolia.Main;
import de.talrolia.model.PlayerData;
import de.talrolia.service.LeaderboardService;
import de.talrolia.util.TimeFormatter;

import java.util.Locale;
import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI integration.
 *
 * Important:
 * This expansion must never perform database access from the main server thread.
 * All player placeholders therefore read exclusively from PlayerDataService's cache.
 * Leaderboard placeholders read exclusively from LeaderboardService's cache.
 *
 * Registered player placeholders:
 *
 * %ccplaytime_playtime%
 * %ccplaytime_playtime_seconds%
 * %ccplaytime_playtime_minutes%
 * %ccplaytime_playtime_hours%
 * %ccplaytime_playtime_days%
 * %ccplaytime_joins%
 * %ccplaytime_first_join%
 * %ccplaytime_last_join%
 * %ccplaytime_last_quit%
 * %ccplaytime_last_session%
 * %ccplaytime_last_session_seconds%
 * %ccplaytime_player_name%
 * %ccplaytime_position%
 *
 * Registered leaderboard placeholders:
 *
 * %ccplaytime_top_<position>_name%
 * %ccplaytime_top_<position>_playtime%
 * %ccplaytime_top_<position>_seconds%
 *
 * Player placeholders return "" if the relevant player data is not cached.
 *
 * Leaderboard placeholders return:
 * - "" if the requested position does not exist
 * - null if the placeholder layout is invalid
 */
public final class PlaytimePlaceholderExpansion extends PlaceholderExpansion {

    private final Main plugin;
    private final TimeFormatter timeFormatter;
    private final LeaderboardService leaderboardService;

    public PlaytimePlaceholderExpansion(Main plugin) {
        this.plugin = plugin;
        // The formatter and leaderboard service are fetched once here, so the plugin must have
        // created them before this constructor runs.
        this.timeFormatter = plugin.getTimeFormatter();
        this.leaderboardService = plugin.getLeaderboardService();
    }

    @Override
    public @NotNull String getIdentifier() {
        // PlaceholderAPI matches this identifier as the prefix before the first underscore, so
        // %talrolia_playtime% reaches onRequest with params "playtime".
        return "talrolia";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true asks PlaceholderAPI to keep this expansion registered when PlaceholderAPI
        // itself reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Lowercasing with Locale.ROOT makes matching case-insensitive and independent of the
        // server locale, so TOP_1_NAME and top_1_name resolve alike.
        String placeholder = params.toLowerCase(Locale.ROOT);

        // Leaderboard placeholders are checked before the null-player test because their result
        // does not depend on who is asking.
        if (placeholder.startsWith("top_")) {
            return handleLeaderboardPlaceholder(placeholder);
        }

        if (player == null) {
            return "";
        }

        Optional<PlayerData> optionalPlayerData =
                plugin.getPlayerDataService().getCached(player.getUniqueId());

        // A player with no entry from getCached gets an empty string for every player placeholder,
        // including names that would otherwise be unknown.
        if (optionalPlayerData.isEmpty()) {
            return "";
        }

        PlayerData playerData = optionalPlayerData.get();

        // Unknown names fall to the default and return null, which PlaceholderAPI treats as
        // unhandled, leaving the placeholder text as written.
        return switch (placeholder) {
            case "playtime" ->
                    formatPlaytime(playerData.getPlaytimeSeconds());

            case "playtime_seconds" ->
                    Long.toString(playerData.getPlaytimeSeconds());

            // Integer division truncates, so 3599 seconds gives 59 minutes, and the hours case
            // below gives 0.
            case "playtime_minutes" ->
                    Long.toString(playerData.getPlaytimeSeconds() / 60L);

            case "playtime_hours" ->
                    Long.toString(playerData.getPlaytimeSeconds() / 3600L);

            case "playtime_days" ->
                    Long.toString(playerData.getPlaytimeSeconds() / 86400L);

            case "joins" ->
                    Long.toString(playerData.getJoinCount());

            case "first_join" ->
                    formatTimestamp(playerData.getFirstJoin());

            case "last_join" ->
                    formatTimestamp(playerData.getLastJoin());

            case "last_quit" ->
                    formatTimestamp(playerData.getLastQuit());

            case "last_session" ->
                    formatPlaytime(playerData.getLastSessionSeconds());

            case "last_session_seconds" ->
                    Long.toString(playerData.getLastSessionSeconds());

            case "player_name" ->
                    playerData.getPlayerName();

            case "position" ->
                    formatCachedPosition(playerData);

            default -> null;
        };
    }

    private String handleLeaderboardPlaceholder(String placeholder) {
        // The module check comes before layout parsing, so while the leaderboard is disabled even
        // a malformed top_ name yields an empty string rather than null.
        if (!plugin.getConfigManager().isModuleEnabled("leaderboard")) {
            return "";
        }

        // The limit of three keeps any further underscores in the last part: top_3_playtime gives
        // [top, 3, playtime], while top_3 gives two parts and returns null.
        String[] parts = placeholder.split("_", 3);

        if (parts.length != 3) {
            return null;
        }

        int position;

        try {
            position = Integer.parseInt(parts[1]);
        } catch (NumberFormatException exception) {
            return null;
        }

        // Zero and negative positions count as an invalid layout and return null, not the empty
        // string a missing entry gets.
        if (position <= 0) {
            return null;
        }

        PlayerData entry = leaderboardService.getCachedEntry(position);

        // A position past the end of the stored list lands here; with five stored entries,
        // top_7_name returns an empty string.
        if (entry == null) {
            return "";
        }

        return switch (parts[2]) {
            case "name" ->
                    entry.getPlayerName();

            case "playtime" ->
                    formatLeaderboardPlaytime(entry.getPlaytimeSeconds());

            case "seconds" ->
                    Long.toString(entry.getPlaytimeSeconds());

            default -> null;
        };
    }

    private String formatCachedPosition(PlayerData playerData) {
        if (!plugin.getConfigManager().isModuleEnabled("leaderboard")) {
            return "";
        }

        // A player missing from the stored list gets -1 from getCachedPosition and therefore an
        // empty string.
        int position = leaderboardService.getCachedPosition(playerData);

        if (position <= 0) {
            return "";
        }

        return Integer.toString(position);
    }

    private String formatPlaytime(long seconds) {
        // The format is read from config on every call, with "long" when the key is missing.
        String format = plugin.getConfig().getString("display.default-format", "long");

        return timeFormatter.format(seconds, format);
    }

    private String formatLeaderboardPlaytime(long seconds) {
        String format = plugin.getLeaderboardConfig().getPlaytimeFormat();

        return timeFormatter.format(seconds, format);
    }

    private String formatTimestamp(long timestamp) {
        // Zero or negative timestamps count as unset and show the format config's date.unknown
        // text, falling back to Never.
        if (timestamp <= 0L) {
            return plugin.getFormatManager()
                    .getConfig()
                    .getString("date.unknown", "Never");
        }

        return plugin.getDateFormatter().format(timestamp);
    }
}

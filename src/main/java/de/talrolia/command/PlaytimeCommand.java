/*
 * Handles the playtime command and its subcommands. With no argument it shows the sender's own
 * cached playtime. "info" shows a detailed report for the sender or a named player, "top" shows a
 * paged leaderboard, and any other single argument looks up that player's playtime. Each branch
 * passes config switches and permissions first, then a cooldown check; the cooldown starts only
 * after output succeeds. Lookups of other players and the leaderboard run off the main thread, and
 * their results come back to the server thread through runSync before any message is sent.
 */
package de.talrolia.command;

import de.talrolia.Main;
import de.talrolia.config.LanguageManager;
import de.talrolia.config.LeaderboardConfig;
import de.talrolia.model.PlayerData;
import de.talrolia.service.CooldownService;
import de.talrolia.service.LeaderboardService;
import de.talrolia.service.PlayerDataService;
import de.talrolia.service.PlayerInfoService;
import de.talrolia.util.TimeFormatter;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class PlaytimeCommand implements CommandExecutor {

    /**
     * The "playtime" key is shared by the no-argument, info and other-player branches, so using
     * any one of them blocks the others until it expires; the leaderboard has its own window.
     */
    private static final String PLAYTIME_COOLDOWN_KEY = "playtime";
    private static final String LEADERBOARD_COOLDOWN_KEY = "leaderboard";

    private final Main plugin;
    private final PlayerDataService playerDataService;
    private final PlayerInfoService playerInfoService;
    private final LeaderboardService leaderboardService;
    private final LeaderboardConfig leaderboardConfig;
    private final LanguageManager languageManager;
    private final TimeFormatter timeFormatter;
    private final CooldownService cooldownService;

    /**
     * Every service is read from the plugin once, so the plugin must have created them before this
     * command is built; the fields keep those exact references afterwards.
     */
    public PlaytimeCommand(Main plugin) {
        this.plugin = plugin;
        this.playerDataService = plugin.getPlayerDataService();
        this.playerInfoService = plugin.getPlayerInfoService();
        this.leaderboardService = plugin.getLeaderboardService();
        this.leaderboardConfig = plugin.getLeaderboardConfig();
        this.languageManager = plugin.getLanguageManager();
        this.timeFormatter = plugin.getTimeFormatter();
        this.cooldownService = plugin.getCooldownService();
    }

    /**
     * Every path returns true, so Bukkit never prints the registered usage text and all feedback
     * goes through language keys. "info" and "top" are matched case-insensitively before the name
     * fallback, so a player named info or top cannot be looked up with the one-argument form.
     */
    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    ) {
        // A missing config entry counts as enabled.
        if (!plugin.getConfig().getBoolean("commands.playtime.enabled", true)) {
            languageManager.sendPrefixed(sender, "general.command-disabled");
            return true;
        }

        if (!sender.hasPermission("talrolia.command.playtime")) {
            languageManager.sendPrefixed(sender, "general.no-permission");
            return true;
        }

        if (args.length == 0) {
            // Checked before any work and started only if showOwnPlaytime returns true, so a
            // console sender or a missing cache entry does not cost a cooldown.
            if (!checkCooldown(sender, PLAYTIME_COOLDOWN_KEY)) {
                return true;
            }

            boolean successful = showOwnPlaytime(sender);

            if (successful) {
                startCooldown(sender, PLAYTIME_COOLDOWN_KEY);
            }

            return true;
        }

        if (args[0].equalsIgnoreCase("info")) {
            // The cooldown is checked before the argument count, so a sender in cooldown sees the
            // cooldown message even for a malformed info command.
            if (!checkCooldown(sender, PLAYTIME_COOLDOWN_KEY)) {
                return true;
            }

            if (args.length == 1) {
                boolean successful = showOwnInfo(sender);

                if (successful) {
                    startCooldown(sender, PLAYTIME_COOLDOWN_KEY);
                }

                return true;
            }

            if (args.length == 2) {
                // The cooldown for this case is started inside the async callback once data was
                // found, not here.
                showOtherInfoAsync(sender, args[1]);
                return true;
            }

            sendInfoUsage(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("top")) {
            // The leaderboard needs its own switch and the leaderboard module in addition to
            // commands.playtime.enabled.
            if (!plugin.getConfig().getBoolean("commands.leaderboard.enabled", true)) {
                languageManager.sendPrefixed(sender, "general.command-disabled");
                return true;
            }

            if (!plugin.getConfigManager().isModuleEnabled("leaderboard")) {
                languageManager.sendPrefixed(sender, "general.feature-disabled");
                return true;
            }

            // The cooldown is checked before argument validation, so bad page input during a
            // cooldown reports the cooldown instead.
            if (!checkCooldown(sender, LEADERBOARD_COOLDOWN_KEY)) {
                return true;
            }

            if (args.length > 2) {
                sendLeaderboardUsage(sender);
                return true;
            }

            // The configured default page skips the range check below; only a typed page is
            // validated.
            int requestedPage = leaderboardConfig.getDefaultPage();

            if (args.length == 2) {
                try {
                    requestedPage = Integer.parseInt(args[1]);
                } catch (NumberFormatException exception) {
                    languageManager.sendPrefixed(
                            sender,
                            "general.invalid-number",
                            languageManager.text("value", args[1])
                    );

                    return true;
                }

                // Zero and negative pages get the same invalid-number message as non-numeric text,
                // e.g. "top 0" reports value 0. A page beyond the last one is only caught in
                // sendLeaderboard after the query.
                if (requestedPage < 1) {
                    languageManager.sendPrefixed(
                            sender,
                            "general.invalid-number",
                            languageManager.text("value", args[1])
                    );

                    return true;
                }
            }

            showLeaderboardAsync(sender, requestedPage);
            return true;
        }

        // Any other first argument given alone is treated as a player name; two or more arguments
        // here fall through to the full usage.
        if (args.length == 1) {
            if (!checkCooldown(sender, PLAYTIME_COOLDOWN_KEY)) {
                return true;
            }

            showOtherPlaytimeAsync(sender, args[0]);
            return true;
        }

        sendUsage(sender);
        return true;
    }

    /**
     * Reads only the in-memory cache, with no database access. Returns false for non-player
     * senders or when the player has no cached entry, which makes the caller skip the cooldown.
     */
    private boolean showOwnPlaytime(CommandSender sender) {
        if (sender instanceof Player player) {
            Optional<PlayerData> optionalPlayerData = playerDataService.getCached(player);

            if (optionalPlayerData.isEmpty()) {
                languageManager.sendPrefixed(
                        sender,
                        "general.data-not-found",
                        languageManager.text("player", player.getName())
                );

                return false;
            }

            sendPlaytime(sender, optionalPlayerData.get(), true);
            return true;
        }

        languageManager.sendPrefixed(sender, "general.player-only");
        return false;
    }

    /**
     * A sender without the others permission is rejected before any query and gets no cooldown.
     * The completion callback can run off the main thread, so all messaging is wrapped in runSync,
     * and the cooldown starts only when a player was found.
     */
    private void showOtherPlaytimeAsync(CommandSender sender, String targetPlayerName) {
        if (!sender.hasPermission("talrolia.command.playtime.others")) {
            languageManager.sendPrefixed(sender, "general.no-permission");
            return;
        }

        playerDataService.getPlayerDataAsync(targetPlayerName).whenComplete((optionalPlayerData, throwable) ->
                runSync(() -> {
                    // unwrap strips CompletionException layers so the log shows the underlying
                    // cause's message.
                    if (throwable != null) {
                        handleDatabaseError(
                                sender,
                                targetPlayerName,
                                unwrap(throwable)
                        );

                        return;
                    }

                    if (optionalPlayerData.isEmpty()) {
                        languageManager.sendPrefixed(
                                sender,
                                "general.player-not-found",
                                languageManager.text("player", targetPlayerName)
                        );

                        return;
                    }

                    sendPlaytime(sender, optionalPlayerData.get(), false);
                    startCooldown(sender, PLAYTIME_COOLDOWN_KEY);
                })
        );
    }

    /**
     * Works like showOwnPlaytime, but hands the cached data to the info service instead of
     * printing playtime.
     */
    private boolean showOwnInfo(CommandSender sender) {
        if (sender instanceof Player player) {
            Optional<PlayerData> optionalPlayerData = playerDataService.getCached(player);

            if (optionalPlayerData.isEmpty()) {
                languageManager.sendPrefixed(
                        sender,
                        "general.data-not-found",
                        languageManager.text("player", player.getName())
                );

                return false;
            }

            playerInfoService.sendPlayerInfo(sender, optionalPlayerData.get());
            return true;
        }

        languageManager.sendPrefixed(sender, "general.player-only");
        return false;
    }

    /**
     * Mirrors showOtherPlaytimeAsync, sending the info report instead of the playtime line.
     */
    private void showOtherInfoAsync(CommandSender sender, String targetPlayerName) {
        if (!sender.hasPermission("talrolia.command.playtime.others")) {
            languageManager.sendPrefixed(sender, "general.no-permission");
            return;
        }

        playerDataService.getPlayerDataAsync(targetPlayerName).whenComplete((optionalPlayerData, throwable) ->
                runSync(() -> {
                    if (throwable != null) {
                        handleDatabaseError(
                                sender,
                                targetPlayerName,
                                unwrap(throwable)
                        );

                        return;
                    }

                    if (optionalPlayerData.isEmpty()) {
                        languageManager.sendPrefixed(
                                sender,
                                "general.player-not-found",
                                languageManager.text("player", targetPlayerName)
                        );

                        return;
                    }

                    playerInfoService.sendPlayerInfo(sender, optionalPlayerData.get());
                    startCooldown(sender, PLAYTIME_COOLDOWN_KEY);
                })
        );
    }

    /**
     * The sender's UUID is read on the calling thread. A console sender leaves it null, which
     * skips the own-position query.
     */
    private void showLeaderboardAsync(CommandSender sender, int requestedPage) {
        UUID senderUuid = null;

        if (sender instanceof Player player) {
            senderUuid = player.getUniqueId();
        }

        // The lambda below can only capture effectively final locals, hence this copy.
        UUID finalSenderUuid = senderUuid;

        // Page, page count and own position are fetched together as one task on the database
        // executor. SQLException is checked, so it is wrapped in CompletionException to fail the
        // future, and unwrap recovers it later.
        plugin.getDatabaseExecutor().supplyAsync(() -> {
            try {
                List<PlayerData> entries = leaderboardService.getPage(requestedPage);
                int pageCount = leaderboardService.getPageCount();

                // -1 marks "not computed"; sendOwnLeaderboardPosition ignores any value of 0 or
                // below.
                long ownPosition = -1L;

                // The position query uses the same zero-playtime inclusion setting as the
                // leaderboard configuration.
                if (leaderboardConfig.isOwnPositionShown() && finalSenderUuid != null) {
                    ownPosition = plugin.getPlayerDataRepository().getLeaderboardPosition(
                            finalSenderUuid,
                            leaderboardConfig.isZeroPlaytimeIncluded()
                    );
                }

                return new LeaderboardResult(entries, pageCount, ownPosition);
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        }).whenComplete((result, throwable) ->
                runSync(() -> {
                    // On failure the result is null, so this must return before sendLeaderboard
                    // reads it.
                    if (throwable != null) {
                        handleLeaderboardError(sender, unwrap(throwable));
                        return;
                    }

                    boolean successful = sendLeaderboard(sender, requestedPage, result);

                    if (successful) {
                        startCooldown(sender, LEADERBOARD_COOLDOWN_KEY);
                    }
                })
        );
    }

    /**
     * Returns false before printing the header when the page has no entries or lies beyond the
     * page count, e.g. page 5 of 3, so the caller shows leaderboard.empty and starts no cooldown.
     */
    private boolean sendLeaderboard(CommandSender sender, int requestedPage, LeaderboardResult result) {
        List<PlayerData> entries = result.entries();
        int pageCount = result.pageCount();

        if (entries.isEmpty()) {
            languageManager.sendPrefixed(sender, "leaderboard.empty");
            return false;
        }

        if (pageCount <= 0 || requestedPage > pageCount) {
            languageManager.sendPrefixed(sender, "leaderboard.empty");
            return false;
        }

        languageManager.send(sender, "leaderboard.header");

        int entriesPerPage = leaderboardConfig.getEntriesPerPage();
        // With 10 entries per page, page 3 gives start position (3 - 1) * 10 + 1 = 21, so its rows
        // are numbered 21 to 30. This only matches the ranking if getPage uses the same page size.
        int startPosition = ((requestedPage - 1) * entriesPerPage) + 1;
        String playtimeFormat = leaderboardConfig.getPlaytimeFormat();

        for (int index = 0; index < entries.size(); index++) {
            PlayerData playerData = entries.get(index);
            int position = startPosition + index;
            String formattedPlaytime = timeFormatter.format(
                    playerData.getPlaytimeSeconds(),
                    playtimeFormat
            );

            languageManager.send(
                    sender,
                    "leaderboard.entry",
                    languageManager.number("position", position),
                    languageManager.text("player", playerData.getPlayerName()),
                    languageManager.text("playtime", formattedPlaytime),
                    languageManager.number("seconds", playerData.getPlaytimeSeconds())
            );
        }

        // The own-position line sits between the entries and the footer. Its playtime comes from
        // the cache, while the position came from the database query.
        if (leaderboardConfig.isOwnPositionShown() && sender instanceof Player player) {
            sendOwnLeaderboardPosition(
                    sender,
                    player,
                    playtimeFormat,
                    result.ownPosition()
            );
        }

        languageManager.send(
                sender,
                "leaderboard.footer",
                languageManager.number("page", requestedPage),
                languageManager.number("pages", pageCount)
        );

        return true;
    }

    private void sendOwnLeaderboardPosition(
            CommandSender sender,
            Player player,
            String playtimeFormat,
            long ownPosition
    ) {
        // Skips the line when the position was not computed (-1) or the repository returned a
        // non-positive value.
        if (ownPosition <= 0) {
            return;
        }

        // Nothing is printed if the player has no cached data.
        Optional<PlayerData> optionalPlayerData = playerDataService.getCached(player);

        if (optionalPlayerData.isEmpty()) {
            return;
        }

        PlayerData playerData = optionalPlayerData.get();
        String formattedPlaytime = timeFormatter.format(
                playerData.getPlaytimeSeconds(),
                playtimeFormat
        );

        languageManager.send(
                sender,
                "leaderboard.own-position",
                languageManager.number("position", ownPosition),
                languageManager.text("playtime", formattedPlaytime),
                languageManager.number("seconds", playerData.getPlaytimeSeconds())
        );
    }

    private void sendPlaytime(CommandSender sender, PlayerData playerData, boolean own) {
        long seconds = playerData.getPlaytimeSeconds();
        // Playtime lines use display.default-format, falling back to "long". The leaderboard
        // instead uses the format from its own configuration.
        String format = plugin.getConfig().getString("display.default-format", "long");
        String formatted = timeFormatter.format(seconds, format);

        // Both branches pass the same placeholders; only the message key differs between the
        // sender's own and another player's playtime.
        if (own) {
            languageManager.sendPrefixed(
                    sender,
                    "playtime.self",
                    languageManager.text("player", playerData.getPlayerName()),
                    languageManager.text("playtime", formatted),
                    languageManager.number("seconds", seconds)
            );

            return;
        }

        languageManager.sendPrefixed(
                sender,
                "playtime.other",
                languageManager.text("player", playerData.getPlayerName()),
                languageManager.text("playtime", formatted),
                languageManager.number("seconds", seconds)
        );
    }

    /**
     * Returns true when the sender may proceed. Otherwise it reports the remaining seconds and
     * returns false; it never starts a cooldown itself.
     */
    private boolean checkCooldown(CommandSender sender, String commandKey) {
        if (!cooldownService.hasCooldown(sender, commandKey)) {
            return true;
        }

        long remainingSeconds = cooldownService.getRemainingSeconds(sender, commandKey);

        languageManager.sendPrefixed(
                sender,
                "general.cooldown",
                languageManager.number("seconds", remainingSeconds)
        );

        return false;
    }

    private void startCooldown(CommandSender sender, String commandKey) {
        cooldownService.startCooldown(sender, commandKey);
    }

    /**
     * Moves the task onto the main server thread. If the plugin was disabled before an async
     * lookup finished, the task is dropped, since Bukkit's scheduler refuses tasks from a disabled
     * plugin.
     */
    private void runSync(Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }

        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    /**
     * Logs the target name and cause, then sends only the generic database-error message to the
     * sender; no cooldown is started on this path.
     */
    private void handleDatabaseError(CommandSender sender, String targetPlayerName, Throwable throwable) {
        plugin.getLogger().severe("Could not load player data for " + targetPlayerName + ".");
        plugin.getLogger().severe("Reason: " + throwable.getMessage());
        throwable.printStackTrace();

        languageManager.sendPrefixed(sender, "general.database-error");
    }

    private void handleLeaderboardError(CommandSender sender, Throwable throwable) {
        plugin.getLogger().severe("Could not load the playtime leaderboard.");
        plugin.getLogger().severe("Reason: " + throwable.getMessage());
        throwable.printStackTrace();

        languageManager.sendPrefixed(sender, "general.database-error");
    }

    /**
     * Loops because futures can nest CompletionExceptions. It stops at a wrapper without a cause
     * so it never returns null, e.g. CompletionException(CompletionException(SQLException))
     * becomes the SQLException.
     */
    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;

        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }

        return current;
    }

    /**
     * Sent when the arguments match no branch; it lists all three usages.
     */
    private void sendUsage(CommandSender sender) {
        languageManager.sendPrefixed(sender, "help.playtime");
        languageManager.sendPrefixed(sender, "help.info");
        languageManager.sendPrefixed(sender, "help.leaderboard");
    }

    private void sendInfoUsage(CommandSender sender) {
        languageManager.sendPrefixed(sender, "help.info");
    }

    private void sendLeaderboardUsage(CommandSender sender) {
        languageManager.sendPrefixed(sender, "help.leaderboard");
    }

    /**
     * Carries the three query results from the executor thread to the main thread as one immutable
     * value.
     */
    private record LeaderboardResult(
            List<PlayerData> entries,
            int pageCount,
            long ownPosition
    ) {
    }
}

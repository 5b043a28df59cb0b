/*
 * Handles the admin command, which an operator uses to reload configuration, save all player data,
 * change a named player's stored playtime, and clear claimed rewards. onCommand first checks the
 * config switch, then the permission, then dispatches on the first argument to one handler per
 * subcommand. Handlers that touch stored data start an asynchronous load or write, then pass the
 * result through runSync so that feedback and player changes happen on the server's main thread.
 * modifyPlayer and applyModification carry the shared load, modify, save and report sequence used
 * by set, add, remove and reset. unwrap and handleAsyncError give every failure path the same
 * logging and the same generic message.
 */
package de.talrolia.command;

import de.talrolia.Main;
import de.talrolia.config.LanguageManager;
import de.talrolia.model.PlayerData;
import de.talrolia.service.PlayerDataService;
import de.talrolia.util.TimeFormatter;

import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public final class AdminCommand implements CommandExecutor {

    /**
     * Checked only after the enabled switch, so a disabled command answers everyone with the
     * disabled message, whether or not they hold this permission.
     */
    private static final String ADMIN_PERMISSION = "talrolia.command.admin";

    private final Main plugin;
    private final LanguageManager languageManager;
    private final PlayerDataService playerDataService;
    private final TimeFormatter timeFormatter;

    /**
     * Reads the language manager, player data service and time formatter from the plugin once, so
     * the plugin must have created them before it builds this command.
     */
    public AdminCommand(Main plugin) {
        this.plugin = plugin;
        this.languageManager = plugin.getLanguageManager();
        this.playerDataService = plugin.getPlayerDataService();
        this.timeFormatter = plugin.getTimeFormatter();
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    ) {
        // Defaults to true, so a config without this key leaves the command usable.
        if (!plugin.getConfig().getBoolean("commands.admin.enabled", true)) {
            send(sender, "general.command-disabled");
            return true;
        }

        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            send(sender, "general.no-permission");
            return true;
        }

        // A bare command with no subcommand shows the same help list as "help".
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps the matching independent of the server's default locale, so "RELOAD"
        // and "Reload" both reach the reload case.
        String subCommand = args[0].toLowerCase(Locale.ROOT);

        switch (subCommand) {
            case "help" -> sendHelp(sender);
            case "reload" -> handleReload(sender);
            case "save" -> handleSave(sender);
            case "set" -> handleSet(sender, args);
            case "add" -> handleAdd(sender, args);
            case "remove" -> handleRemove(sender, args);
            case "reset" -> handleReset(sender, args);
            case "rewards" -> handleRewards(sender, args);
            default -> send(sender, "general.unknown-command");
        }

        // Always returns true, even for unknown or malformed input, because each path has already
        // sent its own message and Bukkit would otherwise add its usage text.
        return true;
    }

    // ------------------------------------------------------------------
    // Help
    // ------------------------------------------------------------------

    private void sendHelp(CommandSender sender) {
        send(sender, "help.header");
        send(sender, "help.reload");
        send(sender, "help.save");
        send(sender, "help.set");
        send(sender, "help.add");
        send(sender, "help.remove");
        send(sender, "help.reset");
        send(sender, "help.rewards-reset");
    }

    // ------------------------------------------------------------------
    // Reload / Save
    // ------------------------------------------------------------------

    private void handleReload(CommandSender sender) {
        send(sender, "admin.reload.start");

        try {
            // Stops both background services before any config is reread, so neither one runs
            // against half-reloaded settings, and restarts them only after every reload step has
            // finished.
            plugin.getAutoSaveService().stop();
            plugin.getPlaytimeService().stop();

            plugin.getConfigManager().reload();
            plugin.getDatabaseConfig().reload();
            plugin.getFormatManager().reload();
            plugin.getLeaderboardConfig().reload();
            plugin.getRewardConfig().reload();
            plugin.getLanguageManager().reload();

            // Invalidates the cache and then starts a refresh that is not awaited, so the success
            // message below can reach the sender before the new leaderboard exists; a failed
            // refresh is only logged.
            plugin.getLeaderboardService().invalidateCache();
            plugin.getLeaderboardService()
                    .refreshLeaderboardAsync()
                    .whenComplete((leaderboard, throwable) -> {
                        if (throwable == null) {
                            return;
                        }

                        Throwable cause = unwrap(throwable);

                        plugin.getLogger().severe(
                                "Could not refresh leaderboard after configuration reload."
                        );
                        plugin.getLogger().severe("Reason: " + cause.getMessage());
                        cause.printStackTrace();
                    });

            // Cooldowns and reward service state are cleared after the reload, so they are rebuilt
            // under the new reward configuration.
            plugin.getCooldownService().clearAll();
            plugin.getRewardService().clear();
            plugin.reloadPlaceholderApi();

            plugin.getPlaytimeService().start();
            plugin.getAutoSaveService().start();

            plugin.getLogger().info("talroLia configuration reloaded.");
            send(sender, "admin.reload.success");
        } catch (Exception exception) {
            plugin.getLogger().severe("Could not reload talroLia.");
            plugin.getLogger().severe("Reason: " + exception.getMessage());
            exception.printStackTrace();

            // Each restart has its own try block, so a failure restarting the playtime service
            // still lets the auto-save service restart.
            try {
                if (!plugin.getPlaytimeService().isRunning()) {
                    plugin.getPlaytimeService().start();
                }
            } catch (Exception restartException) {
                plugin.getLogger().severe(
                        "Could not restart PlaytimeService after a failed reload: "
                                + restartException.getMessage()
                );
                restartException.printStackTrace();
            }

            try {
                if (!plugin.getAutoSaveService().isRunning()) {
                    plugin.getAutoSaveService().start();
                }
            } catch (Exception restartException) {
                plugin.getLogger().severe(
                        "Could not restart AutoSaveService after a failed reload: "
                                + restartException.getMessage()
                );
                restartException.printStackTrace();
            }

            send(sender, "admin.reload.failed");
        }
    }

    private void handleSave(CommandSender sender) {
        send(sender, "admin.save.start");

        // The outcome is sent through runSync, so both the error report and the success message
        // reach the sender on the main thread.
        playerDataService.saveAllAsync()
                .whenComplete((ignored, throwable) -> runSync(() -> {
                    if (throwable != null) {
                        handleAsyncError(sender, throwable, "Could not save player data.");
                        return;
                    }

                    send(sender, "admin.save.success");
                }));
    }

    // ------------------------------------------------------------------
    // Playtime modification
    // ------------------------------------------------------------------

    private void handleSet(CommandSender sender, String[] args) {
        // Expects exactly "set <player> <seconds>"; any other count shows the set help line, with
        // no load attempted.
        if (args.length != 3) {
            send(sender, "help.set");
            return;
        }

        Long seconds = parseSeconds(sender, args[2]);

        if (seconds == null) {
            return;
        }

        // The success message reads the playtime back after the change, so it reports the stored
        // total rather than the typed argument.
        modifyPlayer(
                sender,
                args[1],
                playerData -> playerData.setPlaytimeSeconds(seconds),
                playerData -> send(
                        sender,
                        "admin.set.success",
                        languageManager.text("player", playerData.getPlayerName()),
                        languageManager.text(
                                "playtime",
                                formatTime(playerData.getPlaytimeSeconds())
                        )
                )
        );
    }

    private void handleAdd(CommandSender sender, String[] args) {
        if (args.length != 3) {
            send(sender, "help.add");
            return;
        }

        Long seconds = parseSeconds(sender, args[2]);

        if (seconds == null) {
            return;
        }

        // The success message reports the requested amount, not the new total; with "add Steve
        // 3600", formatTime(3600) is shown.
        modifyPlayer(
                sender,
                args[1],
                playerData -> playerData.addPlaytime(seconds),
                playerData -> send(
                        sender,
                        "admin.add.success",
                        languageManager.text("player", playerData.getPlayerName()),
                        languageManager.text("amount", formatTime(seconds))
                )
        );
    }

    private void handleRemove(CommandSender sender, String[] args) {
        if (args.length != 3) {
            send(sender, "help.remove");
            return;
        }

        Long seconds = parseSeconds(sender, args[2]);

        if (seconds == null) {
            return;
        }

        // The message reports the amount asked for, even if removePlaytime ends up changing the
        // total by a different amount.
        modifyPlayer(
                sender,
                args[1],
                playerData -> playerData.removePlaytime(seconds),
                playerData -> send(
                        sender,
                        "admin.remove.success",
                        languageManager.text("player", playerData.getPlayerName()),
                        languageManager.text("amount", formatTime(seconds))
                )
        );
    }

    /**
     * Takes only "reset <player>" and sets playtime to zero with the same load and save path as
     * set.
     */
    private void handleReset(CommandSender sender, String[] args) {
        if (args.length != 2) {
            send(sender, "help.reset");
            return;
        }

        modifyPlayer(
                sender,
                args[1],
                playerData -> playerData.setPlaytimeSeconds(0L),
                playerData -> send(
                        sender,
                        "admin.reset.success",
                        languageManager.text("player", playerData.getPlayerName())
                )
        );
    }

    // ------------------------------------------------------------------
    // Reward reset
    // ------------------------------------------------------------------

    private void handleRewards(CommandSender sender, String[] args) {
        // The second word is compared without case, so "rewards RESET Steve" is accepted.
        if (args.length < 2 || !args[1].equalsIgnoreCase("reset")) {
            send(sender, "help.rewards-reset");
            return;
        }

        // rewards reset <player> [rewardId]
        if (args.length != 3 && args.length != 4) {
            send(sender, "help.rewards-reset");
            return;
        }

        String playerName = args[2];
        // With four arguments, as in "rewards reset Steve daily", only reward "daily" is cleared;
        // with three, as in "rewards reset Steve", rewardId is null and all of the player's
        // claimed rewards are cleared.
        String rewardId = args.length == 4 ? args[3] : null;

        handleRewardReset(sender, playerName, rewardId);
    }

    private void handleRewardReset(
            CommandSender sender,
            String playerName,
            String rewardId
    ) {
        // This callback does not go through runSync as a whole; only the messages it sends are
        // scheduled, while the reward id check and the choice of reset run in the callback itself.
        playerDataService.getPlayerDataAsync(playerName)
                .whenComplete((optionalPlayerData, throwable) -> {
                    if (throwable != null) {
                        runSync(() -> handleAsyncError(
                                sender,
                                throwable,
                                "Could not load player data for reward reset."
                        ));
                        return;
                    }

                    // An empty result means no stored data matches the name, which is reported
                    // with the name as typed.
                    if (optionalPlayerData.isEmpty()) {
                        runSync(() -> send(
                                sender,
                                "general.data-not-found",
                                languageManager.text("player", playerName)
                        ));
                        return;
                    }

                    PlayerData playerData = optionalPlayerData.get();

                    if (rewardId == null) {
                        resetAllRewards(sender, playerData);
                        return;
                    }

                    // An id is checked against the configured reward ids before the database is
                    // touched, so an unknown id never reaches resetClaimedReward.
                    if (!plugin.getRewardConfig().getRewardIds().contains(rewardId)) {
                        runSync(() -> send(
                                sender,
                                "admin.rewards.reset-one.not-found",
                                languageManager.text("reward", rewardId)
                        ));
                        return;
                    }

                    resetSingleReward(sender, playerData, rewardId);
                });
    }

    private void resetAllRewards(CommandSender sender, PlayerData playerData) {
        // The repository call can throw checked exceptions, which a supplier cannot declare, so
        // they are wrapped in CompletionException and later removed again by unwrap before
        // logging.
        plugin.getDatabaseExecutor()
                .supplyAsync(() -> {
                    try {
                        return plugin.getPlayerDataRepository()
                                .resetClaimedRewards(playerData.getUuid());
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                })
                .whenComplete((removedCount, throwable) -> runSync(() -> {
                    if (throwable != null) {
                        handleAsyncError(
                                sender,
                                throwable,
                                "Could not reset claimed rewards."
                        );
                        return;
                    }

                    // Runs only after the database reset has succeeded, so the reward service
                    // drops what it holds for this UUID only when the stored claims have changed.
                    plugin.getRewardService().forgetPlayer(playerData.getUuid());

                    // A null or zero count takes the "none" message; for example, a player with
                    // three claimed rewards gets count 3 in the success message, and a second run
                    // reports none.
                    if (removedCount != null && removedCount > 0) {
                        send(
                                sender,
                                "admin.rewards.reset-all.success",
                                languageManager.number("count", removedCount),
                                languageManager.text(
                                        "player",
                                        playerData.getPlayerName()
                                )
                        );
                    } else {
                        send(
                                sender,
                                "admin.rewards.reset-all.none",
                                languageManager.text(
                                        "player",
                                        playerData.getPlayerName()
                                )
                        );
                    }
                }));
    }

    /**
     * Follows the same wrap, unwrap and forget pattern as resetAllRewards, but for one reward id,
     * with a Boolean result in place of a count.
     */
    private void resetSingleReward(
            CommandSender sender,
            PlayerData playerData,
            String rewardId
    ) {
        plugin.getDatabaseExecutor()
                .supplyAsync(() -> {
                    try {
                        return plugin.getPlayerDataRepository()
                                .resetClaimedReward(playerData.getUuid(), rewardId);
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                })
                .whenComplete((removed, throwable) -> runSync(() -> {
                    if (throwable != null) {
                        handleAsyncError(
                                sender,
                                throwable,
                                "Could not reset claimed reward."
                        );
                        return;
                    }

                    plugin.getRewardService().forgetPlayer(playerData.getUuid());

                    // Boolean.TRUE.equals treats both false and null as "nothing removed", meaning
                    // the player had not claimed that reward.
                    if (!Boolean.TRUE.equals(removed)) {
                        send(
                                sender,
                                "admin.rewards.reset-one.not-claimed",
                                languageManager.text("player", playerData.getPlayerName()),
                                languageManager.text("reward", rewardId)
                        );
                        return;
                    }

                    send(
                            sender,
                            "admin.rewards.reset-one.success",
                            languageManager.text("player", playerData.getPlayerName()),
                            languageManager.text("reward", rewardId)
                    );
                }));
    }

    // ------------------------------------------------------------------
    // Async helpers
    // ------------------------------------------------------------------

    private void modifyPlayer(
            CommandSender sender,
            String playerName,
            Consumer<PlayerData> modification,
            Consumer<PlayerData> success
    ) {
        // Feeds set, add, remove and reset: it loads the player by name, reports a failed lookup
        // or a missing player, and otherwise hands the loaded data to the main thread.
        playerDataService.getPlayerDataAsync(playerName)
                .whenComplete((optionalPlayerData, throwable) -> {
                    if (throwable != null) {
                        runSync(() -> handleAsyncError(
                                sender,
                                throwable,
                                "Could not load player data."
                        ));
                        return;
                    }

                    if (optionalPlayerData.isEmpty()) {
                        runSync(() -> send(
                                sender,
                                "general.data-not-found",
                                languageManager.text("player", playerName)
                        ));
                        return;
                    }

                    PlayerData playerData = optionalPlayerData.get();

                    // The modification is applied on the main thread rather than in the loading
                    // callback, so the change to PlayerData happens where the rest of the server
                    // thread can see it in order.
                    runSync(() -> applyModification(
                            sender,
                            playerData,
                            modification,
                            success
                    ));
                });
    }

    /**
     * Must run on the main thread; the data is changed in memory first and then saved, and the
     * success callback runs only after the save completes without error.
     */
    private void applyModification(
            CommandSender sender,
            PlayerData playerData,
            Consumer<PlayerData> modification,
            Consumer<PlayerData> success
    ) {
        modification.accept(playerData);

        playerDataService.savePlayerAsync(playerData)
                .whenComplete((ignored, throwable) -> runSync(() -> {
                    if (throwable != null) {
                        handleAsyncError(
                                sender,
                                throwable,
                                "Could not save modified player data."
                        );
                        return;
                    }

                    // The success callback gets the same PlayerData instance that was modified and
                    // saved, so any value it reads reflects the change.
                    success.accept(playerData);
                }));
    }

    // ------------------------------------------------------------------
    // Utility
    // ------------------------------------------------------------------

    private Long parseSeconds(CommandSender sender, String input) {
        // Accepts zero and positive whole seconds. "90" yields 90, "abc" or a value beyond the
        // long range such as "99999999999999999999" gives the invalid-number message, and "-5"
        // gives the invalid-time message. A null return tells the caller a message was already
        // sent.
        long seconds;

        try {
            seconds = Long.parseLong(input);
        } catch (NumberFormatException exception) {
            send(
                    sender,
                    "general.invalid-number",
                    languageManager.text("value", input)
            );
            return null;
        }

        if (seconds < 0L) {
            send(
                    sender,
                    "general.invalid-time",
                    languageManager.text("value", input)
            );
            return null;
        }

        return seconds;
    }

    private String formatTime(long seconds) {
        // Read from the config on every call, not cached, so a changed format takes effect after
        // reload; "long" is used when the key is absent.
        String format = plugin.getConfig().getString(
                "display.default-format",
                "long"
        );

        return timeFormatter.format(seconds, format);
    }

    /**
     * Every message goes through sendPrefixed; the resolvers fill placeholders such as player,
     * amount or reward in the language entry at the given path.
     */
    private void send(CommandSender sender, String path, TagResolver... resolvers) {
        languageManager.sendPrefixed(sender, path, resolvers);
    }

    /**
     * Logs the server-side detail but shows the sender only the generic database-error message,
     * whichever operation failed.
     */
    private void handleAsyncError(
            CommandSender sender,
            Throwable throwable,
            String message
    ) {
        Throwable cause = unwrap(throwable);

        plugin.getLogger().severe(message);
        plugin.getLogger().severe("Reason: " + cause.getMessage());
        cause.printStackTrace();

        send(sender, "general.database-error");
    }

    /**
     * Strips nested CompletionException layers until it reaches one with no cause or a different
     * type. For example, CompletionException wrapping CompletionException wrapping an SQLException
     * returns the SQLException, while a bare CompletionException with no cause is returned
     * unchanged.
     */
    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;

        while (current instanceof CompletionException
                && current.getCause() != null) {
            current = current.getCause();
        }

        return current;
    }

    private void runSync(Runnable task) {
        // When the plugin is disabled the task is dropped, so results that arrive during or after
        // shutdown are neither reported to the sender nor passed to a scheduler that would reject
        // them.
        if (!plugin.isEnabled()) {
            return;
        }

        // runTask runs the task on the main server thread on a later tick, so every callback
        // passed here may touch Bukkit state and senders.
        plugin.getServer()
                .getScheduler()
                .runTask(plugin, task);
    }
}

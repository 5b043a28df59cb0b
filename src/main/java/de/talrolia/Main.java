/*
 * Boots and shuts down a Bukkit playtime-tracking plugin by building configuration, database,
 * service, listener and command objects in a fixed order and handing them out through getters.
 * onEnable loads every config first, then starts the database executor and connection, then
 * creates tables, the repository and the services that depend on them. Any database or command
 * failure disables the plugin and returns early, leaving later fields null. onDisable tears things
 * down in roughly reverse order and null-checks each field for that reason. The PlaceholderAPI
 * expansion is tracked by a reference plus a flag, which reloadPlaceholderApi and
 * unregisterPlaceholderApi keep in step.
 */
package de.talrolia;

import de.talrolia.command.AdminCommand;
import de.talrolia.command.PlaytimeCommand;
import de.talrolia.config.ConfigManager;
import de.talrolia.config.DatabaseConfig;
import de.talrolia.config.FormatManager;
import de.talrolia.config.LanguageManager;
import de.talrolia.config.LeaderboardConfig;
import de.talrolia.config.RewardConfig;
import de.talrolia.database.DatabaseExecutor;
import de.talrolia.database.DatabaseManager;
import de.talrolia.database.DatabaseTableManager;
import de.talrolia.database.PlayerDataRepository;
import de.talrolia.listener.PlayerConnectionListener;
import de.talrolia.placeholder.PlaytimePlaceholderExpansion;
import de.talrolia.service.AutoSaveService;
import de.talrolia.service.CooldownService;
import de.talrolia.service.LeaderboardService;
import de.talrolia.service.PlayerDataService;
import de.talrolia.service.PlayerInfoService;
import de.talrolia.service.PlaytimeService;
import de.talrolia.service.RewardService;
import de.talrolia.util.DateFormatter;
import de.talrolia.util.TimeFormatter;

import java.sql.SQLException;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {

    /**
     * Static handle set at the start of onEnable and cleared at the end of onDisable, so
     * getInstance returns null outside the enabled window.
     */
    private static Main instance;
    private ConfigManager configManager;
    private DatabaseConfig databaseConfig;
    private FormatManager formatManager;
    private LanguageManager languageManager;
    private LeaderboardConfig leaderboardConfig;
    private RewardConfig rewardConfig;

    private TimeFormatter timeFormatter;
    private DateFormatter dateFormatter;

    private DatabaseExecutor databaseExecutor;
    private DatabaseManager databaseManager;
    private DatabaseTableManager databaseTableManager;

    private PlayerDataRepository playerDataRepository;

    private PlayerDataService playerDataService;
    private PlayerInfoService playerInfoService;
    private LeaderboardService leaderboardService;
    private PlaytimeService playtimeService;
    private AutoSaveService autoSaveService;
    private CooldownService cooldownService;
    private RewardService rewardService;

    private PlayerConnectionListener playerConnectionListener;
    private PlaytimeCommand playtimeCommand;
    private AdminCommand adminCommand;
    private PlaytimePlaceholderExpansion placeholderExpansion;
    /**
     * True only after the current expansion's register call returned true; checked together with
     * placeholderExpansion before unregistering or skipping a re-registration.
     */
    private boolean placeholderApiRegistered;

    @Override
    public void onEnable() {
        // Set before anything else so objects built below can already reach the plugin through
        // getInstance.
        instance = this;

        printStartupHeader();

        // Configs load before the formatters and the database objects below, because those take
        // the loaded managers as constructor arguments.
        configManager = new ConfigManager(this);
        configManager.load();

        databaseConfig = new DatabaseConfig(this);
        databaseConfig.load();

        formatManager = new FormatManager(this);
        formatManager.load();

        languageManager = new LanguageManager(this);
        languageManager.load();

        leaderboardConfig = new LeaderboardConfig(this);
        leaderboardConfig.load();

        rewardConfig = new RewardConfig(this);
        rewardConfig.load();

        timeFormatter = new TimeFormatter(formatManager);
        dateFormatter = new DateFormatter(this, formatManager);

        getLogger().info("Language: " + languageManager.getLoadedLanguage());
        getLogger().info("Configured storage: " + databaseConfig.getStorageType());

        // The executor is started before the database manager exists, so asynchronous work queued
        // during initialization has a running executor.
        databaseExecutor = new DatabaseExecutor(this);
        databaseExecutor.start();

        databaseManager = new DatabaseManager(this, databaseConfig);

        // A failed initialization disables the plugin and returns, so no table manager, repository
        // or service is created and their fields stay null for onDisable.
        try {
            databaseManager.initialize();
        } catch (SQLException exception) {
            disableBecauseOfDatabaseError(
                    "Could not initialize the database.",
                    exception
            );
            return;
        }

        databaseTableManager = new DatabaseTableManager(this, databaseManager);

        // When table creation is turned off, the tables are expected to exist already; the summary
        // later reports them as EXTERNAL instead of READY.
        if (databaseConfig.shouldCreateTables()) {
            try {
                databaseTableManager.createTables();
            } catch (SQLException exception) {
                disableBecauseOfDatabaseError(
                        "Could not create database tables.",
                        exception
                );
                return;
            }
        } else {
            getLogger().info("Automatic database table creation is disabled.");
        }

        playerDataRepository = new PlayerDataRepository(this, databaseManager);

        playerDataService = new PlayerDataService(
                this,
                playerDataRepository
        );

        playerInfoService = new PlayerInfoService(this);
        leaderboardService = new LeaderboardService(this);
        cooldownService = new CooldownService(this);
        rewardService = new RewardService(this);

        playerConnectionListener = new PlayerConnectionListener(
                this,
                playerDataService
        );

        // Registered before the loop below so that players joining from now on go through the
        // listener, while the loop covers players who were already online when the plugin was
        // enabled, as after a reload.
        getServer().getPluginManager().registerEvents(
                playerConnectionListener,
                this
        );

        for (Player player : getServer().getOnlinePlayers()) {
            playerConnectionListener.loadConnectedPlayer(player, false);
        }

        // Tracking and auto-save start only after the online players' data has been loaded by the
        // loop above.
        playtimeService = new PlaytimeService(this, playerDataService);
        playtimeService.start();

        autoSaveService = new AutoSaveService(this, playerDataService);
        autoSaveService.start();

        // registerCommands has already disabled the plugin when it returns false, so returning
        // here skips the placeholder setup, the summary and the leaderboard preload.
        if (!registerCommands()) {
            return;
        }

        reloadPlaceholderApi();

        printStartupSummary();

        scheduleLeaderboardPreload();
    }

    /**
     * The preload is deferred with runTask to a later server tick instead of running inside
     * onEnable; the module check here avoids scheduling a task that would do nothing.
     */
    private void scheduleLeaderboardPreload() {
        if (!configManager.isModuleEnabled("leaderboard")) {
            return;
        }

        getServer().getScheduler().runTask(this, this::preloadLeaderboard);
    }

    /**
     * By the time this task runs, the plugin may have been disabled or the module switched off, so
     * both are checked again before the refresh is started.
     */
    private void preloadLeaderboard() {
        if (!isEnabled()) {
            return;
        }

        if (!configManager.isModuleEnabled("leaderboard")) {
            return;
        }

        getLogger().info("Preloading leaderboard asynchronously...");

        // Only the outcome is logged; on failure the root cause is printed, for example "timeout"
        // from an exception wrapping an SQLException whose message is "timeout".
        leaderboardService.refreshLeaderboardAsync().whenComplete(
                (leaderboard, throwable) -> {
                    if (throwable != null) {
                        getLogger().warning(
                                "Could not preload leaderboard."
                        );
                        getLogger().warning(
                                "Reason: " + getRootCauseMessage(throwable)
                        );
                        return;
                    }

                    getLogger().info(
                            "Leaderboard preloaded with "
                                    + leaderboard.size()
                                    + " player(s)."
                    );
                }
        );
    }

    /**
     * Both commands are looked up before either executor is set, so a missing /talrolia entry
     * leaves /playtime without an executor as well. Returns false after disabling the plugin when
     * either one is absent.
     */
    private boolean registerCommands() {
        PluginCommand playtime = getCommand("playtime");

        if (playtime == null) {
            getLogger().severe(
                    "Could not register the /playtime command."
            );
            getLogger().severe(
                    "The command is missing from plugin.yml."
            );

            getServer().getPluginManager().disablePlugin(this);
            return false;
        }

        PluginCommand talroLia = getCommand("talrolia");

        if (talroLia == null) {
            getLogger().severe(
                    "Could not register the /talrolia command."
            );
            getLogger().severe(
                    "The command is missing from plugin.yml."
            );

            getServer().getPluginManager().disablePlugin(this);
            return false;
        }

        playtimeCommand = new PlaytimeCommand(this);
        playtime.setExecutor(playtimeCommand);

        adminCommand = new AdminCommand(this);
        talroLia.setExecutor(adminCommand);

        getLogger().info("Registered command: /playtime");
        getLogger().info("Registered command: /talrolia");

        return true;
    }

    /**
     * Brings the expansion into line with the current "placeholder-api" module setting and the
     * presence of an enabled PlaceholderAPI plugin, and may be called again later. Turning the
     * module off or losing the plugin unregisters any existing expansion.
     */
    public void reloadPlaceholderApi() {
        boolean shouldBeEnabled = configManager.isModuleEnabled(
                "placeholder-api"
        );

        if (!shouldBeEnabled) {
            unregisterPlaceholderApi();

            getLogger().info("PlaceholderAPI integration is disabled.");
            return;
        }

        Plugin placeholderApi = getServer().getPluginManager().getPlugin(
                "PlaceholderAPI"
        );

        if (placeholderApi == null || !placeholderApi.isEnabled()) {
            unregisterPlaceholderApi();

            getLogger().info(
                    "PlaceholderAPI was not found. Integration will remain disabled."
            );
            return;
        }

        // An expansion that is already registered is kept, which prevents a second registration on
        // a repeated call.
        if (placeholderExpansion != null && placeholderApiRegistered) {
            return;
        }

        // Clears any half-set state, such as an expansion reference left without the registered
        // flag, before a fresh instance is created.
        unregisterPlaceholderApi();

        try {
            PlaytimePlaceholderExpansion expansion =
                    new PlaytimePlaceholderExpansion(this);

            boolean registered = expansion.register();

            // On a false result the fields are left cleared by the call above, so
            // isPlaceholderApiRegistered reports false.
            if (!registered) {
                getLogger().warning(
                        "PlaceholderAPI expansion could not be registered."
                );
                return;
            }

            placeholderExpansion = expansion;
            placeholderApiRegistered = true;

            getLogger().info(
                    "PlaceholderAPI expansion registered successfully."
            );
        } catch (Exception exception) {
            // Any exception from construction or registration resets both fields, so the plugin
            // keeps running without the integration.
            placeholderExpansion = null;
            placeholderApiRegistered = false;

            getLogger().warning(
                    "Could not register PlaceholderAPI integration."
            );
            getLogger().warning(
                    "Reason: " + getRootCauseMessage(exception)
            );
        }
    }

    /**
     * Calls unregister only when an expansion is both present and flagged as registered. The
     * fields are cleared afterwards in every case, including when unregister throws, so a later
     * reload starts from a clean state.
     */
    private void unregisterPlaceholderApi() {
        if (
                placeholderExpansion != null
                        && placeholderApiRegistered
        ) {
            try {
                placeholderExpansion.unregister();

                getLogger().info(
                        "PlaceholderAPI expansion unregistered successfully."
                );
            } catch (Exception exception) {
                getLogger().warning(
                        "Could not unregister PlaceholderAPI expansion."
                );
                getLogger().warning(
                        "Reason: " + getRootCauseMessage(exception)
                );
            }
        }

        placeholderExpansion = null;
        placeholderApiRegistered = false;
    }

    /**
     * Also runs when the plugin is disabled from inside onEnable, so every field may still be null
     * and is checked before use.
     */
    @Override
    public void onDisable() {
        getLogger().info("========================================");
        getLogger().info("Stopping talroLia...");

        // The expansion is removed first, before the services it reads from are stopped.
        unregisterPlaceholderApi();

        // Auto-save and tracking are stopped before the final save below, so no scheduled task
        // saves or changes player data while shutdown proceeds.
        if (autoSaveService != null) {
            autoSaveService.stop();
        }

        if (playtimeService != null) {
            playtimeService.stop();
        }

        if (rewardService != null) {
            rewardService.clear();
        }

        if (
                databaseExecutor != null
                        && databaseExecutor.isRunning()
        ) {
            getLogger().info(
                    "Waiting for asynchronous database tasks..."
            );
            // The executor is shut down before the cached data is saved, and by the log message
            // this waits for queued database tasks.
            databaseExecutor.shutdown();
        }

        if (playerDataService != null) {
            // Defaults to true, so cached data is saved unless "playtime.save-on-shutdown" is
            // explicitly set to false.
            boolean saveOnShutdown = getConfig().getBoolean(
                    "playtime.save-on-shutdown",
                    true
            );

            if (saveOnShutdown) {
                getLogger().info("Saving cached player data...");
                playerDataService.shutdown();
            }
        }

        if (leaderboardService != null) {
            leaderboardService.invalidateCache();
        }

        if (playerConnectionListener != null) {
            playerConnectionListener.clearSessions();
        }

        if (cooldownService != null) {
            cooldownService.clearAll();
        }

        // The connection is closed last because the save and the executor shutdown above may still
        // need it.
        if (databaseManager != null) {
            databaseManager.shutdown();
        }

        instance = null;

        getLogger().info("talroLia disabled successfully.");
        getLogger().info("========================================");
    }

    private void printStartupHeader() {
        getLogger().info("========================================");
        getLogger().info("           talroLia v1.0.0");
        getLogger().info("========================================");
        getLogger().info("Starting talroLia...");
    }

    /**
     * Only reached after the database initialized and both commands registered, which is why
     * "Connected" and "REGISTERED" are printed without a check.
     */
    private void printStartupSummary() {
        getLogger().info("----------------------------------------");
        getLogger().info(
                "Storage: " + databaseManager.getStorageType()
        );
        getLogger().info("Database: Connected");
        getLogger().info(
                "Database Executor: "
                        + status(
                        databaseExecutor != null
                                && databaseExecutor.isRunning()
                )
        );
        getLogger().info(
                "Automatic Table Creation: "
                        + status(databaseConfig.shouldCreateTables())
        );
        // READY means tables were created or verified during startup; EXTERNAL means creation was
        // turned off and the tables are managed elsewhere.
        getLogger().info(
                "Tables: "
                        + (
                        databaseConfig.shouldCreateTables()
                                ? "READY"
                                : "EXTERNAL"
                )
        );
        getLogger().info("Formats: Loaded");
        getLogger().info("Leaderboard Config: Loaded");
        getLogger().info("Rewards Config: Loaded");
        getLogger().info(
                "Language: " + languageManager.getLoadedLanguage()
        );
        getLogger().info("Playtime Command: REGISTERED");
        getLogger().info("Admin Command: REGISTERED");
        getLogger().info(
                "Playtime Tracking: "
                        + status(
                        playtimeService != null
                                && playtimeService.isRunning()
                )
        );
        getLogger().info(
                "Auto-Save: "
                        + status(
                        autoSaveService != null
                                && autoSaveService.isRunning()
                )
        );

        // The interval line is printed only when auto-save is actually running.
        if (
                autoSaveService != null
                        && autoSaveService.isRunning()
        ) {
            getLogger().info(
                    "Auto-Save Interval: "
                            + autoSaveService.getIntervalSeconds()
                            + "s"
            );
        }

        getLogger().info(
                "Join Tracking: "
                        + status(
                        configManager.isModuleEnabled(
                                "join-tracking"
                        )
                )
        );
        getLogger().info(
                "Leaderboard: "
                        + status(
                        configManager.isModuleEnabled(
                                "leaderboard"
                        )
                )
        );
        // Reflects whether registration succeeded, not just whether the module is enabled in the
        // config.
        getLogger().info(
                "PlaceholderAPI: "
                        + status(
                        placeholderApiRegistered
                )
        );
        getLogger().info(
                "Rewards: "
                        + status(
                        configManager.isModuleEnabled(
                                "rewards"
                        )
                )
        );
        getLogger().info(
                "Cooldowns: "
                        + status(
                        configManager.isModuleEnabled(
                                "cooldowns"
                        )
                )
        );
        getLogger().info("----------------------------------------");
        getLogger().info("talroLia enabled successfully!");
        getLogger().info("========================================");
    }

    /**
     * Maps a boolean to the label used in the summary, for example true to "ENABLED".
     */
    private String status(boolean enabled) {
        return enabled
                ? "ENABLED"
                : "DISABLED";
    }

    /**
     * Follows getCause until it returns null and reports the innermost exception's message. A
     * blank or missing message falls back to the exception's simple class name, for example
     * "NullPointerException".
     */
    private String getRootCauseMessage(Throwable throwable) {
        Throwable current = throwable;

        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage();

        if (message == null || message.isBlank()) {
            return current.getClass().getSimpleName();
        }

        return message;
    }

    /**
     * Logs the reason and stack trace, then disables the plugin, which runs onDisable. Callers
     * must return right afterwards, because the fields that come later in onEnable are never
     * created.
     */
    private void disableBecauseOfDatabaseError(
            String message,
            SQLException exception
    ) {
        getLogger().severe("----------------------------------------");
        getLogger().severe(message);
        getLogger().severe(
                "Reason: " + exception.getMessage()
        );
        getLogger().severe(
                "talroLia will be disabled to prevent data loss."
        );
        getLogger().severe("----------------------------------------");

        exception.printStackTrace();

        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Returns null before onEnable has run and after onDisable has finished.
     */
    public static Main getInstance() {
        return instance;
    }

    /**
     * The getters below return the fields as they are, so anything created after a failed startup
     * step is still null.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    public FormatManager getFormatManager() {
        return formatManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public LeaderboardConfig getLeaderboardConfig() {
        return leaderboardConfig;
    }

    public RewardConfig getRewardConfig() {
        return rewardConfig;
    }

    public TimeFormatter getTimeFormatter() {
        return timeFormatter;
    }

    public DateFormatter getDateFormatter() {
        return dateFormatter;
    }

    public DatabaseExecutor getDatabaseExecutor() {
        return databaseExecutor;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public DatabaseTableManager getDatabaseTableManager() {
        return databaseTableManager;
    }

    public PlayerDataRepository getPlayerDataRepository() {
        return playerDataRepository;
    }

    public PlayerDataService getPlayerDataService() {
        return playerDataService;
    }

    public PlayerInfoService getPlayerInfoService() {
        return playerInfoService;
    }

    public LeaderboardService getLeaderboardService() {
        return leaderboardService;
    }

    public PlaytimeService getPlaytimeService() {
        return playtimeService;
    }

    public AutoSaveService getAutoSaveService() {
        return autoSaveService;
    }

    public CooldownService getCooldownService() {
        return cooldownService;
    }

    public RewardService getRewardService() {
        return rewardService;
    }

    public PlayerConnectionListener getPlayerConnectionListener() {
        return playerConnectionListener;
    }

    public PlaytimeCommand getPlaytimeCommand() {
        return playtimeCommand;
    }

    public AdminCommand getAdminCommand() {
        return adminCommand;
    }

    /**
     * Null whenever the integration is disabled, PlaceholderAPI is missing, or registration
     * failed.
     */
    public PlaytimePlaceholderExpansion getPlaceholderExpansion() {
        return placeholderExpansion;
    }

    public boolean isPlaceholderApiRegistered() {
        return placeholderApiRegistered;
    }
}

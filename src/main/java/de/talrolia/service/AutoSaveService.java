/*
 * Runs a repeating Bukkit task that calls save, which starts saveAllAsync, attaches a completion
 * callback and returns without waiting. The AtomicBoolean saving is shared between the main thread
 * that starts a save and whichever thread completes the future. It keeps at most one save in
 * flight: a timer run that finds it set is skipped. start, stop and restart manage the single task
 * handle, and restart is how a changed interval or enabled setting takes effect.
 */
package de.talrolia.service;

import de.talrolia.Main;

import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.scheduler.BukkitTask;

/**
 * Periodically persists cached player data.
 *
 * Important:
 * The scheduler must not block the main server thread with synchronous database
 * transactions and must not overlap multiple save operations. Therefore callers
 * are rejected while another save is already running.
 *
 * Settings:
 *
 * settings:
 *   auto-save:
 *     enabled: true
 *     interval: 300
 */
public final class AutoSaveService {

    private final Main plugin;
    private final PlayerDataService playerDataService;

    /**
     * Set while a save is in flight and cleared when its future completes or fails to start.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);

    /**
     * Null whenever no timer is scheduled; isRunning reports this.
     */
    private BukkitTask autoSaveTask;

    public AutoSaveService(Main plugin, PlayerDataService playerDataService) {
        this.plugin = plugin;
        this.playerDataService = playerDataService;
    }

    public void start() {
        if (!isEnabled()) {
            plugin.getLogger().info("Auto-Save is disabled.");

            return;
        }

        // A second start while a task exists is ignored, so new settings need restart, which stops
        // the task first.
        if (autoSaveTask != null) {
            return;
        }

        long intervalSeconds = getIntervalSeconds();
        // Twenty ticks per second: the default 300 seconds gives 6000 ticks, and the 10-second
        // floor gives 200.
        long intervalTicks = intervalSeconds * 20L;

        // runTaskTimer runs save on the main thread, first after one full interval rather than at
        // once.
        autoSaveTask = plugin.getServer()
                .getScheduler()
                .runTaskTimer(
                        plugin,
                        this::save,
                        intervalTicks,
                        intervalTicks
                );

        plugin.getLogger().info(
                "Auto-Save started with an interval of "
                        + intervalSeconds
                        + " second(s)."
        );
    }

    public void save() {
        // The empty-cache check comes before claiming the flag, so this early return has nothing
        // to release.
        if (playerDataService.getCacheSize() <= 0) {
            debug("Auto-Save skipped because the cache is empty.");

            return;
        }

        // compareAndSet claims the flag atomically, so two overlapping callers cannot both start a
        // save.
        if (!saving.compareAndSet(false, true)) {
            debug("Auto-Save skipped because another save is still running.");

            return;
        }

        long startTime = System.currentTimeMillis();

        int cachedPlayers = playerDataService.getCacheSize();

        debug(
                "Starting asynchronous Auto-Save for "
                        + cachedPlayers
                        + " cached player(s)..."
        );

        try {
            playerDataService.saveAllAsync()
                    .whenComplete((ignored, throwable) -> {
                        // The flag is released first, so both the failure and success paths free
                        // it for the next run.
                        saving.set(false);

                        long duration = System.currentTimeMillis() - startTime;

                        if (throwable != null) {
                            Throwable cause = unwrap(throwable);

                            plugin.getLogger().severe(
                                    "Asynchronous Auto-Save failed: "
                                            + cause.getMessage()
                            );

                            cause.printStackTrace();

                            return;
                        }

                        debug(
                                "Asynchronous Auto-Save completed in "
                                        + duration
                                        + "ms."
                        );
                    });
        } catch (RuntimeException exception) {
            // If saveAllAsync throws before returning a future, the callback is never attached;
            // without this reset every later save would be skipped.
            saving.set(false);

            plugin.getLogger().severe(
                    "Could not start asynchronous Auto-Save: "
                            + exception.getMessage()
            );

            exception.printStackTrace();
        }
    }

    public void stop() {
        if (autoSaveTask == null) {
            return;
        }

        autoSaveTask.cancel();
        autoSaveTask = null;

        plugin.getLogger().info("Auto-Save stopped.");
    }

    public void restart() {
        stop();
        start();
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("settings.auto-save.enabled", true);
    }

    public long getIntervalSeconds() {
        long interval = plugin.getConfig().getLong("settings.auto-save.interval", 300L);

        // Values below 10 are raised to 10, so an interval of 3 runs every 10 seconds.
        return Math.max(10L, interval);
    }

    public boolean isRunning() {
        return autoSaveTask != null;
    }

    public boolean isSaving() {
        return saving.get();
    }

    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;

        // Strips nested CompletionException wrappers so the log shows the underlying cause,
        // stopping at a wrapper that has no cause.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }

        return current;
    }

    private void debug(String message) {
        if (!plugin.getConfigManager().isDebugEnabled()) {
            return;
        }

        plugin.getLogger().info("[AutoSave] " + message);
    }
}

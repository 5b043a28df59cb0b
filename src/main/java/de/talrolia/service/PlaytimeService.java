/*
 * Credits online players' playtime from a repeating Bukkit timer. For each tracked UUID it keeps
 * the System.nanoTime of its last accounting and the leftover nanoseconds below one second. Each
 * tick converts the elapsed time plus that leftover into whole seconds, adds them to the cached
 * PlayerData and carries the rest forward. Time counts only while the task exists and the playtime
 * module is enabled: startTracking begins a player, stopTracking credits the final interval, and
 * rewards are checked whenever whole seconds are added. The two plain HashMaps have no locking and
 * are shared between the timer callback and the public methods.
 */
package de.talrolia.service;

import de.talrolia.Main;
import de.talrolia.model.PlayerData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracks the playtime of online players and adds elapsed time to their cached data.
 *
 * <p>Sub-second remainders are kept per player so that no time is lost between
 * update intervals.</p>
 */
public final class PlaytimeService {

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private final Main plugin;
    private final PlayerDataService playerDataService;

    /**
     * Monotonic timestamp of the last accounting per tracked player; a key here is what marks a
     * player as tracked.
     */
    private final Map<UUID, Long> lastUpdateNanos = new HashMap<>();
    /**
     * Nanoseconds below one whole second not yet credited, always in the range 0 to 999,999,999
     * after an update.
     */
    private final Map<UUID, Long> remainderNanos = new HashMap<>();

    private BukkitTask playtimeTask;

    public PlaytimeService(Main plugin, PlayerDataService playerDataService) {
        this.plugin = plugin;
        this.playerDataService = playerDataService;
    }

    public void start() {
        if (!plugin.getConfigManager().isModuleEnabled("playtime")) {
            plugin.getLogger().info("Playtime module is disabled.");
            return;
        }

        // Already running; this guard prevents a second timer from being scheduled.
        if (playtimeTask != null) {
            return;
        }

        long updateIntervalSeconds = plugin.getConfig()
                .getLong("playtime.update-interval", 1L);

        // A missing, zero or negative interval is raised to one second.
        if (updateIntervalSeconds < 1L) {
            updateIntervalSeconds = 1L;
        }

        // Uses 20 ticks per second, so a 5-second interval becomes 100 ticks; the first run comes
        // one full interval after start.
        long intervalTicks = updateIntervalSeconds * 20L;

        lastUpdateNanos.clear();
        remainderNanos.clear();

        playtimeTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                this::updatePlaytime,
                intervalTicks,
                intervalTicks
        );

        // Must come after playtimeTask is assigned, because isTrackingEnabled requires a non-null
        // task and startTracking would otherwise do nothing.
        startTrackingLoadedOnlinePlayers();

        plugin.getLogger().info(
                "Playtime tracking started with an interval of "
                        + updateIntervalSeconds
                        + " second(s)."
        );
    }

    private void startTrackingLoadedOnlinePlayers() {
        if (!isTrackingEnabled()) {
            return;
        }

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            Optional<PlayerData> cachedData = playerDataService.getCached(uuid);

            // Only players whose data is already cached are tracked here.
            if (cachedData.isEmpty()) {
                continue;
            }

            startTracking(uuid);
        }
    }

    public void startTracking(UUID uuid) {
        if (!isTrackingEnabled()) {
            return;
        }

        // Resets both values, so calling this again for a player already tracked drops the time
        // not yet credited since the last update.
        lastUpdateNanos.put(uuid, System.nanoTime());
        remainderNanos.put(uuid, 0L);

        debug("Started playtime tracking for " + uuid);
    }

    public void stopTracking(PlayerData playerData) {
        UUID uuid = playerData.getUuid();

        // Both entries are removed even when tracking is disabled, so no stale state remains.
        Long previousUpdate = lastUpdateNanos.remove(uuid);
        long previousRemainder = remainderNanos.getOrDefault(uuid, 0L);
        remainderNanos.remove(uuid);

        if (previousUpdate == null || !isTrackingEnabled()) {
            return;
        }

        long currentTime = System.nanoTime();
        long elapsedNanos = currentTime - previousUpdate;

        if (elapsedNanos <= 0L) {
            return;
        }

        // The returned remainder is discarded. For example, 0.4 s left over plus 1.7 s elapsed
        // adds 2 seconds and the final 0.1 s is lost.
        addElapsedTime(playerData, elapsedNanos, previousRemainder);

        debug("Stopped playtime tracking for " + uuid);
    }

    public void forgetPlayer(UUID uuid) {
        lastUpdateNanos.remove(uuid);
        remainderNanos.remove(uuid);

        debug("Forgot playtime tracking for " + uuid);
    }

    private void updatePlaytime() {
        // Disabling the module clears all tracking; re-enabling it does not resume anyone until
        // startTracking is called for them again.
        if (!isTrackingEnabled()) {
            lastUpdateNanos.clear();
            remainderNanos.clear();
            return;
        }

        long currentTime = System.nanoTime();
        // A copy of the keys, because forgetPlayer removes entries while the loop is running.
        Set<UUID> trackedUuids = new HashSet<>(lastUpdateNanos.keySet());

        for (UUID uuid : trackedUuids) {
            Long previousUpdate = lastUpdateNanos.get(uuid);

            if (previousUpdate == null) {
                continue;
            }

            Optional<PlayerData> optionalData = playerDataService.getCached(uuid);

            if (optionalData.isEmpty()) {
                /*
                 * The cache no longer contains the player, so stop tracking them.
                 */
                forgetPlayer(uuid);
                continue;
            }

            PlayerData playerData = optionalData.get();
            long elapsedNanos = currentTime - previousUpdate;
            // The timestamp advances before the elapsed check, so a non-positive delta is skipped
            // without affecting the next interval.
            lastUpdateNanos.put(uuid, currentTime);

            if (elapsedNanos <= 0L) {
                continue;
            }

            long previousRemainder = remainderNanos.getOrDefault(uuid, 0L);
            long newRemainder = addElapsedTime(
                    playerData,
                    elapsedNanos,
                    previousRemainder
            );

            remainderNanos.put(uuid, newRemainder);
        }

        // Drops remainders whose player no longer has a timestamp.
        remainderNanos.keySet().removeIf(uuid -> !lastUpdateNanos.containsKey(uuid));
    }

    private long addElapsedTime(
            PlayerData playerData,
            long elapsedNanos,
            long previousRemainder
    ) {
        // For example, a remainder of 600,000,000 plus 1,700,000,000 elapsed gives 2,300,000,000,
        // which adds 2 seconds and carries 300,000,000.
        long totalNanos = previousRemainder + elapsedNanos;
        long elapsedSeconds = totalNanos / NANOS_PER_SECOND;
        long newRemainder = totalNanos % NANOS_PER_SECOND;

        if (elapsedSeconds > 0L) {
            playerData.addPlaytime(elapsedSeconds);
            // Rewards are checked only when at least one whole second was added.
            checkPlaytimeRewards(playerData);
        }

        return newRemainder;
    }

    private void checkPlaytimeRewards(PlayerData playerData) {
        if (!plugin.getConfigManager().isModuleEnabled("rewards")) {
            return;
        }

        Player player = plugin.getServer().getPlayer(playerData.getUuid());

        // Rewards go only to a player who is currently online.
        if (player == null || !player.isOnline()) {
            return;
        }

        RewardService rewardService = plugin.getRewardService();

        if (rewardService == null) {
            return;
        }

        rewardService.checkRewards(player, playerData);
    }

    public void stop() {
        if (playtimeTask == null) {
            return;
        }

        /*
         * Account for the latest elapsed interval before the task is cancelled.
         */
        updatePlaytime();

        // Cancelled only after the final update above has credited the last partial interval.
        playtimeTask.cancel();
        playtimeTask = null;

        lastUpdateNanos.clear();
        remainderNanos.clear();

        plugin.getLogger().info("Playtime tracking stopped.");
    }

    public void restart() {
        stop();
        // Restarting rereads the interval and the module flag from config, and re-tracks online
        // players whose data is cached.
        start();
    }

    public boolean isRunning() {
        return playtimeTask != null;
    }

    private boolean isTrackingEnabled() {
        // Tracking requires both a scheduled task and the playtime module to be enabled.
        return playtimeTask != null
                && plugin.getConfigManager().isModuleEnabled("playtime");
    }

    private void debug(String message) {
        if (!plugin.getConfigManager().isDebugEnabled()) {
            return;
        }

        plugin.getLogger().info("[Playtime] " + message);
    }
}

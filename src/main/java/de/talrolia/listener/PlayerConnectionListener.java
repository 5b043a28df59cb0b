/*
 * Tracks each player's connection and loads their data without blocking the server. A join, or a
 * manual load of a player who is already online, records a session start time and a fresh
 * generation number, then asks PlayerDataService to load the data asynchronously. The result is
 * handed back to the server thread, where it is applied only if the player is still online and the
 * generation still matches. On quit the listener clears per-player service state, computes the
 * session length, records the quit and unloads the data with or without saving. Both maps are
 * keyed by UUID, and entries are removed with remove(key, value) so that older asynchronous work
 * never deletes a newer connection's entries.
 */
package de.talrolia.listener;

import de.talrolia.Main;
import de.talrolia.model.PlayerData;
import de.talrolia.service.PlayerDataService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles asynchronous player loading and session based join/quit tracking.
 * The listener keeps a per-connection generation number so delayed asynchronous
 * work from an earlier connection is not applied after a quick reconnect.
 */
public final class PlayerConnectionListener implements Listener {

    private final Main plugin;
    private final PlayerDataService playerDataService;
    /**
     * Start time in epoch milliseconds of each player's current session, used for session lengths
     * and as a second guard when loaded data is applied.
     */
    private final Map<UUID, Long> sessionStartTimes = new ConcurrentHashMap<>();
    /**
     * Generation of each player's latest connection; asynchronous callbacks compare the generation
     * they captured against this value to learn whether they still belong to the live connection.
     */
    private final Map<UUID, Long> connectionGenerations = new ConcurrentHashMap<>();
    /**
     * One counter shared by all players, so every load gets a unique, rising number: a join gets
     * 1, a quick reconnect gets 2, and a late callback carrying 1 no longer matches.
     */
    private final AtomicLong connectionSequence = new AtomicLong();

    public PlayerConnectionListener(Main plugin, PlayerDataService playerDataService) {
        this.plugin = plugin;
        this.playerDataService = playerDataService;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        loadConnectedPlayer(event.getPlayer(), true);
    }

    /**
     * Starts loading a player which is already connected. The normal join event
     * uses this too.
     */
    public void loadConnectedPlayer(Player player, boolean registerJoin) {
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        long sessionStartTime = System.currentTimeMillis();
        // Both entries are written before the load starts, so a quit or reconnect during loading
        // sees and replaces them.
        long connectionGeneration = connectionSequence.incrementAndGet();

        sessionStartTimes.put(uuid, sessionStartTime);
        connectionGenerations.put(uuid, connectionGeneration);

        // The callback may run on whichever thread completes the future, so both success and
        // failure are passed to the server thread through runTask, where the Bukkit player API is
        // used.
        playerDataService.loadPlayerAsync(player).whenComplete((playerData, throwable) -> {
            // No task can be scheduled once the plugin is disabled.
            if (!plugin.isEnabled()) {
                return;
            }

            plugin.getServer().getScheduler().runTask(plugin, () -> handleLoadedPlayer(
                    uuid,
                    playerName,
                    sessionStartTime,
                    connectionGeneration,
                    registerJoin,
                    playerData,
                    throwable
            ));
        });
    }

    /**
     * Runs on the server thread and takes one of three paths: the load failed, the connection is
     * stale, or the data is applied.
     */
    private void handleLoadedPlayer(
            UUID uuid,
            String playerName,
            long sessionStartTime,
            long connectionGeneration,
            boolean registerJoin,
            PlayerData playerData,
            Throwable throwable
    ) {
        if (throwable != null) {
            // These conditional removes drop only this attempt's values, so a newer connection's
            // entries survive.
            sessionStartTimes.remove(uuid, sessionStartTime);
            connectionGenerations.remove(uuid, connectionGeneration);

            // The real cause is extracted so that the log shows its message rather than that of
            // the CompletionException wrapper.
            Throwable cause = unwrap(throwable);
            plugin.getLogger().severe("Could not load player data for " + playerName + ".");
            plugin.getLogger().severe("Reason: " + cause.getMessage());
            cause.printStackTrace();
            return;
        }

        Player currentPlayer = plugin.getServer().getPlayer(uuid);
        Long currentGeneration = connectionGenerations.get(uuid);
        boolean currentConnection = currentGeneration != null && currentGeneration == connectionGeneration;

        // The player left or reconnected while loading. Playtime and reward state are forgotten
        // only when this attempt is still current, because otherwise a newer connection owns that
        // state.
        if (currentPlayer == null || !currentPlayer.isOnline() || !currentConnection) {
            sessionStartTimes.remove(uuid, sessionStartTime);
            if (plugin.getPlaytimeService() != null && currentConnection) {
                plugin.getPlaytimeService().forgetPlayer(uuid);
            }
            if (currentConnection && plugin.getRewardService() != null) {
                plugin.getRewardService().forgetPlayer(uuid);
            }

            // The check passed to the unload re-reads the generation map when it is evaluated, so
            // it reflects a reconnect that happens while unloading. The generation entry is then
            // removed only if it still holds this attempt's value.
            playerDataService.unloadPlayerAsync(uuid, () -> isCurrentGeneration(uuid, connectionGeneration))
                    .thenAccept(unloaded -> {
                        if (!unloaded) {
                            plugin.getLogger().warning(
                                    "Player data for " + playerName + " could not be unloaded after the player left during asynchronous loading."
                            );
                        }
                        connectionGenerations.remove(uuid, connectionGeneration);
                    });
            return;
        }

        // Even when the generation matches, nothing is applied if the session entry is missing or
        // was replaced with another start time.
        Long currentSessionStart = sessionStartTimes.get(uuid);
        if (currentSessionStart == null || currentSessionStart != sessionStartTime) {
            return;
        }

        // A manual load with registerJoin false starts tracking without raising the join count.
        if (registerJoin && plugin.getConfigManager().isModuleEnabled("join-tracking")) {
            playerData.registerJoin(sessionStartTime);
        }

        if (plugin.getPlaytimeService() != null) {
            plugin.getPlaytimeService().startTracking(uuid);
        }

        debug("Connected player loaded: " + playerName
                + " | Generation: " + connectionGeneration
                + " | Register join: " + registerJoin
                + " | Joins: " + playerData.getJoinCount());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // This is read before any cleanup. Null means no load was started for this player, or the
        // sessions were cleared.
        Long connectionGeneration = connectionGenerations.get(uuid);

        if (plugin.getCooldownService() != null) {
            plugin.getCooldownService().clearPlayer(uuid);
        }
        if (plugin.getRewardService() != null) {
            plugin.getRewardService().forgetPlayer(uuid);
        }

        long currentTime = System.currentTimeMillis();
        // The length must be computed before the start time is removed on the next line; removing
        // it first would always give 0.
        long sessionSeconds = calculateSessionSeconds(uuid, currentTime);
        sessionStartTimes.remove(uuid);

        // An empty cache means loading has not finished; the pending callback then finds the
        // player offline and unloads the data itself.
        PlayerData playerData = playerDataService.getCached(uuid).orElse(null);
        if (playerData == null) {
            if (plugin.getPlaytimeService() != null) {
                plugin.getPlaytimeService().forgetPlayer(uuid);
            }
            debug("Player quit before player data finished loading: " + playerName);
            return;
        }

        if (plugin.getPlaytimeService() != null) {
            plugin.getPlaytimeService().stopTracking(playerData);
        }

        if (plugin.getConfigManager().isModuleEnabled("join-tracking")) {
            playerData.registerQuit(currentTime, sessionSeconds);
        }

        // Saving on quit is the default when the key is missing.
        boolean saveOnQuit = plugin.getConfig().getBoolean("playtime.save-on-quit", true);
        if (saveOnQuit) {
            if (connectionGeneration == null) {
                playerDataService.unloadPlayerAsync(uuid).thenAccept(unloaded -> {
                    if (!unloaded) {
                        plugin.getLogger().warning(
                                "Player data for " + playerName + " could not be unloaded because saving failed."
                        );
                    }
                });
            } else {
                // The generation is copied into a primitive for the lambda, and its entry is
                // removed only after a successful unload.
                long quitGeneration = connectionGeneration;
                playerDataService.unloadPlayerAsync(uuid, () -> isCurrentGeneration(uuid, quitGeneration))
                        .thenAccept(unloaded -> {
                            if (!unloaded) {
                                plugin.getLogger().warning(
                                        "Player data for " + playerName + " could not be unloaded because saving failed."
                                );
                                return;
                            }
                            connectionGenerations.remove(uuid, quitGeneration);
                        });
            }
        } else {
            // The data is dropped only when no newer connection has taken over, so a quick
            // reconnect keeps its freshly loaded data.
            if (connectionGeneration == null || isCurrentGeneration(uuid, connectionGeneration)) {
                playerDataService.unloadPlayerWithoutSave(uuid);
            }
            if (connectionGeneration != null) {
                connectionGenerations.remove(uuid, connectionGeneration);
            }
        }

        debug("Player quit: " + playerName
                + " | Generation: " + connectionGeneration
                + " | Session: " + sessionSeconds + " seconds"
                + " | Save on quit: " + saveOnQuit);
    }

    private boolean isCurrentGeneration(UUID uuid, long generation) {
        Long currentGeneration = connectionGenerations.get(uuid);
        return currentGeneration != null && currentGeneration == generation;
    }

    /**
     * Integer division truncates: a session started 12,500 ms ago reports 12. Math.max turns a
     * negative elapsed time, from a clock set backwards, into 0.
     */
    public long getCurrentSessionSeconds(UUID uuid) {
        Long startTime = sessionStartTimes.get(uuid);
        if (startTime == null) {
            return 0L;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        return Math.max(0L, elapsed / 1000L);
    }

    /**
     * Uses the caller's timestamp, so the quit time and the session length recorded together
     * agree.
     */
    private long calculateSessionSeconds(UUID uuid, long currentTime) {
        Long startTime = sessionStartTimes.get(uuid);
        if (startTime == null) {
            return 0L;
        }
        long elapsed = currentTime - startTime;
        return Math.max(0L, elapsed / 1000L);
    }

    /**
     * Once both maps are empty, any callback still pending finds no generation and takes the stale
     * path.
     */
    public void clearSessions() {
        sessionStartTimes.clear();
        connectionGenerations.clear();
    }

    /**
     * Peels off nested CompletionException layers, but stops at a layer that has no cause.
     */
    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private void debug(String message) {
        if (!plugin.getConfigManager().isDebugEnabled()) {
            return;
        }
        plugin.getLogger().info("[Connection] " + message);
    }
}

/*
 * Keeps one live PlayerData object per UUID in a concurrent map. On first access it loads that
 * object from the repository, or creates a new record and stores it at once, and then hands the
 * same instance to every later lookup so edits made anywhere are shared. Synchronous methods do
 * their database work on the calling thread. The Async variants answer from the cache when they
 * can and otherwise run the same synchronous code on the database executor, wrapping SQLException
 * in CompletionException. Saving writes only dirty objects, and an entry is unloaded only after
 * saving leaves it clean and only if the map still holds that exact instance.
 */
package de.talrolia.service;

import de.talrolia.Main;
import de.talrolia.database.DatabaseExecutor;
import de.talrolia.database.PlayerDataRepository;
import de.talrolia.model.PlayerData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;

/**
 * Handles player data loading, caching, saving and unloading.
 */
public final class PlayerDataService {

    /**
     * Upper bound on save rounds per unload and on full save passes at shutdown; another round
     * runs only when the object became dirty again during the previous save.
     */
    private static final int MAX_UNLOAD_SAVE_ATTEMPTS = 3;

    private final Main plugin;
    private final PlayerDataRepository repository;
    private final DatabaseExecutor databaseExecutor;

    /**
     * Shared across threads, with the live objects callers mutate as values; loadPlayer keeps it
     * at one instance per UUID by inserting with putIfAbsent.
     */
    private final Map<UUID, PlayerData> cache = new ConcurrentHashMap<>();

    public PlayerDataService(Main plugin, PlayerDataRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
        // The executor is read once here, so the plugin must already have created it when this
        // service is constructed.
        this.databaseExecutor = plugin.getDatabaseExecutor();
    }

    /**
     * Synchronously loads a player from the database or creates a new record.
     *
     * <p>Use {@link #loadPlayerAsync(Player)} whenever this method may be called from
     * the main server thread (for example during {@code PlayerJoinEvent}).</p>
     */
    public PlayerData loadPlayer(Player player) throws SQLException {
        UUID uuid = player.getUniqueId();
        String name = player.getName();

        return loadPlayer(uuid, name);
    }

    /**
     * Does blocking database calls on the calling thread. The stored name is overwritten with the
     * current one on every return path, so a renamed player's cached object picks up the new name.
     */
    private PlayerData loadPlayer(UUID uuid, String currentPlayerName) throws SQLException {
        PlayerData cached = cache.get(uuid);

        if (cached != null) {
            cached.setPlayerName(currentPlayerName);
            return cached;
        }

        // Only a cache miss reaches the database; two threads can both get here for the same UUID.
        Optional<PlayerData> optionalData = repository.loadByUuid(uuid);
        PlayerData playerData;

        if (optionalData.isPresent()) {
            playerData = optionalData.get();
            playerData.setPlayerName(currentPlayerName);
        } else {
            long now = System.currentTimeMillis();

            // The current time in milliseconds is the creation timestamp handed to the new record.
            playerData = PlayerData.createNew(
                    uuid,
                    currentPlayerName,
                    now
            );

            /*
             * New players are stored right away.
             */
            repository.save(playerData);
        }

        // This settles the race described above: if another thread cached an instance first, that
        // one wins and the object just loaded is dropped. For example, threads A and B both miss
        // the cache; A inserts, B's putIfAbsent returns A's object, and B refreshes the name on it
        // and returns it.
        PlayerData previous = cache.putIfAbsent(uuid, playerData);

        if (previous != null) {
            previous.setPlayerName(currentPlayerName);
            return previous;
        }

        debug("Loaded player into cache: " + currentPlayerName + " (" + uuid + ")");
        return playerData;
    }

    /**
     * Loads a player asynchronously and returns the cached or newly created data object.
     */
    public CompletableFuture<PlayerData> loadPlayerAsync(Player player) {
        UUID uuid = player.getUniqueId();
        String currentPlayerName = player.getName();

        // A cache hit is answered on the calling thread with an already completed future, without
        // queuing work on the executor.
        PlayerData cached = cache.get(uuid);

        if (cached != null) {
            cached.setPlayerName(currentPlayerName);
            return CompletableFuture.completedFuture(cached);
        }

        // On a miss the whole load runs on the executor, including a second cache check inside
        // loadPlayer; an SQLException makes the future complete exceptionally.
        return databaseExecutor.supplyAsync(() -> {
            try {
                return loadPlayer(uuid, currentPlayerName);
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    /**
     * Returns cached player data without touching the database.
     */
    public Optional<PlayerData> getCached(UUID uuid) {
        return Optional.ofNullable(cache.get(uuid));
    }

    public Optional<PlayerData> getCached(Player player) {
        return getCached(player.getUniqueId());
    }

    public boolean isCached(UUID uuid) {
        return cache.containsKey(uuid);
    }

    /**
     * Returns a live, read-only view of the cache.
     */
    public Collection<PlayerData> getCachedPlayers() {
        // The view reflects later loads and unloads. Only the collection is read-only; the
        // PlayerData objects in it are the live, mutable instances.
        return Collections.unmodifiableCollection(cache.values());
    }

    public int getCacheSize() {
        return cache.size();
    }

    /**
     * Loads player data from the repository.
     *
     * <p>The cache is checked first, so the method returns the currently modified
     * live object when one exists.</p>
     */
    public Optional<PlayerData> getPlayerData(UUID uuid) throws SQLException {
        PlayerData cached = cache.get(uuid);

        if (cached != null) {
            return Optional.of(cached);
        }

        // A repository result is returned without being cached. It is therefore a separate object
        // from any instance loaded into the cache later, and saveAll and the unload methods never
        // write it.
        return repository.loadByUuid(uuid);
    }

    public Optional<PlayerData> getPlayerData(String playerName) throws SQLException {
        // The cache is searched by name, ignoring case, before falling back to the repository's
        // name lookup.
        Optional<PlayerData> cachedByName = findCachedByName(playerName);

        if (cachedByName.isPresent()) {
            return cachedByName;
        }

        return repository.loadByName(playerName);
    }

    /**
     * Asynchronous variant of {@link #getPlayerData(UUID)}.
     */
    public CompletableFuture<Optional<PlayerData>> getPlayerDataAsync(UUID uuid) {
        PlayerData cached = cache.get(uuid);

        if (cached != null) {
            return CompletableFuture.completedFuture(Optional.of(cached));
        }

        return databaseExecutor.supplyAsync(() -> {
            try {
                return repository.loadByUuid(uuid);
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    /**
     * Asynchronous variant of {@link #getPlayerData(String)}.
     */
    public CompletableFuture<Optional<PlayerData>> getPlayerDataAsync(String playerName) {
        Optional<PlayerData> cachedByName = findCachedByName(playerName);

        if (cachedByName.isPresent()) {
            return CompletableFuture.completedFuture(cachedByName);
        }

        return databaseExecutor.supplyAsync(() -> {
            try {
                return repository.loadByName(playerName);
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    /**
     * Linear scan over every cached value. The first match in the map's unspecified iteration
     * order wins, so if two cached names differ only in case, either one may be returned.
     */
    private Optional<PlayerData> findCachedByName(String playerName) {
        for (PlayerData playerData : cache.values()) {
            if (playerData.getPlayerName().equalsIgnoreCase(playerName)) {
                return Optional.of(playerData);
            }
        }

        return Optional.empty();
    }

    /**
     * Synchronously writes a player data object to the database.
     *
     * <p>If the object is not dirty, no database operation is performed.</p>
     */
    public void savePlayer(PlayerData playerData) throws SQLException {
        // Clean objects return without any database call, and updatedAt is stamped only when a
        // write actually happens.
        if (!playerData.isDirty()) {
            return;
        }

        // Set before the write so the new timestamp is persisted in the same save.
        playerData.setUpdatedAt(System.currentTimeMillis());
        repository.save(playerData);
    }

    /**
     * Saves the cached player data of a player when dirty.
     */
    public void savePlayer(UUID uuid) throws SQLException {
        PlayerData playerData = cache.get(uuid);

        // A UUID that is not cached is a no-op, even when the database holds a record for it.
        if (playerData == null) {
            return;
        }

        savePlayer(playerData);
    }

    /**
     * Asynchronously saves dirty player data.
     */
    public CompletableFuture<Void> savePlayerAsync(PlayerData playerData) {
        // Checking here avoids queuing a task for a clean object; savePlayer checks again on the
        // executor because another save may have run in between.
        if (!playerData.isDirty()) {
            return CompletableFuture.completedFuture(null);
        }

        return databaseExecutor.runAsync(() -> {
            try {
                savePlayer(playerData);
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    /**
     * Asynchronously saves a dirty cached player by UUID.
     */
    public CompletableFuture<Void> savePlayerAsync(UUID uuid) {
        PlayerData playerData = cache.get(uuid);

        if (playerData == null || !playerData.isDirty()) {
            return CompletableFuture.completedFuture(null);
        }

        return savePlayerAsync(playerData);
    }

    /**
     * Saves all dirty player data objects without removing them from the cache.
     */
    public void saveAll() {
        // These counters only feed the debug summary at the end.
        int saved = 0;
        int failed = 0;
        int stillDirty = 0;

        // Iterates the live concurrent map, so entries added or removed during the loop may or may
        // not be visited.
        for (PlayerData playerData : cache.values()) {
            if (!playerData.isDirty()) {
                continue;
            }

            try {
                savePlayer(playerData);
                saved++;

                // The object was modified while it was being written; it counts in both saved and
                // stillDirty and is picked up again by a later pass.
                if (playerData.isDirty()) {
                    stillDirty++;
                }
            } catch (SQLException exception) {
                // A failure does not stop the loop; that object stays dirty for a later save.
                failed++;
                plugin.getLogger().severe(
                        "Could not save player data for "
                                + playerData.getPlayerName()
                                + ": "
                                + exception.getMessage()
                );
            }
        }

        debug("Cache save completed. Saved: " + saved
                + ", Still dirty: " + stillDirty
                + ", Failed: " + failed);
    }

    /**
     * Asynchronously saves all dirty player data objects.
     */
    public CompletableFuture<Void> saveAllAsync() {
        // Per-player failures are logged inside saveAll, not rethrown, so the future completes
        // normally even when some saves failed.
        return databaseExecutor.runAsync(this::saveAll);
    }

    /**
     * Saves and removes one player from the cache after a confirmed successful save.
     */
    public boolean unloadPlayer(UUID uuid) {
        PlayerData playerData = cache.get(uuid);

        if (playerData == null) {
            // Nothing cached counts as already unloaded.
            return true;
        }

        // Blocks the calling thread for up to three database writes.
        boolean saved = saveUntilClean(playerData, MAX_UNLOAD_SAVE_ATTEMPTS);

        if (!saved) {
            plugin.getLogger().warning(
                    "Player data for "
                            + playerData.getPlayerName()
                            + " could not be safely unloaded because unsaved changes remain."
            );

            return false;
        }

        // The two-argument remove deletes the entry only while it still maps to this exact
        // instance, so a newer instance loaded meanwhile survives.
        boolean removed = cache.remove(uuid, playerData);

        if (!removed) {
            PlayerData current = cache.get(uuid);

            // A different instance means a newer load took the slot; this object's data is already
            // saved, so the unload counts as successful.
            if (current != null && current != playerData) {
                debug("Skipped removal of an outdated cache instance for "
                        + playerData.getPlayerName());

                return true;
            }

            // True only when someone else already emptied the slot.
            return current == null;
        }

        debug("Saved and removed player from cache: " + playerData.getPlayerName());
        return true;
    }

    /**
     * Returns true once the object is clean and false on any SQLException, which is not retried.
     * With a limit of 3: round 1 saves but the object changed meanwhile, round 2 saves and it is
     * clean, so the result is true.
     */
    private boolean saveUntilClean(PlayerData playerData, int maximumAttempts) {
        // Clamps the limit so that zero or a negative count still makes one save attempt.
        int safeMaximumAttempts = Math.max(1, maximumAttempts);

        for (int attempt = 1; attempt <= safeMaximumAttempts; attempt++) {
            if (!playerData.isDirty()) {
                return true;
            }

            try {
                savePlayer(playerData);
            } catch (SQLException exception) {
                plugin.getLogger().severe(
                        "Could not save player data for "
                                + playerData.getPlayerName()
                                + ": "
                                + exception.getMessage()
                );

                return false;
            }

            if (!playerData.isDirty()) {
                return true;
            }

            debug("Player data changed during save for "
                    + playerData.getPlayerName()
                    + ". Retrying save ("
                    + attempt
                    + "/"
                    + safeMaximumAttempts
                    + ").");
        }

        // Reports the flag as it stands after the last round.
        return !playerData.isDirty();
    }

    /**
     * Asynchronously saves and, when still valid, unloads a player from the cache.
     */
    public CompletableFuture<Boolean> unloadPlayerAsync(UUID uuid) {
        // A supplier that always returns true, so removal is never vetoed.
        return unloadPlayerAsync(uuid, () -> true);
    }

    /**
     * Saves player data first and only removes it from memory when the supplied
     * validation still permits it.
     *
     * <p>The callback lets callers prevent removal when the unload request has
     * become outdated while the asynchronous database task was queued or running.</p>
     */
    public CompletableFuture<Boolean> unloadPlayerAsync(
            UUID uuid,
            BooleanSupplier shouldUnload
    ) {
        // The instance is captured on the caller's thread. The task later compares against it, so
        // an instance reloaded while the task waits stays cached.
        PlayerData playerData = cache.get(uuid);

        if (playerData == null) {
            return CompletableFuture.completedFuture(true);
        }

        return databaseExecutor.supplyAsync(() -> {
            boolean saved = saveUntilClean(
                    playerData,
                    MAX_UNLOAD_SAVE_ATTEMPTS
            );

            if (!saved) {
                plugin.getLogger().warning(
                        "Player data for "
                                + playerData.getPlayerName()
                                + " could not be safely unloaded because unsaved changes remain."
                );

                return false;
            }

            // The supplier runs on the executor thread after the save. A veto still returns true,
            // because the data is saved and simply stays cached.
            if (!shouldUnload.getAsBoolean()) {
                debug("Saved player data but skipped cache removal for "
                        + playerData.getPlayerName()
                        + " because the unload request became outdated.");

                return true;
            }

            boolean removed = cache.remove(uuid, playerData);

            if (removed) {
                debug("Saved and removed player from cache: "
                        + playerData.getPlayerName());

                return true;
            }

            PlayerData current = cache.get(uuid);

            if (current != null && current != playerData) {
                debug("Skipped removal of an outdated cache instance for "
                        + playerData.getPlayerName());

                return true;
            }

            return current == null;
        });
    }

    /**
     * Removes a player from the cache without saving dirty data.
     */
    public boolean unloadPlayerWithoutSave(UUID uuid) {
        // Removal comes first and nothing is written, so dirty changes are lost; the method
        // returns true on every path.
        PlayerData playerData = cache.remove(uuid);

        if (playerData == null) {
            return true;
        }

        if (playerData.isDirty()) {
            debug("Discarding unsaved cached changes for "
                    + playerData.getPlayerName()
                    + " because saving on unload is disabled.");
        }

        debug("Removed player from cache without saving: "
                + playerData.getPlayerName());

        return true;
    }

    /**
     * Saves remaining dirty data and removes only entries that are confirmed clean.
     */
    public void shutdown() {
        // Up to three full save passes, stopping early once no cached object is dirty.
        for (int attempt = 1; attempt <= MAX_UNLOAD_SAVE_ATTEMPTS; attempt++) {
            saveAll();

            boolean dirtyEntriesRemain = cache.values().stream()
                    .anyMatch(PlayerData::isDirty);

            if (!dirtyEntriesRemain) {
                break;
            }

            debug("Dirty player data remains after shutdown save pass "
                    + attempt
                    + ".");
        }

        // Only clean entries are dropped; objects still dirty stay in the map and are counted in
        // the warning.
        cache.entrySet().removeIf(entry ->
                !entry.getValue().isDirty()
        );

        if (!cache.isEmpty()) {
            plugin.getLogger().warning(
                    cache.size()
                            + " player data entries could not be safely removed from the cache because they still contain unsaved changes."
            );

            return;
        }

        debug("Player cache shut down successfully.");
    }

    private void debug(String message) {
        // The config is consulted on every message, so turning debug on or off takes effect
        // immediately; callers still build the message string even when it is discarded.
        if (!plugin.getConfigManager().isDebugEnabled()) {
            return;
        }

        plugin.getLogger().info("[PlayerData] " + message);
    }
}

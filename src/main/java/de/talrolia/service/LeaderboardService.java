/*
 * Keeps the leaderboard as an unmodifiable list in a volatile field that each refresh replaces
 * whole, so any thread reading the field gets one consistent snapshot. refreshLeaderboard loads
 * rows through the repository and, if configured, keeps only players online at capture time, then
 * stores the list and stamps the time. getLeaderboard reuses the stored list while isCacheValid
 * holds and otherwise refreshes synchronously. The async path captures online UUIDs on the calling
 * thread and then runs the query on the plugin's database executor. The getCached methods only
 * read the stored list, while getPage, getPageCount and getPosition go through getLeaderboard and
 * may query the database.
 */
package de.talrolia.service;

import de.talrolia.Main;
import de.talrolia.config.LeaderboardConfig;
import de.talrolia.database.PlayerDataRepository;
import de.talrolia.model.PlayerData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * Provides cached leaderboard access for commands, pagination, and placeholders.
 *
 * PlaceholderAPI must never query the database directly. The in-memory cache
 * makes placeholder requests fast and thread-safe.
 */
public final class LeaderboardService {

    private final Main plugin;
    private final PlayerDataRepository repository;
    private final LeaderboardConfig leaderboardConfig;

    private volatile List<PlayerData> cachedLeaderboard = Collections.emptyList();
    /**
     * Zero means no list has been stored; isCacheValid and getCacheAgeSeconds both treat it that
     * way.
     */
    private volatile long cacheCreatedAt;

    public LeaderboardService(Main plugin) {
        this.plugin = plugin;
        this.repository = plugin.getPlayerDataRepository();
        this.leaderboardConfig = plugin.getLeaderboardConfig();
    }

    /**
     * Returns the leaderboard.
     *
     * Uses the cache if enabled and still valid.
     */
    public List<PlayerData> getLeaderboard() throws SQLException {
        // A disabled module returns an empty list here without clearing the stored list, unlike
        // the refresh methods.
        if (!plugin.getConfigManager().isModuleEnabled("leaderboard")) {
            return Collections.emptyList();
        }

        if (isCacheValid()) {
            return cachedLeaderboard;
        }

        // An invalid cache means a synchronous database query on the calling thread.
        return refreshLeaderboard();
    }

    /**
     * Reloads the leaderboard cache from the database.
     *
     * This method is synchronous. For normal server operation, use
     * {@link #refreshLeaderboardAsync()} from scheduled tasks or placeholder
     * services.
     */
    public List<PlayerData> refreshLeaderboard() throws SQLException {
        if (!plugin.getConfigManager().isModuleEnabled("leaderboard")) {
            invalidateCache();
            return Collections.emptyList();
        }

        boolean includeOfflinePlayers = leaderboardConfig.isOfflinePlayersIncluded();

        // When offline players are included, the private overload never reads the set, so an empty
        // one is passed and the server is not asked for online players.
        Set<UUID> onlinePlayers = includeOfflinePlayers
                ? Collections.emptySet()
                : captureOnlinePlayerUuids();

        return refreshLeaderboard(onlinePlayers);
    }

    /**
     * Reloads the leaderboard cache using an already captured online-player
     * snapshot.
     *
     * Keeping this method private prevents accidental calls from the database
     * executor thread to Bukkit's player methods.
     */
    private List<PlayerData> refreshLeaderboard(Set<UUID> onlinePlayers)
            throws SQLException {

        // Repeated here because the async path reaches this method directly on the executor,
        // without passing through the public overload's check.
        if (!plugin.getConfigManager().isModuleEnabled("leaderboard")) {
            invalidateCache();
            return Collections.emptyList();
        }

        int maximumEntries = leaderboardConfig.getMaximumEntries();
        boolean includeZeroPlaytime = leaderboardConfig.isZeroPlaytimeIncluded();
        boolean includeOfflinePlayers = leaderboardConfig.isOfflinePlayersIncluded();

        /*
         * Offline players are removed afterwards, so a limited query could
         * leave too few online players. The whole candidate set is loaded
         * and the limit is applied while filtering.
         */
        int databaseLimit = includeOfflinePlayers
                ? maximumEntries
                : 0;

        // Positions are list indexes plus one, so the order returned by loadLeaderboard is the
        // ranking; with offline players excluded and a maximum of 10, the limit passed is 0 and
        // the filter stops at the tenth online player.
        List<PlayerData> loadedPlayers = repository.loadLeaderboard(
                databaseLimit,
                includeZeroPlaytime
        );

        List<PlayerData> leaderboard;

        if (includeOfflinePlayers) {
            // Copied into a new list so the stored list does not share the list returned by the
            // repository.
            leaderboard = new ArrayList<>(loadedPlayers);
        } else {
            leaderboard = filterOnlinePlayers(
                    loadedPlayers,
                    onlinePlayers,
                    maximumEntries
            );
        }

        // Writing the wrapped list to the volatile field publishes it, so concurrent readers see
        // either the old list or the new one, never a partial one.
        cachedLeaderboard = Collections.unmodifiableList(leaderboard);
        cacheCreatedAt = System.currentTimeMillis();

        debug(
                "Leaderboard cache refreshed with "
                        + cachedLeaderboard.size()
                        + " player(s). | Include offline: "
                        + includeOfflinePlayers
        );

        return cachedLeaderboard;
    }

    private Set<UUID> captureOnlinePlayerUuids() {
        Set<UUID> onlinePlayers = new HashSet<>();

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            onlinePlayers.add(player.getUniqueId());
        }

        // Set.copyOf gives an immutable set that can be handed to the executor thread while the
        // server's player list keeps changing.
        return Set.copyOf(onlinePlayers);
    }

    private List<PlayerData> filterOnlinePlayers(
            List<PlayerData> loadedPlayers,
            Set<UUID> onlinePlayers,
            int maximumEntries
    ) {
        if (onlinePlayers.isEmpty()) {
            return new ArrayList<>();
        }

        List<PlayerData> filtered = new ArrayList<>();

        for (PlayerData playerData : loadedPlayers) {
            if (!onlinePlayers.contains(playerData.getUuid())) {
                continue;
            }

            filtered.add(playerData);

            // A maximum of zero or less means no cap; with a maximum of 3, the loop stops right
            // after the third online match.
            if (maximumEntries > 0
                    && filtered.size() >= maximumEntries) {
                break;
            }
        }

        return filtered;
    }

    /**
     * Reloads the leaderboard cache asynchronously.
     *
     * The returned future is completed on the database executor thread.
     */
    public CompletableFuture<List<PlayerData>> refreshLeaderboardAsync() {
        if (!plugin.getConfigManager().isModuleEnabled("leaderboard")) {
            invalidateCache();
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        boolean includeOfflinePlayers = leaderboardConfig.isOfflinePlayersIncluded();

        Set<UUID> onlinePlayers = includeOfflinePlayers
                ? Collections.emptySet()
                : captureOnlinePlayerUuids();

        // The captured set is passed into the lambda, so the executor thread does not call
        // Bukkit's player methods.
        return plugin.getDatabaseExecutor()
                .supplyAsync(() -> refreshLeaderboardUnchecked(onlinePlayers));
    }

    private List<PlayerData> refreshLeaderboardUnchecked(Set<UUID> onlinePlayers) {
        try {
            return refreshLeaderboard(onlinePlayers);
        } catch (SQLException exception) {
            // The supplier cannot throw a checked SQLException, so it is wrapped, and the returned
            // future then completes exceptionally with that wrapper.
            throw new IllegalStateException(
                    "Could not refresh leaderboard.",
                    exception
            );
        }
    }

    /**
     * Returns the current cache without touching the database.
     */
    public List<PlayerData> getCachedLeaderboard() {
        return cachedLeaderboard;
    }

    /**
     * Returns one cached leaderboard entry.
     *
     * @param position one-based position, such as 1 for the top player
     */
    public PlayerData getCachedEntry(int position) {
        if (position <= 0) {
            return null;
        }

        // Reading the field once means the size check and get use the same list even if a refresh
        // swaps it in between; position 1 maps to index 0.
        List<PlayerData> snapshot = cachedLeaderboard;

        int index = position - 1;

        if (index >= snapshot.size()) {
            return null;
        }

        return snapshot.get(index);
    }

    /**
     * Returns the cached leaderboard position of a player.
     *
     * @return one-based position or -1 when unavailable
     */
    public int getCachedPosition(PlayerData playerData) {
        if (playerData == null) {
            return -1;
        }

        // A linear scan by UUID, so the result is the player's place in this snapshot only.
        List<PlayerData> snapshot = cachedLeaderboard;

        for (int index = 0; index < snapshot.size(); index++) {
            PlayerData entry = snapshot.get(index);

            if (entry.getUuid().equals(playerData.getUuid())) {
                return index + 1;
            }
        }

        return -1;
    }

    /**
     * @param page one-based page number
     */
    public List<PlayerData> getPage(int page) throws SQLException {
        List<PlayerData> leaderboard = getLeaderboard();

        if (leaderboard.isEmpty()) {
            return Collections.emptyList();
        }

        int entriesPerPage = leaderboardConfig.getEntriesPerPage();
        // Pages below 1 are treated as page 1; with 10 per page and 25 entries, page 3 spans
        // indexes 20 to 25 and page 4 is empty.
        int safePage = Math.max(1, page);

        int fromIndex = (safePage - 1) * entriesPerPage;

        if (fromIndex >= leaderboard.size()) {
            return Collections.emptyList();
        }

        int toIndex = Math.min(fromIndex + entriesPerPage, leaderboard.size());

        // List.copyOf returns a page that stays the same even after a later refresh replaces the
        // stored list.
        return List.copyOf(leaderboard.subList(fromIndex, toIndex));
    }

    public int getPageCount() throws SQLException {
        int entries = getLeaderboard().size();

        if (entries <= 0) {
            return 0;
        }

        int entriesPerPage = leaderboardConfig.getEntriesPerPage();

        // Ceiling division: 25 entries at 10 per page gives 3 pages.
        return (entries + entriesPerPage - 1) / entriesPerPage;
    }

    /**
     * @return one-based leaderboard position or -1
     */
    public int getPosition(PlayerData playerData) throws SQLException {
        List<PlayerData> leaderboard = getLeaderboard();

        for (int index = 0; index < leaderboard.size(); index++) {
            PlayerData entry = leaderboard.get(index);

            if (entry.getUuid().equals(playerData.getUuid())) {
                return index + 1;
            }
        }

        return -1;
    }

    public void invalidateCache() {
        cachedLeaderboard = Collections.emptyList();
        // Resetting the timestamp to zero makes the next getLeaderboard call refresh, and until
        // then getCachedEntry finds nothing.
        cacheCreatedAt = 0L;

        debug("Leaderboard cache invalidated.");
    }

    public boolean isCacheValid() {
        // With caching disabled, every getLeaderboard call queries the database.
        if (!leaderboardConfig.isCacheEnabled()) {
            return false;
        }

        if (cacheCreatedAt <= 0L) {
            return false;
        }

        long cacheDuration = leaderboardConfig.getCacheDuration();

        if (cacheDuration <= 0L) {
            return false;
        }

        long age = System.currentTimeMillis() - cacheCreatedAt;

        // The duration is in seconds: with 60, a list stored 59999 ms ago is still valid and one
        // stored 60000 ms ago is not.
        return age < cacheDuration * 1000L;
    }

    /**
     * @return cache age in seconds
     */
    public long getCacheAgeSeconds() {
        if (cacheCreatedAt <= 0L) {
            return 0L;
        }

        long age = System.currentTimeMillis() - cacheCreatedAt;

        // Truncates to whole seconds, and Math.max keeps the result at zero if the clock has moved
        // backwards.
        return Math.max(0L, age / 1000L);
    }

    public int getCachedEntryCount() {
        return cachedLeaderboard.size();
    }

    private void debug(String message) {
        if (!plugin.getConfigManager().isDebugEnabled()) {
            return;
        }

        plugin.getLogger().info("[Leaderboard] " + message);
    }
}

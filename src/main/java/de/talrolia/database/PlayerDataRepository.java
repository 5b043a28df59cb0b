/*
 * Reads and writes per-player playtime records and claimed-reward markers through JDBC, taking a
 * fresh connection from the DatabaseManager for each call and closing it with try-with-resources.
 * Each query picks its table name at call time: fixed names for SQLite, otherwise a validated
 * configured prefix plus a base name. The same storage-type check chooses between SQLite and MySQL
 * syntax for upserts and insert-ignore. Rows become PlayerData through one shared column mapper.
 * Saving copies the object's fields under its monitor into a snapshot, writes that snapshot, then
 * reports the snapshot's revision back to the object.
 */
package de.talrolia.database;

import de.talrolia.Main;
import de.talrolia.model.PlayerData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class PlayerDataRepository {

    /**
     * Supplies the database config (table prefix, debug flag) and the logger used after saves.
     */
    private final Main plugin;
    /**
     * Source of every connection and of the storage-type string that decides which SQL dialect and
     * table names are used.
     */
    private final DatabaseManager databaseManager;

    public PlayerDataRepository(
            Main plugin,
            DatabaseManager databaseManager
    ) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /**
     * The table name is interpolated rather than bound because JDBC placeholders cannot stand for
     * identifiers. The name is either a fixed literal or a prefix that passed the character check
     * in getValidatedTablePrefix. Returns an empty Optional when no row matches.
     */
    public Optional<PlayerData> loadByUuid(UUID uuid) throws SQLException {
        String sql = """
                SELECT
                    uuid,
                    player_name,
                    playtime_seconds,
                    join_count,
                    first_join,
                    last_join,
                    last_quit,
                    last_session_seconds,
                    created_at,
                    updated_at
                FROM %s
                WHERE uuid = ?
                LIMIT 1;
                """.formatted(getPlayersTableName());

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            // UUIDs are stored and compared as their canonical string form, the same form save
            // writes.
            statement.setString(1, uuid.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }

                return Optional.of(createPlayerData(resultSet));
            }
        }
    }

    /**
     * Both sides are lower-cased, so "Steve" matches a stored "steve". With no ORDER BY, if
     * several rows share a lower-cased name, this query does not fix which one LIMIT 1 returns.
     */
    public Optional<PlayerData> loadByName(String playerName) throws SQLException {
        String sql = """
                SELECT
                    uuid,
                    player_name,
                    playtime_seconds,
                    join_count,
                    first_join,
                    last_join,
                    last_quit,
                    last_session_seconds,
                    created_at,
                    updated_at
                FROM %s
                WHERE LOWER(player_name) = LOWER(?)
                LIMIT 1;
                """.formatted(getPlayersTableName());

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, playerName);

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }

                return Optional.of(createPlayerData(resultSet));
            }
        }
    }

    /**
     * Results are ordered by playtime descending, with ties broken by lower-cased name ascending.
     * getLeaderboardPosition counts rank by this same rule. A limit of zero or below means no
     * limit: limit -5 is clamped to 0 and returns every row, while limit 10 returns at most 10
     * rows.
     */
    public List<PlayerData> loadLeaderboard(int limit, boolean includeZeroPlaytime) throws SQLException {
        int safeLimit = Math.max(0, limit);

        StringBuilder sql = new StringBuilder("""
                SELECT
                    uuid,
                    player_name,
                    playtime_seconds,
                    join_count,
                    first_join,
                    last_join,
                    last_quit,
                    last_session_seconds,
                    created_at,
                    updated_at
                FROM %s
                """.formatted(getPlayersTableName()));

        // The filter must be appended before ORDER BY for valid SQL. Because the test is "> 0", it
        // also drops rows with negative playtime.
        if (!includeZeroPlaytime) {
            sql.append("WHERE playtime_seconds > 0\n");
        }

        sql.append("""
                ORDER BY
                    playtime_seconds DESC,
                    LOWER(player_name) ASC
                """);

        // When present, LIMIT holds the statement's only placeholder, so it is bound at index 1.
        // This condition and the one guarding setInt must stay identical, or the statement would
        // be left with an unbound placeholder or an out-of-range index.
        if (safeLimit > 0) {
            sql.append("LIMIT ?\n");
        }

        sql.append(";");

        List<PlayerData> players = new ArrayList<>();

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql.toString())
        ) {
            if (safeLimit > 0) {
                statement.setInt(1, safeLimit);
            }

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    players.add(createPlayerData(resultSet));
                }
            }
        }

        return players;
    }

    /**
     * Returns a 1-based rank that matches loadLeaderboard's ordering. Returns -1 when the player
     * has no row, or when zero playtime is excluded and the player has none. This costs two
     * queries: loadByUuid, then a count. Example: the rows are 500s, 300s "alex" and 300s "Bob".
     * For Bob, the 500 row and alex (same playtime, smaller lower-cased name) are counted, so 2 +
     * 1 = 3.
     */
    public long getLeaderboardPosition(UUID uuid, boolean includeZeroPlaytime) throws SQLException {
        Optional<PlayerData> optionalPlayer = loadByUuid(uuid);

        if (optionalPlayer.isEmpty()) {
            return -1L;
        }

        PlayerData playerData = optionalPlayer.get();
        long playtime = playerData.getPlaytimeSeconds();

        if (!includeZeroPlaytime && playtime <= 0L) {
            return -1L;
        }

        // No zero-playtime filter is needed here. Every counted row has playtime at least equal to
        // this player's, and when zeros are excluded that playtime is already known to be above 0.
        String sql = """
                SELECT COUNT(*) + 1 AS position
                FROM %s
                WHERE
                    playtime_seconds > ?
                    OR (
                        playtime_seconds = ?
                        AND LOWER(player_name) < LOWER(?)
                    );
                """.formatted(getPlayersTableName());

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setLong(1, playtime);
            statement.setLong(2, playtime);
            statement.setString(3, playerData.getPlayerName());

            try (ResultSet resultSet = statement.executeQuery()) {
                // An aggregate without GROUP BY yields one row, so this branch only guards an
                // empty result set.
                if (!resultSet.next()) {
                    return -1L;
                }

                return resultSet.getLong("position");
            }
        }
    }

    /**
     * The snapshot is taken before any database work, so the write sees one consistent set of
     * values even if the object changes meanwhile. The dialect-specific statement inserts a new
     * row or overwrites every column of an existing one, created_at included.
     */
    public void save(PlayerData playerData) throws SQLException {
        PlayerDataSnapshot snapshot = createSnapshot(playerData);
        String sql = isSQLite()
                ? createSQLiteSaveSql()
                : createMySQLSaveSql();

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            bindPlayerSnapshot(statement, snapshot);

            statement.executeUpdate();
        }

        // The revision passed here is the one captured with the snapshot, not the object's current
        // revision. The returned flag is used only in the debug log below.
        boolean markedClean = playerData.markCleanIfRevision(snapshot.revision());

        if (plugin.getDatabaseConfig().isDatabaseDebugEnabled()) {
            plugin.getLogger().info(
                    "[Database] Saved player "
                            + snapshot.playerName()
                            + " ("
                            + snapshot.uuid()
                            + ") | Revision: "
                            + snapshot.revision()
                            + " | Clean: "
                            + markedClean
            );
        }
    }

    /**
     * SQLite upsert: excluded.* refers to the values of the row that failed to insert. ON
     * CONFLICT(uuid) requires a unique or primary-key constraint on uuid in the table.
     */
    private String createSQLiteSaveSql() {
        return """
                INSERT INTO %s (
                    uuid,
                    player_name,
                    playtime_seconds,
                    join_count,
                    first_join,
                    last_join,
                    last_quit,
                    last_session_seconds,
                    created_at,
                    updated_at
                )
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                
                ON CONFLICT(uuid) DO UPDATE SET
                    player_name = excluded.player_name,
                    playtime_seconds = excluded.playtime_seconds,
                    join_count = excluded.join_count,
                    first_join = excluded.first_join,
                    last_join = excluded.last_join,
                    last_quit = excluded.last_quit,
                    last_session_seconds = excluded.last_session_seconds,
                    created_at = excluded.created_at,
                    updated_at = excluded.updated_at;
                """.formatted(getPlayersTableName());
    }

    /**
     * MySQL upsert: it fires on a collision with any unique or primary key, and VALUES(col) yields
     * the value this statement tried to insert.
     */
    private String createMySQLSaveSql() {
        return """
                INSERT INTO %s (
                    uuid,
                    player_name,
                    playtime_seconds,
                    join_count,
                    first_join,
                    last_join,
                    last_quit,
                    last_session_seconds,
                    created_at,
                    updated_at
                )
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                
                ON DUPLICATE KEY UPDATE
                    player_name = VALUES(player_name),
                    playtime_seconds = VALUES(playtime_seconds),
                    join_count = VALUES(join_count),
                    first_join = VALUES(first_join),
                    last_join = VALUES(last_join),
                    last_quit = VALUES(last_quit),
                    last_session_seconds = VALUES(last_session_seconds),
                    created_at = VALUES(created_at),
                    updated_at = VALUES(updated_at);
                """.formatted(getPlayersTableName());
    }

    /**
     * Indexes 1 to 10 follow the column order shared by both save statements. Changing either
     * column list means changing these indexes to match. The revision field is never bound.
     */
    private void bindPlayerSnapshot(
            PreparedStatement statement,
            PlayerDataSnapshot snapshot
    ) throws SQLException {
        statement.setString(1, snapshot.uuid().toString());
        statement.setString(2, snapshot.playerName());
        statement.setLong(3, snapshot.playtimeSeconds());
        statement.setLong(4, snapshot.joinCount());
        statement.setLong(5, snapshot.firstJoin());
        statement.setLong(6, snapshot.lastJoin());
        statement.setLong(7, snapshot.lastQuit());
        statement.setLong(8, snapshot.lastSessionSeconds());
        statement.setLong(9, snapshot.createdAt());
        statement.setLong(10, snapshot.updatedAt());
    }

    /**
     * Every getter runs inside synchronized(playerData), so a writer that locks the same object
     * cannot slip in between reads. Playtime, updatedAt and the revision therefore come from one
     * state.
     */
    private PlayerDataSnapshot createSnapshot(PlayerData playerData) {
        synchronized (playerData) {
            return new PlayerDataSnapshot(
                    playerData.getUuid(),
                    playerData.getPlayerName(),
                    playerData.getPlaytimeSeconds(),
                    playerData.getJoinCount(),
                    playerData.getFirstJoin(),
                    playerData.getLastJoin(),
                    playerData.getLastQuit(),
                    playerData.getLastSessionSeconds(),
                    playerData.getCreatedAt(),
                    playerData.getUpdatedAt(),
                    playerData.getRevision()
            );
        }
    }

    /**
     * The result is true when at least one row exists for this exact uuid/reward pair. Reward ids
     * are compared as stored, not lower-cased.
     */
    public boolean hasClaimedReward(UUID uuid, String rewardId) throws SQLException {
        String sql = """
                SELECT 1
                FROM %s
                WHERE uuid = ?
                  AND reward_id = ?
                LIMIT 1;
                """.formatted(getClaimedRewardsTableName());

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, uuid.toString());
            statement.setString(2, rewardId);

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * The ignore variants skip a row that would break a table constraint. With a key over uuid and
     * reward_id, a repeated claim writes no row and returns false, while a new claim returns true.
     */
    public boolean claimReward(UUID uuid, String rewardId) throws SQLException {
        String sql = isSQLite()
                ? createSQLiteClaimRewardSql()
                : createMySQLClaimRewardSql();

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, uuid.toString());
            statement.setString(2, rewardId);
            // claimed_at is stored as epoch milliseconds at the moment of the call.
            statement.setLong(3, System.currentTimeMillis());

            return statement.executeUpdate() > 0;
        }
    }

    private String createSQLiteClaimRewardSql() {
        return """
                INSERT OR IGNORE
                INTO %s (
                    uuid,
                    reward_id,
                    claimed_at
                )
                VALUES (?, ?, ?);
                """.formatted(getClaimedRewardsTableName());
    }

    private String createMySQLClaimRewardSql() {
        return """
                INSERT IGNORE
                INTO %s (
                    uuid,
                    reward_id,
                    claimed_at
                )
                VALUES (?, ?, ?);
                """.formatted(getClaimedRewardsTableName());
    }

    /**
     * Collecting into a HashSet drops duplicate ids. A player with no claims gets an empty set,
     * not null.
     */
    public Set<String> loadClaimedRewards(UUID uuid) throws SQLException {
        String sql = """
                SELECT reward_id
                FROM %s
                WHERE uuid = ?;
                """.formatted(getClaimedRewardsTableName());

        Set<String> rewardIds = new HashSet<>();

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, uuid.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    rewardIds.add(resultSet.getString("reward_id"));
                }
            }
        }

        return rewardIds;
    }

    /**
     * Returns the number of claim rows deleted, which is 0 when the player had none.
     */
    public int resetClaimedRewards(UUID uuid) throws SQLException {
        String sql = """
                DELETE FROM %s
                WHERE uuid = ?;
                """.formatted(getClaimedRewardsTableName());

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, uuid.toString());

            return statement.executeUpdate();
        }
    }

    /**
     * Returns true only if that single claim existed and was removed.
     */
    public boolean resetClaimedReward(UUID uuid, String rewardId) throws SQLException {
        String sql = """
                DELETE FROM %s
                WHERE uuid = ?
                  AND reward_id = ?;
                """.formatted(getClaimedRewardsTableName());

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, uuid.toString());
            statement.setString(2, rewardId);

            return statement.executeUpdate() > 0;
        }
    }

    /**
     * Removes only the players row; this method leaves rows in the claimed-rewards table
     * untouched.
     */
    public boolean delete(UUID uuid) throws SQLException {
        String sql = """
                DELETE FROM %s
                WHERE uuid = ?;
                """.formatted(getPlayersTableName());

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, uuid.toString());

            return statement.executeUpdate() > 0;
        }
    }

    public boolean exists(UUID uuid) throws SQLException {
        String sql = """
                SELECT 1
                FROM %s
                WHERE uuid = ?
                LIMIT 1;
                """.formatted(getPlayersTableName());

        try (
                Connection connection = databaseManager.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, uuid.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * SQLite ignores the configured prefix and uses fixed names. Other storage types use prefix
     * plus base name, so prefix "tr_" gives "tr_players" and a blank prefix gives "players".
     */
    private String getPlayersTableName() {
        return isSQLite()
                ? "talrolia_players"
                : getValidatedTablePrefix() + "players";
    }

    private String getClaimedRewardsTableName() {
        return isSQLite()
                ? "talrolia_claimed_rewards"
                : getValidatedTablePrefix() + "claimed_rewards";
    }

    /**
     * Surrounding whitespace is trimmed, and a null or blank prefix means no prefix, so " tr_ "
     * becomes "tr_". Any character other than letters, digits or underscore, as in "my-server",
     * throws IllegalStateException. That exception is unchecked, so it passes through the
     * SQLException-only signatures of every query method. The check keeps interpolated table names
     * limited to those characters.
     */
    private String getValidatedTablePrefix() {
        String prefix = plugin.getDatabaseConfig().getTablePrefix();

        if (prefix == null || prefix.isBlank()) {
            return "";
        }

        String trimmedPrefix = prefix.trim();

        if (!trimmedPrefix.matches("[A-Za-z0-9_]+")) {
            throw new IllegalStateException(
                    "Invalid MySQL table prefix '"
                            + prefix
                            + "'. Only letters, numbers and underscores are allowed."
            );
        }

        return trimmedPrefix;
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the server locale, so "sqlite" always becomes
     * "SQLITE". Any other value, unknown ones included, takes the MySQL path.
     */
    private boolean isSQLite() {
        return databaseManager.getStorageType()
                .toUpperCase(Locale.ROOT)
                .equals("SQLITE");
    }

    /**
     * Columns are read by label, so the select lists only need to contain these names, in any
     * order. UUID.fromString throws IllegalArgumentException if a stored uuid is malformed. No
     * revision is read from the row.
     */
    private PlayerData createPlayerData(ResultSet resultSet) throws SQLException {
        UUID uuid = UUID.fromString(resultSet.getString("uuid"));

        return new PlayerData(
                uuid,
                resultSet.getString("player_name"),
                resultSet.getLong("playtime_seconds"),
                resultSet.getLong("join_count"),
                resultSet.getLong("first_join"),
                resultSet.getLong("last_join"),
                resultSet.getLong("last_quit"),
                resultSet.getLong("last_session_seconds"),
                resultSet.getLong("created_at"),
                resultSet.getLong("updated_at")
        );
    }

    /**
     * An immutable copy of the fields that are persisted, plus the revision. The revision is used
     * only after the write and is never stored.
     */
    private record PlayerDataSnapshot(
            UUID uuid,
            String playerName,
            long playtimeSeconds,
            long joinCount,
            long firstJoin,
            long lastJoin,
            long lastQuit,
            long lastSessionSeconds,
            long createdAt,
            long updatedAt,
            long revision
    ) {
    }
}

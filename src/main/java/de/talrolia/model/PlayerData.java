/*
 * Holds one player's persisted statistics in memory, with every mutable field read and written
 * under the object's monitor. All numeric values are clamped to zero or above. Each change to a
 * stored value sets the dirty flag and raises the revision. A saver can read getRevision alongside
 * its snapshot and later call markCleanIfRevision, so changes made during a save keep the object
 * dirty. Setters return early when the new value equals the current one, leaving the revision
 * untouched.
 */
package de.talrolia.model;

import java.util.UUID;

/**
 * Runtime representation of persistent player data.
 *
 * Mutable values are accessed through synchronized methods.
 */
public final class PlayerData {

    private final UUID uuid;
    private String playerName;
    private long playtimeSeconds;
    private long joinCount;
    private long firstJoin;
    private long lastJoin;
    private long lastQuit;
    private long lastSessionSeconds;
    private long createdAt;
    private long updatedAt;
    /**
     * Set by every mutation; cleared by markClean or by a markCleanIfRevision call whose revision
     * matches.
     */
    private boolean dirty;
    /**
     * Counts mutations over the object's lifetime and is never reset, only compared.
     */
    private long revision;

    /**
     * Negative loaded numbers become 0, and the object starts clean at revision 0.
     */
    public PlayerData(
            UUID uuid,
            String playerName,
            long playtimeSeconds,
            long joinCount,
            long firstJoin,
            long lastJoin,
            long lastQuit,
            long lastSessionSeconds,
            long createdAt,
            long updatedAt
    ) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.playtimeSeconds = Math.max(0L, playtimeSeconds);
        this.joinCount = Math.max(0L, joinCount);
        this.firstJoin = Math.max(0L, firstJoin);
        this.lastJoin = Math.max(0L, lastJoin);
        this.lastQuit = Math.max(0L, lastQuit);
        this.lastSessionSeconds = Math.max(0L, lastSessionSeconds);
        this.createdAt = Math.max(0L, createdAt);
        this.updatedAt = Math.max(0L, updatedAt);
        this.dirty = false;
        this.revision = 0L;
    }

    /**
     * firstJoin, createdAt and updatedAt all take currentTime, while joinCount starts at 0, so the
     * first registerJoin brings it to 1. The new object is clean until its first mutation.
     */
    public static PlayerData createNew(UUID uuid, String playerName, long currentTime) {
        return new PlayerData(uuid, playerName, 0L, 0L, currentTime, 0L, 0L, 0L, currentTime, currentTime);
    }

    public synchronized void addPlaytime(long seconds) {
        // Zero or negative amounts are ignored and leave the revision unchanged.
        if (seconds <= 0L) {
            return;
        }
        this.playtimeSeconds += seconds;
        markDirtyInternal();
    }

    /**
     * Removes saved playtime without letting the value drop below zero.
     */
    public synchronized void removePlaytime(long seconds) {
        if (seconds <= 0L) {
            return;
        }
        // With 30 stored and 50 removed, the result is 0. If the value is already 0, nothing
        // changes and the revision stays the same.
        long newPlaytime = Math.max(0L, this.playtimeSeconds - seconds);
        if (newPlaytime == this.playtimeSeconds) {
            return;
        }
        this.playtimeSeconds = newPlaytime;
        markDirtyInternal();
    }

    public synchronized void setPlaytimeSeconds(long playtimeSeconds) {
        long newPlaytime = Math.max(0L, playtimeSeconds);
        if (this.playtimeSeconds == newPlaytime) {
            return;
        }
        this.playtimeSeconds = newPlaytime;
        markDirtyInternal();
    }

    public synchronized void registerJoin(long currentTime) {
        this.joinCount++;
        // firstJoin is filled only when it is not yet positive, for example when it was loaded as
        // 0. lastJoin and updatedAt always move.
        if (this.firstJoin <= 0L) {
            this.firstJoin = currentTime;
        }
        this.lastJoin = currentTime;
        this.updatedAt = currentTime;
        markDirtyInternal();
    }

    public synchronized void registerQuit(long currentTime, long sessionSeconds) {
        // Unlike the setters, this always marks the object dirty, even when the values are the
        // same.
        this.lastQuit = currentTime;
        this.lastSessionSeconds = Math.max(0L, sessionSeconds);
        this.updatedAt = currentTime;
        markDirtyInternal();
    }

    public synchronized void markDirty() {
        markDirtyInternal();
    }

    /**
     * Every persistent mutation increments the revision. This prevents a
     * save from marking newer changes as clean.
     */
    private void markDirtyInternal() {
        this.dirty = true;
        this.revision++;
    }

    public synchronized void markClean() {
        // Clears the flag whatever the current revision is, unlike markCleanIfRevision.
        this.dirty = false;
    }

    /**
     * Marks this object as clean only when no persistent change happened after
     * the saved snapshot was created.
     */
    public synchronized boolean markCleanIfRevision(long savedRevision) {
        // If a snapshot taken at revision 5 is saved after addPlaytime raised the revision to 6,
        // this returns false and the object stays dirty.
        if (this.revision != savedRevision) {
            return false;
        }
        this.dirty = false;
        return true;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized long getRevision() {
        return revision;
    }

    /**
     * Left unsynchronized because the field is final.
     */
    public UUID getUuid() {
        return uuid;
    }

    public synchronized String getPlayerName() {
        return playerName;
    }

    public synchronized long getPlaytimeSeconds() {
        return playtimeSeconds;
    }

    public synchronized long getJoinCount() {
        return joinCount;
    }

    public synchronized long getFirstJoin() {
        return firstJoin;
    }

    public synchronized long getLastJoin() {
        return lastJoin;
    }

    public synchronized long getLastQuit() {
        return lastQuit;
    }

    public synchronized long getLastSessionSeconds() {
        return lastSessionSeconds;
    }

    public synchronized long getCreatedAt() {
        return createdAt;
    }

    public synchronized long getUpdatedAt() {
        return updatedAt;
    }

    public synchronized void setPlayerName(String playerName) {
        // A null name is ignored, and an equal name does not raise the revision.
        if (playerName == null) {
            return;
        }
        if (playerName.equals(this.playerName)) {
            return;
        }
        this.playerName = playerName;
        markDirtyInternal();
    }

    /**
     * Like every setter below, the value is clamped before the unchanged check, so -3 written over
     * 0 changes nothing.
     */
    public synchronized void setJoinCount(long joinCount) {
        long newJoinCount = Math.max(0L, joinCount);
        if (this.joinCount == newJoinCount) {
            return;
        }
        this.joinCount = newJoinCount;
        markDirtyInternal();
    }

    public synchronized void setFirstJoin(long firstJoin) {
        long newFirstJoin = Math.max(0L, firstJoin);
        if (this.firstJoin == newFirstJoin) {
            return;
        }
        this.firstJoin = newFirstJoin;
        markDirtyInternal();
    }

    public synchronized void setLastJoin(long lastJoin) {
        long newLastJoin = Math.max(0L, lastJoin);
        if (this.lastJoin == newLastJoin) {
            return;
        }
        this.lastJoin = newLastJoin;
        markDirtyInternal();
    }

    public synchronized void setLastQuit(long lastQuit) {
        long newLastQuit = Math.max(0L, lastQuit);
        if (this.lastQuit == newLastQuit) {
            return;
        }
        this.lastQuit = newLastQuit;
        markDirtyInternal();
    }

    public synchronized void setLastSessionSeconds(long lastSessionSeconds) {
        long newLastSession = Math.max(0L, lastSessionSeconds);
        if (this.lastSessionSeconds == newLastSession) {
            return;
        }
        this.lastSessionSeconds = newLastSession;
        markDirtyInternal();
    }

    public synchronized void setCreatedAt(long createdAt) {
        long newCreatedAt = Math.max(0L, createdAt);
        if (this.createdAt == newCreatedAt) {
            return;
        }
        this.createdAt = newCreatedAt;
        markDirtyInternal();
    }

    public synchronized void setUpdatedAt(long updatedAt) {
        long newUpdatedAt = Math.max(0L, updatedAt);
        if (this.updatedAt == newUpdatedAt) {
            return;
        }
        this.updatedAt = newUpdatedAt;
        markDirtyInternal();
    }
}

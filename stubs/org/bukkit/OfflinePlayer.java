/*
 * Stand-in for the Paper/Bukkit API interface org.bukkit.OfflinePlayer, not the real one.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();
}

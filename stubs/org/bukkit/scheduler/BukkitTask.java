/*
 * Stand-in for the Paper/Bukkit API interface org.bukkit.scheduler.BukkitTask, not the real one.
 */
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}

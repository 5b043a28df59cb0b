/*
 * Stand-in for the Paper/Bukkit API interface org.bukkit.event.Listener, not the real one.
 */
package org.bukkit.event;

public interface Listener {
}

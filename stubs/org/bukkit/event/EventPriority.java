/*
 * Stand-in for the Paper/Bukkit API enum org.bukkit.event.EventPriority, not the real one: handlers
 * run in this order, MONITOR last.
 */
package org.bukkit.event;

public enum EventPriority {
    NORMAL,
    MONITOR
}

/*
 * Stand-in for the Paper/Bukkit API interface org.bukkit.plugin.Plugin, not the real one.
 */
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}

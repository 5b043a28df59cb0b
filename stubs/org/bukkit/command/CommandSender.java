/*
 * Stand-in for the Paper/Bukkit API interface org.bukkit.command.CommandSender, not the real one.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);
}

/*
 * Stand-in for the Paper/Bukkit API class org.bukkit.Bukkit, not the real one: the static
 * entry point to the one running stand-in Server.
 */
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import java.util.UUID;

public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static Server getServer() {
        return server;
    }

    public static Player getPlayer(UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}

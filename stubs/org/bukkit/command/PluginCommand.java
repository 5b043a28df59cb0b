/*
 * Stand-in for the Paper/Bukkit API class org.bukkit.command.PluginCommand, not the real one: a
 * command declared in plugin.yml, run by the executor the plugin sets.
 */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}

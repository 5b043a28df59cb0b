/*
 * Stand-in for the PlaceholderAPI class me.clip.placeholderapi.expansion.PlaceholderExpansion, not
 * the real one: register and unregister record the expansion in the PlaceholderAPI stand-in.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return placeholderApi().register(this);
    }

    public boolean unregister() {
        return placeholderApi().unregister(this);
    }

    private static PlaceholderAPIPlugin placeholderApi() {
        return (PlaceholderAPIPlugin) Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
    }
}

/*
 * Stand-in for the PlaceholderAPI plugin, not the real one: keeps the registered expansions by
 * identifier and resolves %identifier_params% through them.
 */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public final class PlaceholderAPIPlugin implements Plugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "PlaceholderAPI";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    /**
     * A placeholder with no expansion, or one its expansion does not handle (null), stays as it is.
     */
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }

        matcher.appendTail(result);
        return result.toString();
    }
}

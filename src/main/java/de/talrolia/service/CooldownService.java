package de.talrolia.service;

import de.talrolia.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Stores command cooldowns in memory.
 *
 * Cooldowns are not persisted.
 * They reset automatically when the plugin or server restarts.
 *
 * Players with the configured bypass permission are never put on cooldown.
 * Console senders are never put on cooldown.
 */
public final class CooldownService {

    private final Main plugin;

    /**
     * Player UUID maps to (normalized key maps to expiration time in epoch milliseconds). Both
     * levels are concurrent maps.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();

    public CooldownService(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * @param sender command sender
     * @param key cooldown key, for example "playtime"
     * @return true if the sender is currently blocked by the cooldown
     */
    public boolean hasCooldown(CommandSender sender, String key) {
        if (!(sender instanceof Player player)) {
            return false;
        }

        if (!isModuleEnabled()) {
            return false;
        }

        if (hasBypassPermission(player)) {
            return false;
        }

        if (!isCooldownEnabled(key)) {
            return false;
        }

        // Non-players, a disabled module, bypass and a disabled key all return false before any
        // lookup. The lookup removes an expired entry as a side effect.
        return getRemainingMillis(player.getUniqueId(), key) > 0L;
    }

    /**
     * Starts the cooldown for the sender.
     *
     * @param sender command sender
     * @param key cooldown key, for example "playtime"
     */
    public void startCooldown(CommandSender sender, String key) {
        if (!(sender instanceof Player player)) {
            return;
        }

        if (!isModuleEnabled()) {
            return;
        }

        if (hasBypassPermission(player)) {
            return;
        }

        if (!isCooldownEnabled(key)) {
            return;
        }

        long seconds = getConfiguredSeconds(key);

        if (seconds <= 0L) {
            return;
        }

        // For example, 30 seconds gives now + 30000 ms. Starting again replaces the earlier
        // expiration.
        long expirationTime = System.currentTimeMillis() + seconds * 1000L;

        cooldowns.computeIfAbsent(
                player.getUniqueId(),
                ignored -> new ConcurrentHashMap<>()
        ).put(normalizeKey(key), expirationTime);
    }

    /**
     * @param sender command sender
     * @param key cooldown key, for example "playtime"
     * @return remaining cooldown time in seconds, rounded up
     */
    public long getRemainingSeconds(CommandSender sender, String key) {
        // Unlike hasCooldown, this skips the module, bypass and enabled checks and reports
        // whatever entry is stored.
        if (!(sender instanceof Player player)) {
            return 0L;
        }

        long remainingMillis = getRemainingMillis(player.getUniqueId(), key);

        if (remainingMillis <= 0L) {
            return 0L;
        }

        // Rounds up: 1 ms gives 1 s, 1000 ms gives 1 s, 1001 ms gives 2 s.
        return (remainingMillis + 999L) / 1000L;
    }

    private long getRemainingMillis(UUID uuid, String key) {
        String normalizedKey = normalizeKey(key);

        Map<String, Long> playerCooldowns = cooldowns.get(uuid);

        if (playerCooldowns == null) {
            return 0L;
        }

        Long expirationTime = playerCooldowns.get(normalizedKey);

        if (expirationTime == null) {
            return 0L;
        }

        long remaining = expirationTime - System.currentTimeMillis();

        if (remaining > 0L) {
            return remaining;
        }

        // Expired entries are removed only when read; nothing cleans them up in the background.
        playerCooldowns.remove(normalizedKey);

        if (playerCooldowns.isEmpty()) {
            // The two-argument remove leaves the UUID alone if it now maps to a different,
            // non-empty map.
            cooldowns.remove(uuid, playerCooldowns);
        }

        return 0L;
    }

    public void clearCooldown(UUID uuid, String key) {
        Map<String, Long> playerCooldowns = cooldowns.get(uuid);

        if (playerCooldowns == null) {
            return;
        }

        playerCooldowns.remove(normalizeKey(key));

        if (playerCooldowns.isEmpty()) {
            cooldowns.remove(uuid, playerCooldowns);
        }
    }

    public void clearPlayer(UUID uuid) {
        cooldowns.remove(uuid);
    }

    public void clearAll() {
        cooldowns.clear();
    }

    public boolean isCooldownEnabled(String key) {
        return plugin.getConfig().getBoolean(
                "cooldowns." + normalizeKey(key) + ".enabled",
                false
        );
    }

    public long getConfiguredSeconds(String key) {
        long seconds = plugin.getConfig().getLong(
                "cooldowns." + normalizeKey(key) + ".seconds",
                0L
        );

        // Negative configured values become 0, which startCooldown treats as no cooldown.
        return Math.max(0L, seconds);
    }

    private boolean isModuleEnabled() {
        return plugin.getConfigManager().isModuleEnabled("cooldowns");
    }

    private boolean hasBypassPermission(Player player) {
        String permission = plugin.getConfig().getString(
                "cooldowns.bypass-permission",
                "talrolia.cooldown.bypass"
        );

        // A null or blank permission setting turns bypass off for everyone.
        if (permission == null || permission.isBlank()) {
            return false;
        }

        return player.hasPermission(permission);
    }

    private String normalizeKey(String key) {
        if (key == null) {
            return "";
        }

        // Trimmed and lowercased so " Playtime" and "playtime" share one entry and one config
        // path.
        return key.trim().toLowerCase();
    }

    /**
     * @return number of players that currently have tracked cooldown entries
     */
    public int getTrackedPlayerCount() {
        return cooldowns.size();
    }
}

/*
 * Checks a player's playtime against the configured rewards, claims each newly reached reward
 * through the repository on the database executor, and runs that reward's commands and messages
 * back on the server thread. checkRewards filters on the caller's thread, then processRewardsAsync
 * claims rewards in the background and schedules executeReward for each successful claim. Two
 * concurrent sets carry state across threads. One marks players with a check in flight. The other
 * caches each player's claimed reward ids until forgetPlayer or clear drops them.
 */
package de.talrolia.service;

import de.talrolia.Main;
import de.talrolia.config.RewardConfig;
import de.talrolia.database.PlayerDataRepository;
import de.talrolia.model.PlayerData;
import de.talrolia.util.TimeFormatter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class RewardService {

    private final Main plugin;
    private final RewardConfig rewardConfig;
    private final PlayerDataRepository repository;
    private final TimeFormatter timeFormatter;
    private final MiniMessage miniMessage;

    /**
     * Players whose check is currently running. Set.add returns false for an id already present,
     * which makes a second concurrent check for the same player return at once. The id is removed
     * when nothing is eligible or when the async task finishes, whether it succeeds or fails.
     */
    private final Set<UUID> checkingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Claimed reward ids per player, loaded lazily on the database thread and then updated in
     * place. Each value is a concurrent set because executor threads add to it.
     */
    private final ConcurrentHashMap<UUID, Set<String>> claimedRewardsCache = new ConcurrentHashMap<>();

    public RewardService(Main plugin) {
        this.plugin = plugin;
        this.rewardConfig = plugin.getRewardConfig();
        this.repository = plugin.getPlayerDataRepository();
        this.timeFormatter = plugin.getTimeFormatter();
        this.miniMessage = MiniMessage.miniMessage();
    }

    /**
     * Prüft für einen Spieler, ob neue Playtime-Rewards erreicht wurden.
     *
     * Ablauf:
     *
     * Prüfen, ob das Reward-Modul aktiviert ist.
     * Prüfen, ob der Spieler noch online und noch derselbe Spielerzustand ist.
     * Passende Rewards anhand der aktuellen Spielzeit suchen.
     * Rewards asynchron claimen.
     * Commands und Nachrichten synchron ausführen.
     */
    public void checkRewards(Player player, PlayerData playerData) {
        // When the rewards module is disabled, the method returns before any state is touched, so
        // no in-flight flag can be left behind.
        if (!plugin.getConfigManager().isModuleEnabled("rewards")) {
            return;
        }

        if (!player.isOnline()) {
            return;
        }

        UUID uuid = player.getUniqueId();

        // The passed data must describe this same player; otherwise another player's playtime
        // would decide this player's rewards.
        if (!uuid.equals(playerData.getUuid())) {
            return;
        }

        if (!checkingPlayers.add(uuid)) {
            return;
        }

        // Eligibility uses this snapshot of playtime, taken before any asynchronous work starts.
        long playtimeSeconds = playerData.getPlaytimeSeconds();

        List<RewardEntry> eligibleRewards = findEligibleRewards(playtimeSeconds);

        // No async task will run, so the in-flight flag has to be released here.
        if (eligibleRewards.isEmpty()) {
            checkingPlayers.remove(uuid);
            return;
        }

        // whenComplete runs after both success and failure, so the flag is always cleared once the
        // task ends. An IllegalStateException thrown inside processRewardsAsync arrives here as
        // throwable, and only its root cause message is logged.
        plugin.getDatabaseExecutor()
                .runAsync(() -> processRewardsAsync(uuid, eligibleRewards))
                .whenComplete((ignored, throwable) -> {
                    checkingPlayers.remove(uuid);

                    if (throwable != null) {
                        plugin.getLogger().warning("Could not process playtime rewards for " + player.getName() + ".");
                        plugin.getLogger().warning("Reason: " + getRootCauseMessage(throwable));
                    }
                });
    }

    /**
     * Findet alle Rewards, die vom Spieler aktuell erreicht wurden.
     *
     * Ein Reward gilt als erreichbar, wenn:
     *
     * er aktiviert ist,
     * required-playtime > 0 ist,
     * die aktuelle Spielzeit mindestens so groß wie die benötigte Zeit ist,
     * mindestens eine Action konfiguriert wurde.
     */
    private List<RewardEntry> findEligibleRewards(long playtimeSeconds) {
        // Example: playtime 4000 s, enabled rewards "a" (3600 s) and "b" (600 s), both with
        // actions. Both qualify and come back ordered b, a. A required playtime of 0 or less never
        // qualifies.
        List<RewardEntry> rewards = new ArrayList<>();

        for (String rewardId : rewardConfig.getRewardIds()) {
            if (!rewardConfig.isRewardEnabled(rewardId)) {
                continue;
            }

            long requiredPlaytime = rewardConfig.getRequiredPlaytime(rewardId);

            if (requiredPlaytime <= 0) {
                continue;
            }

            if (playtimeSeconds < requiredPlaytime) {
                continue;
            }

            if (!rewardConfig.hasActions(rewardId)) {
                continue;
            }

            rewards.add(new RewardEntry(rewardId, requiredPlaytime));
        }

        // Sorting fixes the order in which rewards are claimed and their tasks are scheduled. Ties
        // on required playtime are broken by id, so the order is stable for a given config.
        rewards.sort(
                Comparator.comparingLong(RewardEntry::requiredPlaytime)
                        .thenComparing(RewardEntry::rewardId)
        );

        return rewards;
    }

    /**
     * Claimt Rewards asynchron über das Repository.
     *
     * Nur neu geclaimte Rewards werden anschließend ausgeführt.
     */
    private void processRewardsAsync(UUID uuid, List<RewardEntry> rewards) {
        // This is the shared cached set, so ids added below are visible to later checks for the
        // same player.
        Set<String> claimedRewards = getOrLoadClaimedRewards(uuid);

        for (RewardEntry reward : rewards) {
            String rewardId = reward.rewardId();

            // Ids already in the cache skip the repository call entirely.
            if (claimedRewards.contains(rewardId)) {
                continue;
            }

            final boolean newlyClaimed;

            try {
                // An SQLException stops the loop. Rewards claimed earlier in this loop stay
                // claimed and their tasks stay scheduled.
                newlyClaimed = repository.claimReward(uuid, rewardId);
            } catch (SQLException exception) {
                throw new IllegalStateException(
                        "Could not claim reward '" + rewardId + "' for " + uuid + ".",
                        exception
                );
            }

            // The id is cached whatever the claim returned, so later checks never ask the
            // repository about it again.
            claimedRewards.add(rewardId);

            if (!newlyClaimed) {
                continue;
            }

            // Bukkit API work must run on the server thread, so execution is handed to the
            // scheduler. The player is looked up again there because they may have left in the
            // meantime.
            Bukkit.getScheduler().runTask(plugin, () -> executeReward(uuid, rewardId));
        }
    }

    /**
     * Returns the cached set or loads it from the repository. If two threads load at once,
     * putIfAbsent keeps the first set stored, and the other thread returns that set, so both
     * threads add to one shared set.
     */
    private Set<String> getOrLoadClaimedRewards(UUID uuid) {
        Set<String> cached = claimedRewardsCache.get(uuid);

        if (cached != null) {
            return cached;
        }

        final Set<String> loaded;

        try {
            loaded = repository.loadClaimedRewards(uuid);
        } catch (SQLException exception) {
            throw new IllegalStateException(
                    "Could not load claimed rewards for " + uuid + ".",
                    exception
            );
        }

        Set<String> concurrentSet = ConcurrentHashMap.newKeySet();
        concurrentSet.addAll(loaded);

        Set<String> existing = claimedRewardsCache.putIfAbsent(uuid, concurrentSet);

        if (existing != null) {
            return existing;
        }

        return concurrentSet;
    }

    /**
     * Führt Reward-Commands und Reward-Nachrichten aus.
     *
     * Wird synchron auf dem Server-Thread ausgeführt.
     */
    private void executeReward(UUID uuid, String rewardId) {
        // If the player is offline, the claim is already recorded and cached but its commands and
        // messages do not run.
        Player player = Bukkit.getPlayer(uuid);

        if (player == null || !player.isOnline()) {
            plugin.getLogger().warning(
                    "Reward '" + rewardId + "' was claimed by " + uuid
                            + " but could not be executed because the player is no longer online."
            );
            return;
        }

        // Playtime for placeholders is read again at execution time, so it can be higher than the
        // value used to decide eligibility.
        PlayerData playerData = plugin.getPlayerDataService()
                .getCached(uuid)
                .orElse(null);

        if (playerData == null) {
            plugin.getLogger().warning(
                    "Reward '" + rewardId + "' was claimed by " + player.getName()
                            + " but cached player data is no longer available."
            );
            return;
        }

        long playtimeSeconds = playerData.getPlaytimeSeconds();

        // The format name comes from display.default-format and defaults to "long"; unknown names
        // fall back to long in TimeFormatter.
        String formattedPlaytime = timeFormatter.format(
                playtimeSeconds,
                plugin.getConfig().getString("display.default-format", "long")
        );

        // Unparsed placeholders insert values as literal text, so tag syntax inside a player name
        // is not interpreted by MiniMessage.
        TagResolver placeholders = TagResolver.resolver(
                Placeholder.unparsed("player", player.getName()),
                Placeholder.unparsed("uuid", uuid.toString()),
                Placeholder.unparsed("playtime", formattedPlaytime),
                Placeholder.unparsed("seconds", Long.toString(playtimeSeconds))
        );

        // All commands for the reward are dispatched before any message is sent.
        executeCommands(player, rewardId, formattedPlaytime, playtimeSeconds);
        sendMessages(player, rewardId, placeholders);

        plugin.getLogger().info("Executed playtime reward '" + rewardId + "' for " + player.getName() + ".");
    }

    private void executeCommands(
            Player player,
            String rewardId,
            String formattedPlaytime,
            long playtimeSeconds
    ) {
        for (String command : rewardConfig.getCommands(rewardId)) {
            if (command == null || command.isBlank()) {
                continue;
            }

            String parsedCommand = replaceCommandPlaceholders(
                    command,
                    player,
                    formattedPlaytime,
                    playtimeSeconds
            );

            // Only one leading slash is removed, so entries may be written with or without it.
            if (parsedCommand.startsWith("/")) {
                parsedCommand = parsedCommand.substring(1);
            }

            if (parsedCommand.isBlank()) {
                continue;
            }

            // Commands run as the console sender, not as the player.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
        }
    }

    private void sendMessages(Player player, String rewardId, TagResolver placeholders) {
        for (String message : rewardConfig.getMessages(rewardId)) {
            // Only null entries are skipped; an empty string still produces an empty message.
            if (message == null) {
                continue;
            }

            Component component = miniMessage.deserialize(message, placeholders);
            player.sendMessage(component);
        }
    }

    /**
     * Replacement is plain text. For example, "give <player> diamond" for a player named Player1
     * becomes "give Player1 diamond", and <playtime> may insert text containing spaces.
     */
    private String replaceCommandPlaceholders(
            String command,
            Player player,
            String formattedPlaytime,
            long playtimeSeconds
    ) {
        return command
                .replace("<player>", player.getName())
                .replace("<uuid>", player.getUniqueId().toString())
                .replace("<playtime>", formattedPlaytime)
                .replace("<seconds>", Long.toString(playtimeSeconds));
    }

    /**
     * Removes only the cached claims. The player's next check reloads them from the repository,
     * and any in-flight flag is left as it is.
     */
    public void forgetPlayer(UUID uuid) {
        if (uuid == null) {
            return;
        }

        claimedRewardsCache.remove(uuid);
    }

    /**
     * Empties both sets, so every player's claims are reloaded on their next check.
     */
    public void clear() {
        checkingPlayers.clear();
        claimedRewardsCache.clear();
    }

    /**
     * Follows getCause to the innermost throwable. For an IllegalStateException wrapping an
     * SQLException, this returns the SQLException's message, or its simple class name when that
     * message is null or blank.
     */
    private String getRootCauseMessage(Throwable throwable) {
        Throwable current = throwable;

        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage();

        if (message == null || message.isBlank()) {
            return current.getClass().getSimpleName();
        }

        return message;
    }

    private record RewardEntry(String rewardId, long requiredPlaytime) {
    }
}

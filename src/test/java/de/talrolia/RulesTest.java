/*
 * Checks the rules behind the plugin's jobs one by one: time and date formatting, PlayerData
 * revisions, an unload that overlaps a change, leaderboard order, reward selection, cooldown
 * scope, command argument errors and language fallback. playerDataRevisionAndDirtyMarking works on
 * PlayerData alone. Every other test starts Main through TestServer in a new temporary folder and,
 * where needed, changes the files with configure followed by a reload or a reread.
 */
package de.talrolia;

import static de.talrolia.TestServer.configure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talrolia.model.PlayerData;
import de.talrolia.service.PlayerDataService;
import de.talrolia.util.DateFormatter;
import de.talrolia.util.TimeFormatter;

import java.nio.file.Path;
import java.sql.Connection;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest {

    @TempDir
    Path folder;

    /**
     * Pattern.quote makes characters such as "[" match literally, and the limit of -1 keeps
     * trailing empty pieces, so a match at the end also counts. For example, "a[x]b[x]" split on
     * "[x]" gives "a", "b" and "" — that is 3 pieces, so 2 matches.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void timeFormatterStylesAndCompactPartLimit() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            TimeFormatter formatter = server.main.getTimeFormatter();
            // 604800 + 86400 + 3600 + 60 + 1, which is one week, day, hour, minute and second.
            long eachUnitOnce = 694_861L;

            assertEquals("1 week, 1 day, 1 hour, 1 minute, 1 second", formatter.format(eachUnitOnce, "long"));
            // The style name is matched regardless of case, and doubling the value doubles every
            // unit.
            assertEquals("2 weeks, 2 days, 2 hours, 2 minutes, 2 seconds", formatter.format(2 * eachUnitOnce, "LONG"));
            assertEquals("1w 1d 1h 1m 1s", formatter.format(eachUnitOnce, "short"));
            assertEquals("1w 1d", formatter.format(eachUnitOnce, "compact"));
            // Zero units are dropped before the part limit applies.
            assertEquals("1w 3h", formatter.format(615_840L, "compact"));
            // 694861 / 3600 = 193 whole hours, which leaves 61 seconds, shown as 01:01.
            assertEquals("193:01:01", formatter.format(eachUnitOnce, "digital"));
            assertEquals("694861", formatter.format(eachUnitOnce, "raw"));
            // A negative value gives the same result as 0.
            assertEquals("0 seconds", formatter.format(-5L, "long"));
            assertEquals("0s", formatter.format(0L, "compact"));
            assertEquals(formatter.format(eachUnitOnce, "long"), formatter.format(eachUnitOnce, "unknown"));

            // As the assertion shows, a max-parts of 0 still leaves one part.
            configure(folder, "formats.yml", "playtime.compact.max-parts", 0);
            server.main.getFormatManager().reload();
            assertEquals("1w", formatter.format(eachUnitOnce, "compact"));
        }
    }

    @Test
    void dateFormatterUnsetDatesAndTimezone() throws Exception {
        configure(folder, "config.yml", "display.timezone", "Asia/Tokyo");

        try (TestServer server = TestServer.start(folder)) {
            DateFormatter formatter = server.main.getDateFormatter();

            // The value is in milliseconds, so 1000 is 00:00:01 UTC, and Tokyo is 9 hours ahead of
            // that.
            assertEquals("01.01.1970 09:00:01", formatter.format(1000L));
            assertEquals("Never", formatter.format(0L));

            // An invalid pattern and an unknown zone are applied by the reload. The zone falls
            // back to the system default, and the output keeps the day.month.year shape. The hour
            // depends on the system zone, which is why it is matched only as two digits.
            configure(folder, "formats.yml", "date.format", "yyyy {");
            configure(folder, "config.yml", "display.timezone", "Nowhere/City");
            server.console("talrolia reload");
            server.expect("Configuration reloaded.");

            assertEquals(ZoneId.systemDefault(), formatter.getZoneId());
            assertTrue(formatter.format(1000L).matches("01\\.01\\.1970 \\d\\d:00:01"));
            server.expect("Invalid date format 'yyyy {' in formats.yml.");
        }
    }

    @Test
    void playerDataRevisionAndDirtyMarking() {
        PlayerData data = PlayerData.createNew(UUID.randomUUID(), "Alex", 1000L);

        // None of these calls changes a value: removing from 0 stays at 0, and a null name is
        // ignored. So the data stays clean and the revision stays at 0.
        data.setPlaytimeSeconds(0L);
        data.addPlaytime(0L);
        data.removePlaytime(5L);
        data.setPlayerName(null);
        assertFalse(data.isDirty());
        assertEquals(0L, data.getRevision());

        data.addPlaytime(100L);
        // Stands for the revision a save captured before writing. The removal that follows raises
        // the revision, so marking clean with the old one fails and the data stays dirty.
        long savedRevision = data.getRevision();
        // A change made while the save of savedRevision was running.
        data.removePlaytime(30L);

        assertFalse(data.markCleanIfRevision(savedRevision));
        assertTrue(data.isDirty());
        assertTrue(data.markCleanIfRevision(data.getRevision()));
        assertFalse(data.isDirty());

        // Playtime is 100 - 30 = 70 here, and removing 500 stops at 0.
        data.removePlaytime(500L);
        assertEquals(0L, data.getPlaytimeSeconds());
        // A join keeps the first-join time set at creation and only moves the last join forward.
        data.registerJoin(2000L);
        assertEquals(1000L, data.getFirstJoin());
        assertEquals(2000L, data.getLastJoin());
        assertEquals(1L, data.getJoinCount());
    }

    @Test
    void unloadKeepsAChangeMadeDuringItsSave() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");
            PlayerDataService service = server.main.getPlayerDataService();
            PlayerData data = service.getCached(alex).orElseThrow();
            data.addPlaytime(1000L);

            // An open transaction that has written to the table holds the SQLite write lock, so
            // the save that the unload starts has to wait.
            try (Connection lock = server.sqlite()) {
                lock.setAutoCommit(false);
                lock.createStatement().executeUpdate("UPDATE talrolia_players SET updated_at = updated_at");

                CompletableFuture<Boolean> unload = service.unloadPlayerAsync(alex.getUniqueId());
                // The save has taken its snapshot and waits for the database lock.
                Thread.sleep(300L);
                data.addPlaytime(500L);
                // Releasing the lock lets the waiting save finish. The stored 1500 or more shows
                // that the 500 added during the save was not lost, even though the cache entry was
                // removed.
                lock.rollback();

                assertTrue(unload.get(10, TimeUnit.SECONDS));
            }

            assertTrue(server.playerColumn("playtime_seconds", "Alex") >= 1500L);
            assertTrue(service.getCached(alex).isEmpty());
        }
    }

    @Test
    void leaderboardTiesGoByNameAndZeroPlaytimeHasNoPosition() throws Exception {
        configure(folder, "leaderboard.yml", "cache.enabled", false);
        configure(folder, "config.yml", "modules.cooldowns", false);

        try (TestServer server = TestServer.start(folder)) {
            // Cid stays at 0 seconds, while the other three are set to the same 100 seconds.
            for (String name : List.of("Bob", "Ann", "alex2", "Cid")) {
                server.quit(server.join(name));
            }

            server.console("talrolia set Bob 100");
            server.expect("Playtime of Bob set");
            server.console("talrolia set Ann 100");
            server.expect("Playtime of Ann set");
            server.console("talrolia set alex2 100");
            server.expect("Playtime of alex2 set");
            Player bob = server.join("Bob");
            Player cid = server.join("Cid");

            server.command(bob, "playtime top");
            server.expect("[Bob] ===== Playtime leaderboard =====");
            String page = server.expect("[Bob] Page 1 of 1");
            // Equal times are ordered by name without regard to case, so alex2 comes before Ann
            // and Bob.
            assertTrue(page.startsWith("\n[Bob] #1 alex2 - 1m 40s\n[Bob] #2 Ann - 1m 40s\n[Bob] #3 Bob - 1m 40s\n"
                    + "[Bob] Your position: #3"), page);
            assertFalse(page.contains("Cid"), page);

            server.command(cid, "playtime top");
            // With zero playtime Cid is not ranked, so no position line is shown.
            assertFalse(server.expect("[Cid] Page 1 of 1").contains("Your position"));
        }
    }

    @Test
    void rewardsRunInThresholdOrderOnlyWhenEnabledReachedAndUnclaimed() throws Exception {
        // A LinkedHashMap writes late before early, so running early first shows that order
        // follows the threshold and not the file.
        Map<String, Object> rewards = new LinkedHashMap<>();
        rewards.put("late", Map.of("playtime", 100, "commands", List.of("say late <player>")));
        // The command with a leading slash and the one without both run as /say, with <player>
        // replaced by the name.
        rewards.put("early", Map.of("playtime", 50, "commands", List.of("/say early <player>")));
        // off is disabled, zero has a threshold of 0, and unreached is never reached, so none of
        // the three may run.
        rewards.put("off", Map.of("enabled", false, "playtime", 10, "commands", List.of("say off")));
        rewards.put("zero", Map.of("playtime", 0, "commands", List.of("say zero")));
        rewards.put("unreached", Map.of("playtime", 100_000, "commands", List.of("say unreached")));
        configure(folder, "rewards.yml", "rewards", rewards);

        try (TestServer server = TestServer.start(folder)) {
            server.join("Alex");
            server.console("talrolia set Alex 200");
            server.expect("issued server command: /say early Alex");
            server.expect("issued server command: /say late Alex");
            Thread.sleep(1500L);

            String output = server.output();
            assertEquals(1, count(output, "/say late Alex"));
            assertFalse(output.contains("/say off") || output.contains("/say zero") || output.contains("/say unreached"));
        }

        // The claims are stored, so a new start gives nothing again.
        try (TestServer server = TestServer.start(folder)) {
            // The second start uses the same folder and so the same database, where the claims are
            // stored.
            server.join("Alex");
            Thread.sleep(1500L);
            assertFalse(server.output().contains("/say"));
        }
    }

    @Test
    void cooldownRoundsUpAndHoldsNeitherBypassNorConsole() throws Exception {
        configure(folder, "config.yml", "cooldowns.playtime.seconds", 3);

        try (TestServer server = TestServer.start(folder)) {
            server.server.op("Olga");
            Player olga = server.join("Olga");
            Player alex = server.join("Alex");

            // Both lookups of an unknown player are answered, so a not-found reply does not start
            // the cooldown.
            server.command(alex, "playtime Nobody");
            server.command(alex, "playtime Nobody");
            server.expect("[Alex] [talroLia] Player Nobody was not found.");
            server.expect("[Alex] [talroLia] Player Nobody was not found.");
            server.command(alex, "playtime");
            server.command(alex, "playtime");
            // The second request comes well under 3 seconds after the first, yet the wait is still
            // given as 3, rounded up to whole seconds.
            server.expect("[Alex] [talroLia] Please wait 3 more second(s).");

            // The operator Olga gets both replies, and both console requests are answered, so
            // neither is held back by the cooldown.
            for (int attempt = 0; attempt < 2; attempt++) {
                server.command(olga, "playtime");
                server.console("playtime");
            }

            String output = server.output();
            assertEquals(2, count(output, "[Olga] [talroLia] Your playtime"));
            assertEquals(2, count(output, "[CONSOLE] [talroLia] Only players"));
            assertEquals(1, count(output, "Please wait"));
        }
    }

    @Test
    void commandArgumentErrors() throws Exception {
        configure(folder, "config.yml", "commands.leaderboard.enabled", false);

        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");

            // Two arguments after playtime match no form of the command, so the full usage is
            // shown. An extra argument after info shows only the info usage.
            server.command(alex, "playtime a b");
            server.expect("[Alex] [talroLia] /playtime [player] - shows playtime\n"
                    + "[Alex] [talroLia] /playtime info [player] - shows player info\n"
                    + "[Alex] [talroLia] /playtime top [page] - shows the leaderboard");
            server.command(alex, "playtime info a b");
            server.expect("[Alex] [talroLia] /playtime info [player] - shows player info");
            server.command(alex, "playtime top");
            server.expect("[Alex] [talroLia] This command is disabled.");
            server.console("talrolia set Alex");
            server.expect("[CONSOLE] [talroLia] /talrolia set [player] [seconds] - sets the playtime");
            server.console("talrolia rewards clear Alex");
            server.expect("[CONSOLE] [talroLia] /talrolia rewards reset [player] [reward]");

            configure(folder, "config.yml", "commands.leaderboard.enabled", true);
            // Disabling the leaderboard module gives its own reply. That reply comes even with too
            // many arguments, so this check runs before the arguments are counted.
            configure(folder, "config.yml", "modules.leaderboard", false);
            server.console("talrolia reload");
            server.expect("Configuration reloaded.");
            server.command(alex, "playtime top 1 2");
            server.expect("[Alex] [talroLia] This feature is disabled.");

            configure(folder, "config.yml", "commands.playtime.enabled", false);
            configure(folder, "config.yml", "commands.admin.enabled", false);
            server.console("talrolia reload");
            server.expect("Configuration reloaded.");
            server.command(alex, "playtime");
            server.expect("[Alex] [talroLia] This command is disabled.");
            server.console("talrolia");
            server.expect("[CONSOLE] [talroLia] This command is disabled.");
        }
    }

    @Test
    void unknownOrInvalidLanguageFallsBackToEnglish() throws Exception {
        for (String language : List.of("xx", "../de")) {
            // The folder is named after the length of the identifier, "2" and "5", so each case
            // gets its own data folder.
            Path dataFolder = folder.resolve(Integer.toString(language.length()));
            configure(dataFolder, "config.yml", "language", language);

            try (TestServer server = TestServer.start(dataFolder)) {
                server.expect("Loaded language: en");
                server.console("talrolia foo");
                server.expect("[CONSOLE] [talroLia] Unknown command. Use /talrolia help.");
                assertTrue(server.output().contains(language.equals("xx")
                        ? "Language 'xx' could not be found."
                        : "Invalid language identifier '../de'. Using English."));
            }
        }

        // Surrounding spaces are removed and the case is lowered, so " DE " loads de.
        configure(folder.resolve("upper"), "config.yml", "language", " DE ");

        try (TestServer server = TestServer.start(folder.resolve("upper"))) {
            server.expect("Loaded language: de");
        }
    }
}

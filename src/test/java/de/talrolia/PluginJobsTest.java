/*
 * Exercises each user-facing job of the plugin end to end on SQLite, in a new temporary data
 * folder per test. A test starts Main through TestServer, drives it with joins, quits, console and
 * player commands and PlaceholderAPI strings, then checks the log with expect and the stored row
 * with playerColumn. Settings are changed with configure, either before start or before a
 * "talrolia reload" that applies them. Tests that depend on time passing wait with await or a
 * fixed sleep, not with exact timings.
 */
package de.talrolia;

import static de.talrolia.TestServer.configure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of the plugin, on SQLite storage, through Main enabled on the stand-in server.
 */
class PluginJobsTest {

    @TempDir
    Path folder;

    @Test
    void startWritesFilesAndTablesAndStopSavesCachedData() throws Exception {
        // Not opened in try-with-resources, because the test closes the server itself and then
        // checks what the stop wrote.
        TestServer server = TestServer.start(folder);
        server.expect("Storage: SQLITE");
        server.expect("Playtime Tracking: ENABLED");
        server.expect("Auto-Save: ENABLED");
        server.expect("talroLia enabled successfully!");
        // The folder is new, so the leaderboard starts with no players.
        server.expect("Leaderboard preloaded with 0 player(s).");

        // The first start leaves every bundled file in place, including both language files and
        // the SQLite database file.
        for (String file : List.of("config.yml", "database.yml", "formats.yml", "leaderboard.yml",
                "rewards.yml", "lang/en.yml", "lang/de.yml", "database.db")) {
            assertTrue(Files.exists(folder.resolve(file)), file);
        }

        // sqlite_master lists the tables. A count of 2 means both the player table and the claim
        // table were created.
        assertEquals(2, TestServer.queryLong(server.sqlite(), "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name IN ('talrolia_players', 'talrolia_claimed_rewards')"));
        // Run from the console, playtime is refused because it needs a player, while the admin
        // command answers with its help header.
        server.console("playtime");
        server.expect("[CONSOLE] [talroLia] Only players can use this command.");
        server.console("talrolia");
        server.expect("===== talroLia admin =====");

        server.join("Alex");
        server.close();
        server.expect("talroLia disabled successfully.");

        // The join is counted in the cache only; the save on stop writes it.
        assertEquals(1, server.playerColumn("join_count", "Alex"));
    }

    @Test
    void joinLoadsDataAndQuitStoresTheSessionAndUnloads() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");
            // The join count comes from the cached data right after the join, before anything has
            // been saved.
            assertEquals("1", server.papi(alex, "%talrolia_joins%"));
            // Waits until at least one second is tracked, so the quit stores a session longer than
            // zero.
            TestServer.await(() -> Long.parseLong(server.papi(alex, "%talrolia_playtime_seconds%")) >= 1);

            server.quit(alex);

            assertEquals(1, server.playerColumn("join_count", "Alex"));
            assertTrue(server.playerColumn("first_join", "Alex") > 0);
            assertTrue(server.playerColumn("last_join", "Alex") > 0);
            // The quit time is written after the join time, so it can never be the earlier of the
            // two.
            assertTrue(server.playerColumn("last_quit", "Alex") >= server.playerColumn("last_join", "Alex"));
            assertTrue(server.playerColumn("last_session_seconds", "Alex") >= 1);
        }
    }

    @Test
    void onlinePlayersGainTheElapsedWholeSeconds() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Taken before the join, so the elapsed time measured here always covers the whole
            // tracked span.
            long joined = System.nanoTime();
            Player alex = server.join("Alex");

            TestServer.await(() -> Long.parseLong(server.papi(alex, "%talrolia_playtime_seconds%")) >= 2);

            long elapsedSeconds = (System.nanoTime() - joined) / 1_000_000_000L;
            // Only whole seconds are counted, so the playtime never exceeds the elapsed time
            // rounded down. For example, after 2.7 seconds elapsedSeconds is 2 and the placeholder
            // may show at most 2.
            assertTrue(Long.parseLong(server.papi(alex, "%talrolia_playtime_seconds%")) <= elapsedSeconds);
        }
    }

    @Test
    void autoSaveWritesChangedDataEveryInterval() throws Exception {
        // Sets the auto-save to run every 10 seconds, which the start log then echoes.
        configure(folder, "config.yml", "settings.auto-save.interval", 10);

        try (TestServer server = TestServer.start(folder)) {
            server.expect("Auto-Save Interval: 10s");
            server.join("Alex");
            // Right after the join the tracked time exists only in the cache, so the stored row
            // still shows 0.
            assertEquals(0, server.playerColumn("playtime_seconds", "Alex"));

            TestServer.await(() -> server.playerColumn("playtime_seconds", "Alex") > 0);
        }
    }

    @Test
    void playtimeShowsTheOwnPlaytime() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");
            server.command(alex, "playtime");
            // Only the prefix is matched, because the amount depends on how long Alex has been
            // online.
            server.expect("[Alex] [talroLia] Your playtime: ");
        }
    }

    @Test
    void playtimeNameShowsAStoredPlayerOrNotFound() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Join and quit store Bob, so the lookup that follows reads a player who is offline.
            server.quit(server.join("Bob"));
            Player alex = server.join("Alex");

            server.command(alex, "playtime Nobody");
            server.expect("[Alex] [talroLia] Player Nobody was not found.");
            // The lower-case name still finds Bob, and the reply uses the spelling that was
            // stored.
            server.command(alex, "playtime bob");
            server.expect("[Alex] [talroLia] Playtime of Bob: ");
        }
    }

    @Test
    void playtimeInfoShowsEveryStoredField() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.quit(server.join("Bob"));
            Player alex = server.join("Alex");

            server.command(alex, "playtime info Bob");
            // The output returned by expect is searched for the other lines of the info block.
            String info = server.expect("Last session: ");

            assertTrue(info.contains("[Alex] Name: Bob"), info);
            assertTrue(info.contains("[Alex] Playtime: "), info);
            assertTrue(info.contains("[Alex] Joins: 1"), info);
            // Each date is shown as day.month.year followed by the time.
            assertTrue(info.matches("(?s).*First join: \\d\\d\\.\\d\\d\\.\\d{4} .*"), info);
            assertTrue(info.matches("(?s).*Last join: \\d\\d\\.\\d\\d\\.\\d{4} .*"), info);
            assertTrue(info.matches("(?s).*Last quit: \\d\\d\\.\\d\\d\\.\\d{4} .*"), info);
        }
    }

    @Test
    void leaderboardPagesRanksAndOwnPosition() throws Exception {
        // With 2 entries per page, 3 players fill two pages. The cache is off so the set commands
        // show up at once, and cooldowns are off so the repeated top commands are answered.
        configure(folder, "leaderboard.yml", "leaderboard.entries-per-page", 2);
        configure(folder, "leaderboard.yml", "cache.enabled", false);
        configure(folder, "config.yml", "modules.cooldowns", false);

        try (TestServer server = TestServer.start(folder)) {
            for (String name : List.of("Anna", "Ben", "Cleo")) {
                server.quit(server.join(name));
            }

            server.console("talrolia set Anna 300");
            server.expect("set to 5 minutes.");
            server.console("talrolia set Ben 200");
            server.expect("set to 3 minutes, 20 seconds.");
            server.console("talrolia set Cleo 100");
            server.expect("set to 1 minute, 40 seconds.");
            Player cleo = server.join("Cleo");

            server.command(cleo, "playtime top");
            String page = server.expect("[Cleo] Page 1 of 2");
            // Cleo ranks third and so is not on page 1, but her own position line is still shown.
            // The match stops at "(1m 4" so the exact time format is not pinned.
            assertTrue(page.contains("[Cleo] #1 Anna - 5m\n[Cleo] #2 Ben - 3m 20s\n[Cleo] Your position: #3 (1m 4"), page);

            server.command(cleo, "playtime top 2");
            assertTrue(server.expect("[Cleo] Page 2 of 2").contains("[Cleo] #3 Cleo - 1m 40s"));

            // 0 gets the same reply as text that is not a number. Page 3 lies past the last of the
            // two pages.
            server.command(cleo, "playtime top 0");
            server.expect("[Cleo] [talroLia] 0 is not a valid number.");
            server.command(cleo, "playtime top abc");
            server.expect("[Cleo] [talroLia] abc is not a valid number.");
            server.command(cleo, "playtime top 3");
            server.expect("[Cleo] [talroLia] There are no entries on this page.");
        }
    }

    @Test
    void adminHelpNeedsThePermission() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.console("talrolia");
            server.expect("[CONSOLE] [talroLia] ===== talroLia admin =====");
            server.console("talrolia help");
            server.expect("[CONSOLE] [talroLia] ===== talroLia admin =====");
            server.expect("[CONSOLE] [talroLia] /talrolia rewards reset [player] [reward]");
            // Joined directly on the server without operator status, so this player lacks the
            // admin permission.
            server.command(server.server.join("Alex"), "talrolia help");
            server.expect("[Alex] [talroLia] You do not have permission to do that.");
            server.console("talrolia foo");
            server.expect("[CONSOLE] [talroLia] Unknown command. Use /talrolia help.");
        }
    }

    @Test
    void reloadRereadsTheFilesAndRestartsTheServices() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");
            // All three changes are made while the server runs, so only the reload below can make
            // them take effect.
            configure(folder, "config.yml", "language", "de");
            configure(folder, "config.yml", "display.default-format", "digital");
            configure(folder, "formats.yml", "playtime.digital.separator", "-");

            server.console("talrolia reload");
            server.expect("Playtime tracking started");
            server.expect("Auto-Save started");
            server.expect("[CONSOLE] [talroLia] Konfiguration neu geladen.");

            server.command(alex, "playtime");
            // The German reply uses the digital format with "-" as its separator. Alex joined
            // moments earlier, so only the leading zeros are matched.
            server.expect("[Alex] [talroLia] Deine Spielzeit: 00-00-0");
        }
    }

    @Test
    void saveWritesCachedDataBeforeItReplies() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");
            // At least one second must be tracked first, otherwise the stored value checked below
            // could be 0 whatever the save did.
            TestServer.await(() -> Long.parseLong(server.papi(alex, "%talrolia_playtime_seconds%")) >= 1);

            server.console("talrolia save");
            server.expect("[CONSOLE] [talroLia] Player data saved.");

            // The reply comes only after the save, so the row is read without waiting.
            assertTrue(server.playerColumn("playtime_seconds", "Alex") >= 1);
        }
    }

    @Test
    void setAddRemoveAndResetChangeTheStoredPlaytime() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.quit(server.join("Alex"));

            // Alex is offline, so each admin change goes to the stored row, which is checked after
            // every step.
            server.console("talrolia set Alex 3600");
            server.expect("[CONSOLE] [talroLia] Playtime of Alex set to 1 hour.");
            assertEquals(3600, server.playerColumn("playtime_seconds", "Alex"));
            // The lower-case name still finds Alex. 3600 + 60 = 3660, then 3660 - 100 = 3560, and
            // reset returns it to 0.
            server.console("talrolia add alex 60");
            server.expect("[CONSOLE] [talroLia] Added 1 minute to the playtime of Alex.");
            assertEquals(3660, server.playerColumn("playtime_seconds", "Alex"));
            server.console("talrolia remove Alex 100");
            server.expect("[CONSOLE] [talroLia] Removed 1 minute, 40 seconds from the playtime of Alex.");
            assertEquals(3560, server.playerColumn("playtime_seconds", "Alex"));
            server.console("talrolia reset Alex");
            server.expect("[CONSOLE] [talroLia] Playtime of Alex reset.");
            assertEquals(0, server.playerColumn("playtime_seconds", "Alex"));

            // Amounts must be plain seconds. "1h" is not a number, and a negative number is
            // refused as a time.
            server.console("talrolia set Alex 1h");
            server.expect("[CONSOLE] [talroLia] 1h is not a valid number.");
            server.console("talrolia add Alex -5");
            server.expect("[CONSOLE] [talroLia] -5 is not a valid time.");
            server.console("talrolia set Nobody 5");
            server.expect("[CONSOLE] [talroLia] No playtime data found for Nobody.");
        }
    }

    @Test
    void rewardsResetLetsClaimedRewardsBeEarnedAgain() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");
            // Alex is online, so reaching 3600 seconds runs the one-hour reward and its message.
            server.console("talrolia set Alex 3600");
            server.expect("[Alex] You have played for 1 hour");

            // Resetting the claim while Alex is still at 3600 seconds makes the reward run again
            // at once.
            server.console("talrolia rewards reset Alex one-hour");
            server.expect("[CONSOLE] [talroLia] Reward one-hour of Alex reset.");
            server.expect("[Alex] You have played for 1 hour");

            server.quit(alex);
            // After the rerun the one-hour claim exists again, so resetting all claims removes
            // exactly 1.
            server.console("talrolia rewards reset Alex");
            server.expect("[CONSOLE] [talroLia] Reset 1 claimed reward(s) of Alex.");
            server.console("talrolia rewards reset Alex one-hour");
            server.expect("[CONSOLE] [talroLia] Alex has not claimed the reward one-hour.");
            server.console("talrolia rewards reset Alex nope");
            server.expect("[CONSOLE] [talroLia] There is no reward with the id nope.");
            server.console("talrolia rewards reset Alex");
            server.expect("[CONSOLE] [talroLia] Alex has no claimed rewards.");
        }
    }

    @Test
    void reachingAThresholdRunsTheRewardOnce() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.join("Alex");
            // 3598 seconds is two short of the one-hour reward, so tracking crosses the threshold
            // within a few seconds.
            server.console("talrolia set Alex 3598");

            server.expect("[INFO] CONSOLE issued server command: /say Alex has played for 1 hour");
            server.expect("[Alex] You have played for 1 hour");
            server.expect("Executed playtime reward 'one-hour' for Alex.");
            // The pause gives further tracking ticks time to run. Exactly one /say in the output
            // and one stored claim show that the reward did not repeat.
            Thread.sleep(1500L);

            assertEquals(1, server.output().split("/say Alex has played", -1).length - 1);
            assertEquals(1, TestServer.queryLong(server.sqlite(),
                    "SELECT COUNT(*) FROM talrolia_claimed_rewards WHERE reward_id = 'one-hour'"));
        }
    }

    @Test
    void aSecondPlaytimeWithinTheCooldownIsRefused() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");

            server.command(alex, "playtime");
            server.expect("[Alex] [talroLia] Your playtime: ");
            server.command(alex, "playtime");
            // The second request comes well inside the default cooldown, which the reply gives as
            // 5 seconds.
            server.expect("[Alex] [talroLia] Please wait 5 more second(s).");
        }
    }

    @Test
    void placeholdersResolveFromTheCachedDataAndLeaderboard() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");
            // 7200 seconds is 2 hours. The reload below restarts the services, and await then
            // waits until the leaderboard lists Alex first.
            server.console("talrolia set Alex 7200");
            server.expect("set to 2 hours.");
            server.console("talrolia reload");
            server.expect("Configuration reloaded.");

            TestServer.await(() -> server.papi(alex, "%talrolia_top_1_name%").equals("Alex"));
            String values = server.papi(alex,
                    "%talrolia_playtime_hours%|%talrolia_joins%|%talrolia_position%|%talrolia_top_1_seconds%|%talrolia_last_quit%");

            // Alex has never quit, so the last quit placeholder shows Never. Alex is also the only
            // player with playtime and ranks first.
            assertEquals("2|1|1|7200|Never", values);
            assertTrue(server.papi(alex, "%talrolia_playtime%").startsWith("2 hours"));
            assertFalse(server.papi(alex, "%talrolia_first_join%").equals("Never"));
        }
    }

    @Test
    void messagesFollowTheLanguageAndFormats() throws Exception {
        // Switches to German, the short format, a custom date pattern, and no cooldowns.
        configure(folder, "config.yml", "language", "de");
        configure(folder, "config.yml", "display.default-format", "short");
        configure(folder, "config.yml", "modules.cooldowns", false);
        configure(folder, "formats.yml", "date.format", "yyyy-MM-dd HH:mm");

        try (TestServer server = TestServer.start(folder)) {
            Player alex = server.join("Alex");
            server.console("talrolia set Alex 3661");
            // 3661 seconds splits into 1 hour, 1 minute and 1 second.
            server.expect("[CONSOLE] [talroLia] Spielzeit von Alex auf 1h 1m 1s gesetzt.");

            server.command(alex, "playtime info");
            String info = server.expect("Letzte Sitzung: 0s");
            assertTrue(info.matches("(?s).*\\[Alex] Erster Beitritt: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n.*"), info);
            // The marker for a time that was never set stays "Never" even in German.
            assertTrue(info.contains("[Alex] Zuletzt verlassen: Never"), info);
        }
    }
}

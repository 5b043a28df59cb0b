package de.talrolia;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

/**
 * The plugin on the stand-in server, enabled the way the console host enables it, driven the way
 * players and the console drive it. Every line the server prints is kept for the assertions.
 */
final class TestServer implements AutoCloseable {

    /**
     * Limit shared by every await: a condition still false after 20 seconds fails the test.
     */
    private static final long TIMEOUT_MILLIS = 20_000L;

    /**
     * Holds every log line and every message the server prints; output() decodes all of it again
     * on each call.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Path dataFolder;
    final Server server;
    final Main main;
    /**
     * Offset in output() up to which expect has already matched; it only moves forward.
     */
    private int mark;

    private TestServer(Path dataFolder) throws Exception {
        this.dataFolder = dataFolder;
        this.server = new Server(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        // Loading only creates the plugin and registers its commands and permissions; the next
        // line enables it.
        this.main = (Main) server.loadPlugin(dataFolder.toFile());
        // runOnMainThread waits for enablePlugin, so the constructor returns only once enabling
        // has run.
        server.runOnMainThread(() -> server.getPluginManager().enablePlugin(main));
    }

    static TestServer start(Path dataFolder) throws Exception {
        return new TestServer(dataFolder);
    }

    /**
     * Edits one of the plugin's files in the data folder, as an administrator would, starting from
     * the bundled file when there is none yet.
     */
    @SuppressWarnings("unchecked")
    static void configure(Path dataFolder, String file, String path, Object value) throws IOException {
        // configure is static so it can edit files before start creates the server.
        Path target = dataFolder.resolve(file);

        if (!Files.exists(target)) {
            Files.createDirectories(target.getParent());

            try (InputStream bundled = TestServer.class.getClassLoader().getResourceAsStream(file)) {
                Files.copy(bundled, target);
            }
        }

        Map<String, Object> root;

        try (Reader reader = Files.newBufferedReader(target)) {
            root = new Yaml().load(reader);
        }

        Map<String, Object> section = root;
        // For "a.b.c" the keys are a, b and c: the loop descends into a and then b, creating
        // either as an empty section if missing, and the value is put under c.
        String[] keys = path.split("\\.");

        for (int index = 0; index < keys.length - 1; index++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[index], key -> new LinkedHashMap<>());
        }

        section.put(keys[keys.length - 1], value);
        // The whole file is written again from the loaded map, so any YAML comments it had are
        // lost.
        Files.writeString(target, new Yaml().dump(root));
    }

    Player join(String name) {
        Player player = server.join(name);
        // Until the plugin has handled the join, the placeholder stays as literal text and never
        // equals the name.
        await(() -> name.equals(papi(player, "%talrolia_player_name%")));

        return player;
    }

    void quit(Player player) {
        server.quit(player.getName());
        // The plugin is done with the quit once the placeholder resolves to empty text rather than
        // to the name.
        await(() -> papi(player, "%talrolia_player_name%").isEmpty());
    }

    void command(CommandSender sender, String commandLine) {
        // Returns when dispatch returns; output the command produces later still has to be waited
        // for with expect.
        server.runOnMainThread(() -> server.dispatchCommand(sender, commandLine));
    }

    void console(String commandLine) {
        command(server.getConsoleSender(), commandLine);
    }

    String papi(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin placeholderApi =
                (PlaceholderAPIPlugin) server.getPluginManager().getPlugin("PlaceholderAPI");
        // The one-element array carries the result out of the lambda; runOnMainThread has finished
        // before it is read.
        String[] result = new String[1];
        server.runOnMainThread(() -> result[0] = placeholderApi.setPlaceholders(player, text));

        return result[0];
    }

    /**
     * Waits until the output after the last expected text holds this text, and returns the output
     * from there up to and including it.
     */
    String expect(String text) {
        // Searching from mark skips matches already consumed. With output "A B A": the first
        // expect("A") returns "A" and sets mark to 1; the second finds the A at 4 and returns " B
        // A", mark 5.
        await(() -> output().indexOf(text, mark) >= 0);

        String output = output();
        int end = output.indexOf(text, mark) + text.length();
        String seen = output.substring(mark, end);
        mark = end;

        return seen;
    }

    String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;

        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    // fail throws an AssertionError, which is not an Exception, so the catch below
                    // lets it through unchanged.
                    fail("Timed out waiting for a condition");
                }

                Thread.sleep(20L);
            }
        } catch (Exception exception) {
            // An exception from the condition, or an interrupt while sleeping, ends the wait as a
            // failed assertion.
            throw new AssertionError(exception);
        }
    }

    Connection sqlite() throws SQLException {
        // Each call opens a new connection; the caller owns it, and queryLong closes the one it
        // gets.
        return DriverManager.getConnection("jdbc:sqlite:" + dataFolder.resolve("database.db"));
    }

    /**
     * The first column of the first row, or -1 when there is no row.
     */
    static long queryLong(Connection connection, String sql, Object... parameters) throws SQLException {
        // Naming the connection in the try closes it with the statement, so it cannot be used
        // after the query.
        try (connection; PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < parameters.length; index++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(index + 1, parameters[index]);
            }

            try (ResultSet resultSet = statement.executeQuery()) {
                // A row whose value is SQL NULL gives 0 here, not -1.
                return resultSet.next() ? resultSet.getLong(1) : -1L;
            }
        }
    }

    long playerColumn(String column, String playerName) throws SQLException {
        // The column name goes into the SQL text as given; only the player name is bound as a
        // parameter.
        return queryLong(sqlite(), "SELECT " + column + " FROM talrolia_players WHERE player_name = ?", playerName);
    }

    void stop() {
        server.runOnMainThread(() -> server.getPluginManager().disablePlugin(main));
    }

    @Override
    public void close() {
        // The disable task runs on the tick loop, so it must come before shutdown ends that loop.
        stop();
        server.shutdown();
    }
}

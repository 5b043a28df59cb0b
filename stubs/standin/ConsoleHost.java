/*
 * Stand-in console host for a Paper server, not part of the plugin: it creates the stand-in
 * Server, loads and enables the plugin for a data folder (first argument, default
 * run/plugins/talroLia), then reads lines from standard input until "stop" or end of input:
 *   join NAME | quit NAME | op NAME | wait SECONDS
 *   NAME: /command args      (typed by an online player)
 *   /command args            (typed on the console)
 *   papi NAME TEXT           (TEXT with its %identifier_params% resolved for that player)
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConsoleHost {

    /**
     * A pause after each line, as a person typing leaves one, so that replies which come back
     * from the database thread are printed before the next line runs.
     */
    private static final long TYPING_PAUSE_MILLIS = 500L;
    private static final String USAGE = "Unknown line. Use: join, quit, op, wait, papi, NAME: /command, /command, stop";

    private ConsoleHost() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(System.out);
        JavaPlugin plugin = server.loadPlugin(new File(args.length > 0 ? args[0] : "run/plugins/talroLia"));
        server.runOnMainThread(() -> server.getPluginManager().enablePlugin(plugin));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;

        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            try {
                handle(server, line.trim());
                Thread.sleep(TYPING_PAUSE_MILLIS);
            } catch (RuntimeException exception) {
                System.out.println("Could not run '" + line + "': " + exception);
            }
        }

        server.runOnMainThread(() -> server.getPluginManager().disablePlugin(plugin));
        server.shutdown();
    }

    private static void handle(Server server, String line) throws InterruptedException {
        if (line.isEmpty()) {
            return;
        }

        String[] words = line.split(" +", 3);

        if (line.startsWith("/")) {
            server.runOnMainThread(() -> server.dispatchCommand(server.getConsoleSender(), line.substring(1)));
            return;
        }

        if (words[0].endsWith(":")) {
            Player player = server.getPlayerExact(words[0].substring(0, words[0].length() - 1));
            String command = line.substring(words[0].length()).trim();

            if (player == null || !command.startsWith("/")) {
                System.out.println("Usage: NAME: /command, for a player who is online");
                return;
            }

            server.runOnMainThread(() -> server.dispatchCommand(player, command.substring(1)));
            return;
        }

        if (words.length < 2) {
            System.out.println(USAGE);
            return;
        }

        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "op" -> server.op(words[1]);
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            case "papi" -> {
                Player online = server.getPlayerExact(words[1]);
                OfflinePlayer player = online != null ? online : new Player(server, words[1]);
                PlaceholderAPIPlugin placeholderApi =
                        (PlaceholderAPIPlugin) server.getPluginManager().getPlugin("PlaceholderAPI");
                String text = words.length > 2 ? words[2] : "";

                server.runOnMainThread(() -> System.out.println(placeholderApi.setPlaceholders(player, text)));
            }
            default -> System.out.println(USAGE);
        }
    }
}

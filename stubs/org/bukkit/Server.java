/*
 * Stand-in for the Paper server behind org.bukkit.Server, not the real one. It loads one plugin
 * from the plugin.yml on the classpath, runs a main thread that ticks 20 times a second, keeps the
 * online players and the operators, routes commands, and prints every log line and every message
 * sent to a player or the console as plain text. PlaceholderAPI is installed and enabled.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    private final PrintStream out;
    private final Logger logger;
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<UUID, Player> onlinePlayers = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(@NotNull Component message) {
            print(getName(), message);
        }
    };
    private final Thread mainThread;
    private volatile boolean running = true;

    public Server(PrintStream out) {
        this.out = out;
        this.logger = createLogger("");
        this.scheduler = new BukkitScheduler(logger);
        pluginManager.addPlugin(new PlaceholderAPIPlugin());
        Bukkit.setServer(this);

        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    private void tickLoop() {
        while (running) {
            long start = System.nanoTime();
            scheduler.tick();
            long sleepMillis = 50L - (System.nanoTime() - start) / 1_000_000L;

            try {
                Thread.sleep(Math.max(1L, sleepMillis));
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    /**
     * Reads plugin.yml from the classpath, creates its main class for the data folder, and
     * registers its commands and permission defaults. The plugin is not enabled yet.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File dataFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;

        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml is not on the classpath");
            }

            description = new Yaml().load(in);
        }

        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                .getDeclaredConstructor()
                .newInstance();
        plugin.init(this, description, dataFolder);

        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet()
                .forEach(name -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((name, permission) -> permissionDefaults.put(
                        name.toLowerCase(Locale.ROOT),
                        String.valueOf(permission.getOrDefault("default", "op"))
                ));

        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /**
     * Runs the action on the main thread and waits for it.
     */
    public void runOnMainThread(Runnable action) {
        if (Thread.currentThread() == mainThread) {
            action.run();
            return;
        }

        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable throwable) {
                done.completeExceptionally(throwable);
            }
        });
        done.join();
    }

    public Player join(String name) {
        Player player = new Player(this, name);

        runOnMainThread(() -> {
            onlinePlayers.put(player.getUniqueId(), player);
            logger.info(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        });

        return player;
    }

    public void quit(String name) {
        runOnMainThread(() -> {
            Player player = getPlayerExact(name);

            if (player == null) {
                return;
            }

            // As on Paper, the player still counts as online while the quit event runs.
            pluginManager.callEvent(new PlayerQuitEvent(player));
            onlinePlayers.remove(player.getUniqueId());
            logger.info(name + " left the game");
        });
    }

    public void op(String name) {
        operators.add(name.toLowerCase(Locale.ROOT));
    }

    public boolean isOp(String name) {
        return operators.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The default from plugin.yml (true, false, op or not op) for a player who is not an operator;
     * operators have every permission. An undeclared permission is op only.
     */
    public boolean hasDefaultPermission(String permission) {
        String value = permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op");

        return value.equals("true") || value.equals("not op");
    }

    /**
     * Runs a plugin command when one matches; the stand-in has no vanilla commands, so any other
     * command line is only logged.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));

        // On Paper a sender who types an unknown command gets an error message back; this stub
        // tells the sender nothing and only logs the line.
        if (command == null || !command.getPlugin().isEnabled()) {
            logger.info(sender.getName() + " issued server command: /" + commandLine.trim());
            return false;
        }

        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            // Paper also tells the sender that an internal error occurred when a command throws;
            // this stub only logs the exception.
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", exception);
            return false;
        }
    }

    public void print(String receiver, Component message) {
        out.println("[" + receiver + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public Logger createLogger(String prefix) {
        Logger newLogger = Logger.getAnonymousLogger();
        newLogger.setUseParentHandlers(false);
        newLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + prefix + record.getMessage());

                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });

        return newLogger;
    }

    public void shutdown() {
        running = false;
        mainThread.interrupt();
    }

    public Logger getLogger() {
        return logger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers.values());
    }

    public Player getPlayer(UUID uuid) {
        return onlinePlayers.get(uuid);
    }

    public Player getPlayerExact(String name) {
        return onlinePlayers.values().stream()
                .filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }
}

/*
 * Stand-in for the Paper/Bukkit API type org.bukkit.plugin.PluginManager, not the real one: keeps
 * the plugins by name, enables and disables them as Paper does, and passes events to the
 * registered @EventHandler methods in priority order.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit, where PluginManager is an interface, this stub is a final class that keeps every
 * handler in one list sorted by priority.
 */
public final class PluginManager {

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * As on Paper, an exception thrown out of onEnable is logged and the plugin disabled.
     */
    public void enablePlugin(JavaPlugin plugin) {
        server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());

        try {
            plugin.setEnabled(true);
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !javaPlugin.isEnabled()) {
            return;
        }

        server.getLogger().info("Disabling " + plugin.getName());

        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }

        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, inherited ones included, whereas Bukkit also
        // registers the listener class's own non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);

            // This stub takes any one-parameter method, while Bukkit requires an Event subclass as
            // the parameter and logs an invalid signature for any other method.
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, annotation.priority()));
            }
        }

        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }

            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                server.getLogger().log(
                        Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(),
                        cause
                );
            }
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }
}

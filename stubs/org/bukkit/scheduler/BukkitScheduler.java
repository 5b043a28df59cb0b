/*
 * Stand-in for the Paper/Bukkit API type org.bukkit.scheduler.BukkitScheduler, not the real one:
 * tasks wait for a server tick (20 a second), which the stand-in Server's main thread runs.
 */
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final Logger logger;
    private volatile long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    /**
     * May be called from any thread; the task runs on the next tick.
     */
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 1L, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        // A period below 1 becomes 1 tick here, so a negative period repeats every tick, whereas
        // CraftBukkit runs a task with a negative period once.
        return schedule(plugin, runnable, delay, Math.max(1L, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, period);
        task.nextRun = currentTick + Math.max(1L, delay);
        tasks.add(task);

        return task;
    }

    /**
     * Runs on the main thread only.
     */
    public void tick() {
        long tick = ++currentTick;

        for (Task task : tasks) {
            if (!task.cancelled && task.nextRun <= tick) {
                try {
                    task.runnable.run();
                } catch (Throwable throwable) {
                    logger.log(Level.WARNING, "Task of " + task.owner() + " threw an exception", throwable);
                }

                task.nextRun = tick + task.period;
                task.cancelled |= task.period == 0L;
            }

            if (task.cancelled) {
                tasks.remove(task);
            }
        }
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> task.cancelled |= task.plugin == plugin);
    }

    private static final class Task implements BukkitTask {

        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        private String owner() {
            return plugin == null ? "the server" : plugin.getName();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}

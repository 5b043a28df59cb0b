/*
 * Runs database work away from the calling thread on a single daemon worker, handing results back
 * as CompletableFutures. start creates the executor only when none is live, so calling it twice is
 * harmless. runAsync and supplyAsync both go through getExecutor, which throws
 * IllegalStateException before start or after shutdown. shutdown waits a bounded time for queued
 * tasks, then clears the field so a later start builds a fresh executor.
 */
package de.talrolia.database;

import de.talrolia.Main;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class DatabaseExecutor {

    private final Main plugin;
    private ExecutorService executorService;

    public DatabaseExecutor(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (this.executorService != null && !this.executorService.isShutdown()) {
            return;
        }

        // One thread means tasks run one at a time in submission order, and as a daemon it does
        // not keep the JVM alive on exit.
        this.executorService = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "talroLia-Database");
            thread.setDaemon(true);

            return thread;
        });

        this.plugin.getLogger().info("Database executor started.");
    }

    public CompletableFuture<Void> runAsync(Runnable task) {
        return CompletableFuture.runAsync(task, this.getExecutor());
    }

    public <T> CompletableFuture<T> supplyAsync(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, this.getExecutor());
    }

    public ExecutorService getExecutor() {
        // Submitting before start or after shutdown fails here with an unchecked exception, not
        // inside the returned future.
        if (this.executorService == null || this.executorService.isShutdown()) {
            throw new IllegalStateException("Database executor is not running.");
        }

        return this.executorService;
    }

    public boolean isRunning() {
        return this.executorService != null && !this.executorService.isShutdown();
    }

    public void shutdown() {
        if (this.executorService == null) {
            return;
        }

        this.executorService.shutdown();

        try {
            // Tasks still pending after five seconds are interrupted by shutdownNow instead of
            // blocking shutdown further.
            if (!this.executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                this.plugin.getLogger().warning(
                        "Database executor did not stop within 5 seconds. Forcing shutdown."
                );

                this.executorService.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // caller can still see it.
            Thread.currentThread().interrupt();
            this.executorService.shutdownNow();

            this.plugin.getLogger().warning("Database executor shutdown was interrupted.");
        }

        // Nulling makes isRunning false and lets start create a new executor.
        this.executorService = null;
        this.plugin.getLogger().info("Database executor stopped.");
    }
}

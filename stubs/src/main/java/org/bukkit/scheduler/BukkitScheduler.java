// Stand-in for Paper's scheduler: tasks and timers on its own thread, one tick being 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        executor.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        executor.execute(task);
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        // Runs at once on the scheduler thread, not next tick on the main thread.
        executor.execute(task);
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}

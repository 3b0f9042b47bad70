/* Stand-in of the Paper API for Galriza's stand-in server: tasks run on the main thread at later ticks. */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

/** Tasks may be scheduled from any thread; they run on the main thread, in the order they were scheduled. */
public interface BukkitScheduler {
    /** Runs at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs after {@code delay} ticks (at least one). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs after {@code delay} ticks, then every {@code period} ticks (each at least one). */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Calls the task on the main thread at the next tick; the future completes then. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);

    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);
}

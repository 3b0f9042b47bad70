/* Stand-in of the Paper server: the scheduler: tasks run on the main thread when the server ticks. */
package dev.galriza.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Thread-safe: tasks may be scheduled from any thread. Due tasks run in the order they were scheduled. */
final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }

        @Override public Plugin getOwner() { return owner; }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() { cancelTask(id); }
    }

    private synchronized Task schedule(Plugin plugin, Runnable body, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        // Throws IllegalStateException where Bukkit throws IllegalPluginAccessException for a
        // disabled plugin.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(nextId++, plugin, body, server.getCurrentTick() + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        schedule(plugin, f, 1, 0);
        return f;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task t : tasks) if (t.id == taskId) t.cancelled = true;
        tasks.removeIf(t -> t.id == taskId);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancelled = true;
        tasks.removeIf(t -> t.owner == plugin);
    }

    /** Runs the tasks due at this tick. */
    void runDue(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            for (Task t : tasks) if (t.nextRun <= tick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                server.report("Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
            }
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) t.nextRun = tick + t.period;
                else tasks.remove(t);
            }
        }
    }

    /** The number of tasks waiting to run. */
    synchronized int pending() { return tasks.size(); }
}

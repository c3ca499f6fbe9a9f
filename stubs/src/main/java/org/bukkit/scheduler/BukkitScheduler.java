// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

/** Sync tasks run on the host's main thread in its tick; async ones on a pool once their delay has passed. */
public class BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, 0, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period, false);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0, true);
    }

    private BukkitTask add(Plugin plugin, Runnable run, long delay, long period, boolean async) {
        Task t = new Task(plugin, run, tick + Math.max(1, delay), period, async);
        tasks.add(t);
        return t;
    }

    /** For the stand-in host: one tick, on its main thread. */
    public void mainThreadHeartbeat() {
        tick++;
        for (Task t : tasks) {
            if (t.next > tick || !tasks.contains(t)) { continue; }
            if (t.period > 0) { t.next += t.period; } else { tasks.remove(t); }
            if (t.async) {
                async.execute(t.run);
                continue;
            }
            try {
                t.run.run();
            } catch (RuntimeException e) {
                System.err.println("A task of " + t.plugin.getName() + " failed:");
                e.printStackTrace();
            }
        }
    }

    /** For the stand-in host: the tasks of a plugin that is being disabled. */
    public void cancelTasks(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long period;
        final boolean async;
        long next;

        Task(Plugin plugin, Runnable run, long next, long period, boolean async) {
            this.plugin = plugin;
            this.run = run;
            this.next = next;
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() { tasks.remove(this); }
    }
}

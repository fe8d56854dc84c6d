// Stand-in for the Bukkit API (stubs/): tasks run on the main thread by tick(), twenty ticks a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 0, 0); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below one repeats every tick here, whereas in Bukkit zero becomes one and a
        // negative period runs the task once.
        return schedule(task, delay, Math.max(1, period));
    }

    private synchronized BukkitTask schedule(Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One server tick: runs every task that is due, on the calling (main) thread. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) if (task.due <= currentTick) due.add(task);
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.task.run();
            } catch (RuntimeException e) {
                System.err.println("Task failed: " + e);
                e.printStackTrace();
            }
            synchronized (this) {
                if (task.period > 0) task.due += task.period;
                else tasks.remove(task);
            }
        }
    }
}

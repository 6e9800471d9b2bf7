package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's {@code BukkitScheduler}: tasks run when the server ticks. */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.owner == plugin) {
                task.cancel();
            }
        });
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(nextId++, plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs every task due at {@code tick}, in the order they fell due; a failing task is logged. */
    public void standInTick(long tick) {
        // Time moves only when standInTick is called with a tick number, so tasks never run by
        // themselves, unlike Bukkit, where the server's main thread drives the scheduler every
        // tick.
        currentTick = tick;
        tasks.removeIf(BukkitTask::isCancelled);
        List<BukkitTask> due = tasks.stream().filter(task -> task.nextRun <= tick)
                .sorted(Comparator.comparingLong((BukkitTask task) -> task.nextRun).thenComparingInt(task -> task.id))
                .toList();
        for (BukkitTask task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun = tick + task.period;
            } else {
                task.cancelled = true;
            }
            try {
                task.task.run();
            } catch (Throwable error) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                        + task.owner.getName() + " generated an exception", error);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}

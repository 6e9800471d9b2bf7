package io.corefactory.core.engine;

import java.util.function.IntConsumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/** Tick-scheduling helpers that read as schedules rather than plumbing. */
public final class Tasks {

    private Tasks() { }

    /**
     * Runs {@code step} once every {@code period} ticks, {@code times} times, starting
     * immediately, then {@code done} on the following run.
     *
     * @param plugin owning plugin
     * @param period ticks between steps (minimum 1)
     * @param times number of steps to run
     * @param step receives the 0-based step index
     * @param done runs after the final step
     * @return the scheduled task
     */
    public static BukkitTask repeat(Plugin plugin, long period, int times,
                                    IntConsumer step, Runnable done) {
        // A period below 1 is raised to 1, and the first run is scheduled with no delay.
        return new BukkitRunnable() {
            private int index;

            @Override
            public void run() {
                // The run after the last step cancels and runs done: times 3 with period 8 runs
                // steps at ticks 0, 8 and 16, and done at 24. With times 0, done runs on the first
                // run.
                if (index >= times) {
                    cancel();
                    done.run();
                    return;
                }
                step.accept(index++);
            }
        }.runTaskTimer(plugin, 0, Math.max(1, period));
    }

    /**
     * Runs a task after a delay.
     *
     * @param plugin owning plugin
     * @param delayTicks ticks to wait; 0 or less runs immediately
     * @param task the task to run
     */
    public static void later(Plugin plugin, long delayTicks, Runnable task) {
        if (delayTicks <= 0) {
            // Runs on the caller's thread before later returns, not on a later tick.
            task.run();
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }
}

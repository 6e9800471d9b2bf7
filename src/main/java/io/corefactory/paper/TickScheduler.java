package io.corefactory.paper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plug-in's repeating tasks, run by name off one Bukkit timer that fires every tick.
 *
 * <p>Tasks may be registered before or after {@link #start}; a name registered again replaces its
 * task. {@link #remove} may be called from inside a running task and after {@link #cancel}. A task
 * that throws is logged and the others still run.
 */
public final class TickScheduler {

    private static final class Entry {
        private final Runnable task;
        private final long period;
        /** The timer run on or after which the task is next due. */
        private long due;

        private Entry(Runnable task, long period, long due) {
            this.task = task;
            this.period = period;
            this.due = due;
        }
    }

    private final Logger log;
    private final Map<String, Entry> tasks = new LinkedHashMap<>();
    private BukkitTask timer;
    /** How many times the timer has run. */
    private long runs;

    public TickScheduler(Logger log) {
        this.log = log;
    }

    /** Runs {@code task} every {@code period} ticks, the first time one period from now. */
    public void register(String name, long period, Runnable task) {
        register(name, period, period, task);
    }

    /** Runs {@code task} every {@code period} ticks, the first time {@code delay} ticks from now (0 or 1: the next tick). */
    public void register(String name, long delay, long period, Runnable task) {
        tasks.put(name, new Entry(task, Math.max(1, period), runs + Math.max(1, delay)));
    }

    /** Stops the named task; unknown names are ignored. */
    public void remove(String name) {
        tasks.remove(name);
    }

    /** Starts the timer. */
    public void start(Plugin plugin) {
        timer = Bukkit.getScheduler().runTaskTimer(plugin, this::run, 1L, 1L);
    }

    /** Stops the timer and forgets every task. */
    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        tasks.clear();
    }

    private void run() {
        runs++;
        for (Map.Entry<String, Entry> named : List.copyOf(tasks.entrySet())) {
            Entry entry = named.getValue();
            // Removed or replaced by a task that ran before it in this pass.
            if (tasks.get(named.getKey()) != entry || runs < entry.due) {
                continue;
            }
            entry.due = runs + entry.period;
            try {
                entry.task.run();
            } catch (RuntimeException error) {
                log.log(Level.SEVERE, "Task '" + named.getKey() + "' failed.", error);
            }
        }
    }
}

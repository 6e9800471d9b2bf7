package io.corefactory.core.engine;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.BlockEditor;
import io.corefactory.api.BlockGenerator;
import io.corefactory.core.config.CoreSettings;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Applies block changes on the server tick.
 *
 * <p>A set larger than both {@link CoreSettings#instantThreshold()} and the editor's
 * preferred batch allow is queued and drip-fed off {@link CoreSettings#blocksPerTick()},
 * as are all generator jobs.
 */
public final class BlockJobs {

    /** Lets an owner take back any block it holds before this engine overwrites it. */
    @FunctionalInterface
    public interface OverwriteHook {

        /** Called once per position, immediately before a block is changed. */
        void beforeWrite(World world, int x, int y, int z);
    }

    private final Plugin plugin;
    private final BlockEditor editor;
    private CoreSettings settings;
    private final OverwriteHook hook;
    private final Deque<Job> jobs = new ArrayDeque<>();
    private BukkitTask ticker;

    public BlockJobs(Plugin plugin, BlockEditor editor, CoreSettings settings, OverwriteHook hook) {
        this.plugin = plugin;
        this.editor = editor;
        this.settings = settings;
        this.hook = hook;
    }

    /** Adopts reloaded limits. */
    public void reconfigure(CoreSettings settings) {
        this.settings = settings;
    }

    /**
     * Applies a captured set — instantly if it fits within both the instant threshold
     * and {@link BlockEditor#preferredBatch}, otherwise queued and drip-fed off the
     * scheduler. Either way {@code onComplete} runs once the last block is down.
     */
    public void submit(World world, BlockChangeSet changes, Runnable onComplete) {
        // The smaller limit decides: with a threshold of 500 and a batch of 200, sets of up to 200
        // positions are written at once.
        if (changes.size() <= Math.min(settings.instantThreshold(), editor.preferredBatch())) {
            write(world, changes, 0, changes.size());
            // On the instant path onComplete runs on the caller's stack, before submit returns.
            onComplete.run();
            return;
        }
        jobs.add(new SetJob(world, changes, onComplete));
        // Only one timer exists at a time; later submissions join the same queue.
        ensureTicking();
    }

    /** Streams a generator's output — always queued. */
    public void submit(World world, BlockGenerator generator, Runnable onComplete) {
        jobs.add(new GeneratorJob(world, generator, onComplete));
        ensureTicking();
    }

    /** Jobs currently waiting or running. */
    public int pending() {
        return jobs.size();
    }

    /** Drops any unfinished work and stops the ticker. */
    public void shutdown() {
        // Dropped jobs never run their onComplete.
        jobs.clear();
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    private void ensureTicking() {
        if (ticker == null) {
            // Runs every tick from the next one on; tick cancels it again once the queue drains.
            ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        }
    }

    /**
     * Spends this tick's budget — counted in positions, not calls — and stops the ticker
     * once the queue is empty.
     */
    private void tick() {
        // Never write more per tick than the editor's own batch size.
        int budget = Math.min(settings.blocksPerTick(), editor.preferredBatch());
        // Jobs run strictly in queue order; a later job starts only if the one ahead finishes
        // within this tick's budget.
        while (budget > 0 && !jobs.isEmpty()) {
            Job job = jobs.peek();
            try {
                budget -= job.step(budget);
            } catch (RuntimeException e) {
                // A failing job is dropped rather than retried on every tick.
                jobs.poll();
                // The abandoned job's onComplete never runs.
                plugin.getLogger().log(java.util.logging.Level.SEVERE,
                        "A block job failed and was abandoned.", e);
                continue;
            }
            if (!job.finished()) {
                // The unfinished job stays at the head of the queue and resumes next tick.
                break;
            }
            jobs.poll();
            job.complete();
        }
        if (jobs.isEmpty() && ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    /** Reports each position to the hook, then writes the run in one editor call. */
    private void write(World world, BlockChangeSet changes, int from, int to) {
        for (int i = from; i < to; i++) {
            // Every position in the run reaches the hook before any of them is written.
            hook.beforeWrite(world, changes.x(i), changes.y(i), changes.z(i));
        }
        editor.apply(world, changes, from, to);
    }

    /** A unit of queued block work, advanced one budgeted step at a time. */
    private interface Job {

        /** Writes up to {@code budget} positions, reporting how many went down. */
        int step(int budget);

        boolean finished();

        void complete();
    }

    /** A captured set, drained in order across as many ticks as it takes. */
    private final class SetJob implements Job {

        private final World world;
        private final BlockChangeSet changes;
        private final Runnable onComplete;
        private int offset;

        SetJob(World world, BlockChangeSet changes, Runnable onComplete) {
            this.world = world;
            this.changes = changes;
            this.onComplete = onComplete;
        }

        @Override
        public int step(int budget) {
            int count = Math.min(budget, changes.size() - offset);
            // Without a world nothing is written, yet the job counts as finished and its
            // onComplete still runs.
            if (count <= 0 || world == null) {
                offset = changes.size();
                return 0;
            }
            write(world, changes, offset, offset + count);
            offset += count;
            return count;
        }

        @Override
        public boolean finished() {
            return offset >= changes.size() || world == null;
        }

        @Override
        public void complete() {
            onComplete.run();
        }
    }

    /** An open-ended stream, run until the generator reports it is done. */
    private final class GeneratorJob implements Job {

        private final World world;
        private final BlockGenerator generator;
        private final Runnable onComplete;
        /**
         * Reused across steps and cleared each time, so it only ever holds the current step's
         * positions.
         */
        private final BlockChangeSet buffer = new BlockChangeSet(1024);
        private boolean more = true;

        GeneratorJob(World world, BlockGenerator generator, Runnable onComplete) {
            this.world = world;
            this.generator = generator;
            this.onComplete = onComplete;
        }

        @Override
        public int step(int budget) {
            if (!more || world == null) {
                more = false;
                return 0;
            }
            buffer.clear();
            // The generator may report that it is done and still hand over a last batch, which is
            // written before the job finishes.
            more = generator.next(buffer, budget);
            write(world, buffer, 0, buffer.size());
            // Charged against the tick's budget as the number of positions actually produced.
            return buffer.size();
        }

        @Override
        public boolean finished() {
            return !more || world == null;
        }

        @Override
        public void complete() {
            onComplete.run();
        }
    }

}

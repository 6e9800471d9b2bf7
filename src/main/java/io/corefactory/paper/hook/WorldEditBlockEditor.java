package io.corefactory.paper.hook;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.BlockEditor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Writes blocks through a WorldEdit edit session in fast mode. The first time a session fails to open or to write, it switches for good to plain Bukkit block writes, in smaller batches, and reports it once.
 */
public final class WorldEditBlockEditor implements BlockEditor {

    /**
     * The batch size asked for once writes have fallen back to Bukkit.
     */
    private static final int FALLBACK_BATCH = 1500;

    /** Where the fallback is reported, once. */
    private final Logger log;

    /** Set the first time a session fails to open or to write; from then on Bukkit writes are used. */
    private volatile boolean fallback;

    /** Set once the fallback has been reported, so it is logged one time only. */
    private boolean reported;

    public WorldEditBlockEditor(Logger log) {
        this.log = log;
    }

    /**
     * Open and close one session against the given world to check that WorldEdit works here; on failure switches to the Bukkit fallback.
     */
    public boolean verify(World world) {
        try {
            // The session is opened and closed without writing anything, so this only proves that
            // a session can be built for this world.
            session(world).close();
            log.info("Block editing: WorldEdit / FastAsyncWorldEdit is working.");
            return true;
        } catch (LinkageError | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /**
     * Unlimited while WorldEdit works, {@link #FALLBACK_BATCH} once writes go through Bukkit.
     */
    @Override
    public int preferredBatch() {
        // Integer.MAX_VALUE means the caller can hand over any range in one call.
        return fallback ? FALLBACK_BATCH : Integer.MAX_VALUE;
    }

    @Override
    public int apply(World world, BlockChangeSet changes, int from, int to) {
        // An empty or reversed range writes nothing and counts nothing.
        if (to <= from) return 0;
        if (fallback) return bukkit(world, changes, from, to);

        try (EditSession session = session(world)) {
            session.setFastMode(true);
            for (int i = from; i < to; i++) {
                BlockData data = changes.data(i);
                // Cells without data are skipped but still counted in the returned total.
                if (data == null) continue;
                BlockState state = BukkitAdapter.adapt(data);
                session.setBlock(BlockVector3.at(changes.x(i), changes.y(i), changes.z(i)), state);
            }
            return to - from;
        } catch (WorldEditException | LinkageError | RuntimeException e) {
            // fallback is never cleared, so every later call goes straight to Bukkit.
            fail(e);
            // The whole range is written again through Bukkit.
            return bukkit(world, changes, from, to);
        }
    }

    /**
     * A fresh session for the world, with no block limit.
     */
    private static EditSession session(World world) {
        return WorldEdit.getInstance().newEditSessionBuilder().world(BukkitAdapter.adapt(world)).maxBlocks(-1).build();
    }

    /** The slower road: plain per-cell writes through Bukkit's own API, skipping cells without data. */
    private static int bukkit(World world, BlockChangeSet changes, int from, int to) {
        for (int i = from; i < to; i++) {
            BlockData data = changes.data(i);
            if (data == null) continue;
            // Written without physics.
            world.getBlockAt(changes.x(i), changes.y(i), changes.z(i)).setBlockData(data, false);
        }
        return to - from;
    }

    private void fail(Throwable cause) {
        // fallback is volatile so that a switch made on one thread is seen by others.
        fallback = true;
        if (!reported) {
            reported = true;
            log.log(Level.SEVERE, "WorldEdit / FastAsyncWorldEdit could not edit blocks on this server. CoreFactory is switching to slower Bukkit block writes. Install a WorldEdit or FAWE build made for this exact server version, then restart.", cause);
        }
    }

}

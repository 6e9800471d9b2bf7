package io.corefactory.paper.artillery;

import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.chunks.ChunkTickets;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Holds chunk tickets for the chunks of placed artillery pieces and for the
 * area around each command center's aim, when keeping them loaded is enabled.
 */
final class ArtilleryChunks {
    /**
     * Owner under which the chunks of all pieces are held together as one set.
     */
    static final String PIECES = "artillery pieces";

    private final ChunkTickets tickets;
    private final boolean keepLoaded;

    ArtilleryChunks(ChunkTickets tickets, boolean keepLoaded) {
        this.tickets = tickets;
        this.keepLoaded = keepLoaded;
    }

    /** Chunk radius held around an aimed chunk. */
    static final int TARGET_REACH = 1;

    /**
     * One owner per center, so each center's area can be replaced or released without touching the
     * others.
     */
    static String targetOwner(String centerId) {
        return "artillery target " + centerId;
    }

    static ChunkKey pieceChunk(ArtilleryDevice piece) {
        return ChunkKey.of(piece.world(), piece.pos().x(), piece.pos().z());
    }

    /** Chunk containing a target aim given in block coordinates. */
    static ChunkKey aimChunk(UUID world, double aimX, double aimZ) {
        // Floor rather than a cast, because a cast truncates toward zero: aim -0.5 must fall in
        // block -1, not block 0.
        return ChunkKey.of(world, (int) Math.floor(aimX), (int) Math.floor(aimZ));
    }

    /** The 3x3 chunks around the aimed chunk. */
    static Set<ChunkKey> targetArea(UUID world, double aimX, double aimZ) {
        ChunkKey aim = aimChunk(world, aimX, aimZ);
        Set<ChunkKey> area = new HashSet<>();
        for (int dx = -TARGET_REACH; dx <= TARGET_REACH; dx++) {
            for (int dz = -TARGET_REACH; dz <= TARGET_REACH; dz++) {
                // The constructor takes chunk coordinates, so the offsets step whole chunks around
                // the aimed chunk.
                area.add(new ChunkKey(world, aim.x() + dx, aim.z() + dz));
            }
        }
        return area;
    }

    void holdPieces(Set<ChunkKey> chunks) {
        // With keeping loaded off, an empty set is passed so that any previously held piece chunks
        // are dropped.
        tickets.setOwned(PIECES, keepLoaded ? chunks : Set.of());
    }

    /** Holds the area around the center's aim, or releases it when there is no aim to hold. */
    void holdTarget(CommandCenter center) {
        // A cleared aim also releases the hold, so the old area does not stay loaded.
        if (!keepLoaded || !center.hasAim()) {
            tickets.release(targetOwner(center.id()));
            return;
        }
        tickets.setOwned(targetOwner(center.id()), targetArea(center.world(), center.aimX(), center.aimZ()));
    }

    /** Releases the target hold of a center. */
    void releaseTarget(String centerId) {
        tickets.release(targetOwner(centerId));
    }

    boolean isHeld(ChunkKey key) {
        return tickets.isHeld(key);
    }
}

package io.corefactory.paper.hook;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import io.corefactory.core.engine.ClaimGuard;
import io.corefactory.core.engine.ContainerAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * WorldGuard's regions honoured as a blast guard and for container access, read through WorldGuard's own API and so linked against it.
 *
 * <p>Whether a chunk has any TNT rules at all is worked out once per chunk per tick; only when it does is the TNT flag queried for the block itself.
 */
public final class WorldGuardGuard implements ClaimGuard {

    /** One chunk in a world. */
    private record ChunkKey(UUID world, int x, int z) {
    }

    /** Per-chunk answers of whether any TNT rules may apply, cleared every tick. */
    private final Map<ChunkKey, Boolean> chunkHasRules = new HashMap<>();

    @Override
    public void beginTick() {
        chunkHasRules.clear();
    }

    /** Whether the TNT flag is denied at the block. */
    @Override
    public boolean protects(Block block) {
        World world = block.getWorld();
        // The chunk coordinates in the key are the ones hasTntRules receives.
        ChunkKey key = new ChunkKey(world.getUID(), block.getX() >> 4, block.getZ() >> 4);
        Boolean active = chunkHasRules.get(key);
        if (active == null) {
            active = hasTntRules(world, key.x(), key.z());
            chunkHasRules.put(key, active);
        }
        // In a chunk with no rules, the per-block region query is skipped entirely.
        if (!active) return false;

        // Queried without a player: a blast acts for no one.
        StateFlag.State state = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery().queryState(BukkitAdapter.adapt(block.getLocation()), (LocalPlayer) null, Flags.TNT);
        // Only an explicit DENY protects; ALLOW, or no value at all, leaves the block open.
        return state == StateFlag.State.DENY;
    }

    /**
     * Whether a player is a {@code member} or {@code owner} of any region containing the location.
     *
     * <p>A failure answers <em>yes</em>, unlike {@link #permitsContainer}.
     */
    public boolean isMember(Location location, UUID player) {
        try {
            RegionQuery query = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
            for (ProtectedRegion region : query.getApplicableRegions(BukkitAdapter.adapt(location))) {
                if (region.getMembers().contains(player) || region.getOwners().contains(player)) return true;
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            // Fails open: any lookup error counts as membership.
            return true;
        }
    }

    /**
     * Whether a container at this place may be used by {@code owner}'s devices: every region containing it has to permit it, judged by whether the owner is a member or owner of that region.
     *
     * <p>Fails closed: an error answers no.
     */
    public boolean permitsContainer(Location location, UUID owner) {
        try {
            RegionQuery query = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
            for (ProtectedRegion region : query.getApplicableRegions(BukkitAdapter.adapt(location))) {
                boolean trusted = owner != null && (region.getMembers().contains(owner) || region.getOwners().contains(owner));
                // A single refusing region refuses the container. A place inside no region at all
                // is permitted.
                if (!ContainerAccess.permits(true, owner != null, trusted)) return false;
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Whether TNT rules may apply in this chunk: the global region denies TNT, or any region overlaps the chunk. */
    private static boolean hasTntRules(World world, int chunkX, int chunkZ) {
        RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        // A world with no region manager has no TNT rules.
        if (manager == null) return false;
        // The global region has no bounds to overlap, so its TNT flag is checked on its own.
        ProtectedRegion global = manager.getRegion("__global__");
        if (global != null && global.getFlag(Flags.TNT) == StateFlag.State.DENY) return true;

        // A probe region covering the chunk over the full build height, to find any region overlapping it.
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        // getMaxHeight is exclusive, hence the -1. Chunk 2 spans x 32 to 47.
        ProtectedCuboidRegion chunk = new ProtectedCuboidRegion("corefactory-probe", BlockVector3.at(minX, world.getMinHeight(), minZ), BlockVector3.at(minX + 15, world.getMaxHeight() - 1, minZ + 15));
        ApplicableRegionSet overlapping = manager.getApplicableRegions(chunk);
        // The probe is never added to the manager, so it does not count itself.
        return overlapping.size() > 0;
    }
}

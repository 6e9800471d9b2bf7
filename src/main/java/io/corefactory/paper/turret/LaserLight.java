package io.corefactory.paper.turret;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Light;
import org.bukkit.entity.Display;
import org.bukkit.util.Vector;

/**
 * Temporary LIGHT blocks in front of a firing muzzle, brightened displays, and
 * held lights at fixed blocks.
 *
 * <p>Lights are only placed into loaded, unprotected air cells, and the
 * original block data is restored afterwards, but only while the cell still
 * holds a LIGHT block.
 */
final class LaserLight {
    /** How far ahead of the muzzle the light burns. */
    private static final double FRONT_DISTANCE = 1.0;

    private final TurretProtection protection;
    /**
     * All three maps are keyed by key(): world uid plus block coordinates.
     */
    private final Map<String, Placed> beamLights = new HashMap<>();
    private final Map<UUID, Glow> boltGlows = new HashMap<>();
    private final Map<String, Held> held = new HashMap<>();

    private record Placed(Location block, BlockData original, long until) {}

    private record Held(Location block, BlockData original, int level) {}

    /** A display lit up until {@code until}, with its brightness from before. */
    private record Glow(UUID display, Display.Brightness original, long until) {}

    LaserLight(TurretProtection protection) {
        this.protection = protection;
    }

    /** Expires and restores all unrefreshed temporary lights and glows. */
    void tick(long tick) {
        Iterator<Placed> beams = beamLights.values().iterator();
        while (beams.hasNext()) {
            Placed placed = beams.next();
            // Placed with until = tick + 4, a light is removed by the tick(t + 4) call unless it
            // is refreshed before then.
            if (placed.until() <= tick) {
                beams.remove();
                restore(placed);
            }
        }
        Iterator<Glow> glows = boltGlows.values().iterator();
        while (glows.hasNext()) {
            Glow glow = glows.next();
            if (glow.until() <= tick) {
                glows.remove();
                restore(glow);
            }
        }
    }

    /**
     * Puts a moving light a block ahead of the muzzle, or refreshes one still
     * burning there. A cell that is not air or is protected is not touched.
     */
    void flash(
            Location muzzle, Vector direction, Location turretAt,
            long tick) {
        Location cell = muzzle.clone().add(direction.clone().multiply(FRONT_DISTANCE));
        World world = cell.getWorld();
        if (world == null) return;
        int x = cell.getBlockX();
        int y = cell.getBlockY();
        int z = cell.getBlockZ();
        // Never lights the turret's own block.
        if (x == turretAt.getBlockX() && y == turretAt.getBlockY() && z == turretAt.getBlockZ()) return;

        String key = key(world, x, y, z);
        Placed placed = beamLights.get(key);
        if (placed != null) {
            // A refresh keeps the first captured original; reading the block now would capture the
            // LIGHT block itself.
            beamLights.put(key, new Placed(placed.block(), placed.original(), tick + 4L));
            return;
        }
        // Checked first so that getBlockAt never loads a chunk. x >> 4 rounds down, so block -1
        // lies in chunk -1.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return;
        Block block = world.getBlockAt(x, y, z);
        if (!block.getType().isAir()) return;
        if (protection.protects(block.getLocation())) return;
        beamLights.put(key, new Placed(block.getLocation(), block.getBlockData(), tick + 4L));
        // Physics off, so neighbours are not updated by the change.
        block.setBlockData(lightData(12), false);
    }

    /** Lights a display at full brightness for four ticks. */
    void glow(Display display, long tick) {
        UUID id = display.getUniqueId();
        Glow existing = boltGlows.get(id);
        // Reuses the brightness saved before the first glow; reading it again now would capture
        // the 15,15 set below.
        Display.Brightness original =
                existing == null ? display.getBrightness() : existing.original();
        boltGlows.put(id, new Glow(id, original, tick + 4L));
        display.setBrightness(new Display.Brightness(15, 15));
    }

    /** Holds a light of {@code level} at a block, restoring it when the level is zero. */
    void hold(Location reference, int level) {
        World world = reference.getWorld();
        if (world == null) return;
        String key = key(
                world,
                reference.getBlockX(),
                reference.getBlockY(),
                reference.getBlockZ());
        Held existing = held.get(key);
        if (level <= 0) {
            if (existing != null) {
                held.remove(key);
                restore(existing.block(), existing.original());
            }
            return;
        }
        if (existing != null) {
            // A new level is applied only while the cell still holds LIGHT. Otherwise the entry
            // stays and the block is left alone.
            if (existing.level() != level
                    && world.getBlockAt(reference).getType() == Material.LIGHT) {
                held.put(key, new Held(existing.block(), existing.original(), level));
                world.getBlockAt(reference).setBlockData(lightData(level), false);
            }
            return;
        }
        if (!world.isChunkLoaded(
                reference.getBlockX() >> 4,
                reference.getBlockZ() >> 4)) return;
        Block block = world.getBlockAt(reference);
        if (!block.getType().isAir()) return;
        if (protection.protects(block.getLocation())) return;
        held.put(key, new Held(block.getLocation(), block.getBlockData(), level));
        block.setBlockData(lightData(level), false);
    }

    /** Removes and restores all placed and held lights in a chunk. */
    void restoreIn(Chunk chunk) {
        // restore() skips unloaded chunks, so this must run while the chunk is still loaded.
        // Display glows are left to expire through tick().
        Iterator<Placed> beams = beamLights.values().iterator();
        while (beams.hasNext()) {
            Placed placed = beams.next();
            Location block = placed.block();
            if (!inChunk(block, chunk)) continue;
            beams.remove();
            restore(placed);
        }
        Iterator<Held> heldLights = held.values().iterator();
        while (heldLights.hasNext()) {
            Held light = heldLights.next();
            Location block = light.block();
            if (!inChunk(block, chunk)) continue;
            heldLights.remove();
            restore(light.block(), light.original());
        }
    }

    /** Restores every light and glow. */
    void restoreAll() {
        for (Placed placed : beamLights.values()) restore(placed);
        beamLights.clear();
        for (Glow glow : boltGlows.values()) restore(glow);
        boltGlows.clear();
        for (Held light : held.values()) restore(light.block(), light.original());
        held.clear();
    }

    private static boolean inChunk(Location block, Chunk chunk) {
        // Compares chunk coordinates, so any block in the same 16x16 column of the same world
        // matches.
        return block.getWorld() != null && block.getWorld().equals(chunk.getWorld())
                && block.getBlockX() >> 4 == chunk.getX()
                && block.getBlockZ() >> 4 == chunk.getZ();
    }

    private void restore(Placed placed) {
        restore(placed.block(), placed.original());
    }

    private void restore(Location location, BlockData original) {
        World world = location.getWorld();
        if (world == null
                || !world.isChunkLoaded(
                        location.getBlockX() >> 4,
                        location.getBlockZ() >> 4)) return;
        Block block = world.getBlockAt(location);
        // Only a cell that still holds LIGHT is set back, so a block placed there since is kept.
        if (block.getType() == Material.LIGHT) block.setBlockData(original, false);
    }

    private void restore(Glow glow) {
        if (Bukkit.getEntity(glow.display()) instanceof Display display) {
            display.setBrightness(glow.original());
        }
    }

    private static BlockData lightData(int level) {
        Light light = (Light) Material.LIGHT.createBlockData();
        // Clamped to the LIGHT range: 20 becomes 15 and -3 becomes 0.
        light.setLevel(Math.max(0, Math.min(level, 15)));
        return light;
    }

    private static String key(World world, int x, int y, int z) {
        return world.getUID() + ":" + x + ":" + y + ":" + z;
    }
}

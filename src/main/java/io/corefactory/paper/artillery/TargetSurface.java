package io.corefactory.paper.artillery;

import io.corefactory.paper.artillery.TerrainCache.ChunkId;

import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * The ground under the targeting map, in map palette colours: cached chunk colours where known, the
 * loading animation where a chunk is still on its way.
 */
public final class TargetSurface implements TargetFrame.Surface {

    private final UUID world;
    private final TerrainLoader terrains;
    private final int phase;
    private TargetView view;
    private double bpp = 1;

    public TargetSurface(World world, TerrainLoader terrains, long tickCount) {
        this.world = world.getUID();
        this.terrains = terrains;
        this.phase = LoadingAnimation.phase(tickCount);
    }

    /** Asks for every chunk under the view; true while any of them is still loading. */
    public boolean request(TargetView view, double bpp, long tickCount) {
        this.view = view;
        this.bpp = bpp;
        int minX = (int) Math.floor(view.worldX(0, bpp)) >> 4;
        int maxX = (int) Math.floor(view.worldX(TargetView.SIZE - 1, bpp)) >> 4;
        int minZ = (int) Math.floor(view.worldZ(0, bpp)) >> 4;
        int maxZ = (int) Math.floor(view.worldZ(TargetView.SIZE - 1, bpp)) >> 4;
        boolean loading = false;
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                loading |= !terrains.want(new ChunkId(world, cx, cz), tickCount);
            }
        }
        return loading;
    }

    @Override
    public int colourAt(int x, int z) {
        byte[] colours = terrains.colours(new ChunkId(world, x >> 4, z >> 4));
        if (colours == null) {
            // The band moves across map pixels, whatever the zoom.
            int px = view == null ? x : view.pixelX(x, bpp);
            int pz = view == null ? z : view.pixelZ(z, bpp);
            return LoadingAnimation.colour(px, pz, phase) & 0xFF;
        }
        return colours[(z & 15) * 16 + (x & 15)] & 0xFF;
    }

    /**
     * One chunk's top-block colours, 16x16 row by row from its north-west corner, shaded as maps
     * are: brighter where the ground rises from the north, darker where it falls. Main thread.
     */
    public static byte[] sample(World world, Chunk chunk) {
        byte[] colours = new byte[256];
        int baseX = chunk.getX() << 4;
        int baseZ = chunk.getZ() << 4;
        for (int dx = 0; dx < 16; dx++) {
            int north = Integer.MIN_VALUE;
            for (int dz = 0; dz < 16; dz++) {
                int x = baseX + dx;
                int z = baseZ + dz;
                int y = world.getHighestBlockYAt(x, z);
                int base = baseColour(world.getType(x, y, z));
                int shade = north == Integer.MIN_VALUE || y == north ? 1 : y > north ? 2 : 0;
                colours[dz * 16 + dx] = (byte) (base == 0 ? 0 : base * 4 + shade);
                north = y;
            }
        }
        return colours;
    }

    /** The map's base colour of a block: 0 none, 1 grass, 2 sand, 4 fire, 5 ice, 7 plant, 8 snow, 10 dirt, 11 stone, 12 water, 13 wood. */
    static int baseColour(Material type) {
        String name = type.name();
        if (type.isAir()) {
            return 0;
        }
        if (name.contains("WATER")) {
            return 12;
        }
        if (name.contains("LAVA") || name.contains("MAGMA") || name.contains("FIRE")) {
            return 4;
        }
        if (name.contains("SNOW")) {
            return 8;
        }
        if (name.contains("ICE")) {
            return 5;
        }
        if (name.equals("GRASS_BLOCK")) {
            return 1;
        }
        if (name.contains("LEAVES") || name.contains("GRASS") || name.contains("FERN")) {
            return 7;
        }
        if (name.contains("SAND")) {
            return 2;
        }
        if (name.contains("LOG") || name.contains("WOOD") || name.contains("PLANKS")) {
            return 13;
        }
        if (name.contains("DIRT") || name.contains("MUD") || name.contains("FARMLAND")) {
            return 10;
        }
        return 11;
    }
}

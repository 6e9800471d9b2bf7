package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

/** Stand-in for Bukkit's {@code Chunk}: a 16x16 column of a world; one object per chunk, kept across unloads. */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private final PersistentDataContainer data = new PersistentDataContainer();
    boolean loaded;
    boolean generated;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }
    public boolean isGenerated() { return generated; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** The world's entities standing in this chunk. */
    public Entity[] getEntities() {
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            Location at = entity.getLocation();
            if (at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) inside.add(entity);
        }
        return inside.toArray(new Entity[0]);
    }

    /** Loads the chunk (firing ChunkLoadEvent); true when it is loaded afterwards. */
    public boolean load() { return world.standInLoadChunk(x, z); }

    /** Unloads the chunk (firing ChunkUnloadEvent) unless a plug-in ticket holds it; true when it is unloaded. */
    public boolean unload() { return world.standInUnloadChunk(x, z); }

    @Override
    public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}

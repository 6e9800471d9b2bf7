package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;

import org.bukkit.block.data.BlockData;

/** Stand-in for WorldEdit's {@code BukkitAdapter}: converts between server and WorldEdit types. */
public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new World(world);
    }

    public static org.bukkit.World adapt(World world) {
        return world.standInBukkit();
    }

    public static Location adapt(org.bukkit.Location location) {
        // Yaw and pitch are dropped here, unlike WorldEdit, which carries them into the location.
        return new Location(adapt(location.getWorld()), location.getX(), location.getY(), location.getZ());
    }

    public static BlockState adapt(BlockData data) {
        return new BlockState(data);
    }
}

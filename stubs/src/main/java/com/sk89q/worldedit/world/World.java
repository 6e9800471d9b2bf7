package com.sk89q.worldedit.world;

/** Stand-in for WorldEdit's {@code World}: WorldEdit's handle on a server world. */
public class World {
    private final org.bukkit.World world;

    public World(org.bukkit.World world) {
        this.world = world;
    }

    public String getName() {
        return world.getName();
    }

    /** The server world behind this handle. */
    public org.bukkit.World standInBukkit() {
        return world;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof World that && that.world.getUID().equals(world.getUID());
    }

    @Override
    public int hashCode() {
        return world.getUID().hashCode();
    }
}

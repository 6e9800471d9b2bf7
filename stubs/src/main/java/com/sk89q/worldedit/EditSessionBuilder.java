package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

/** Stand-in for WorldEdit's {@code EditSessionBuilder}. */
public class EditSessionBuilder {
    private World world;
    private int maxBlocks = -1;

    public EditSessionBuilder world(World world) {
        this.world = world;
        return this;
    }

    public EditSessionBuilder maxBlocks(int maxBlocks) {
        this.maxBlocks = maxBlocks;
        return this;
    }

    public EditSession build() {
        if (world == null) throw new IllegalStateException("No world given for the edit session");
        return new EditSession(world, maxBlocks);
    }
}

package com.sk89q.worldedit;

/** Stand-in for WorldEdit's {@code WorldEdit} entry point. */
public class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public EditSessionBuilder newEditSessionBuilder() {
        return new EditSessionBuilder();
    }
}

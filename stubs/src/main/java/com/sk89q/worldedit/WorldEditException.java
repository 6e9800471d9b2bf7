package com.sk89q.worldedit;

/** Stand-in for WorldEdit's {@code WorldEditException}: an edit that could not be done. */
public class WorldEditException extends Exception {
    public WorldEditException(String message) {
        super(message);
    }
}

package org.bukkit.map;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's {@code MapRenderer}: draws onto a map's canvas when the server renders it. */
public abstract class MapRenderer {
    private final boolean contextual;

    public MapRenderer() {
        this(false);
    }

    public MapRenderer(boolean contextual) {
        this.contextual = contextual;
    }

    public final boolean isContextual() {
        return contextual;
    }

    /** Called when the renderer is added to a map. */
    public void initialize(MapView map) {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}

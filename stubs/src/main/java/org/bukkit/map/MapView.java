package org.bukkit.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** Stand-in for Bukkit's {@code MapView}: a map id with its world, settings and renderers. */
public class MapView {
    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final MapCanvas canvas = new MapCanvas(this);
    private final Map<UUID, MapCanvas> playerCanvases = new HashMap<>();

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    public void addRenderer(MapRenderer renderer) {
        if (renderers.contains(renderer)) return;
        renderers.add(renderer);
        renderer.initialize(this);
    }

    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    // Cursor tracking and locking show only on the client.
    public void setTrackingPosition(boolean trackingPosition) {
    }

    public void setUnlimitedTracking(boolean unlimitedTracking) {
    }

    public void setLocked(boolean locked) {
    }

    /**
     * Runs the renderers in order for a player, as the server does before sending the map, and returns
     * the canvas they drew on (kept between renders; one per player when a renderer is contextual).
     */
    public MapCanvas standInRender(Player player) {
        boolean contextual = renderers.stream().anyMatch(MapRenderer::isContextual);
        MapCanvas target = contextual
                ? playerCanvases.computeIfAbsent(player.getUniqueId(), id -> new MapCanvas(this)) : canvas;
        for (MapRenderer renderer : List.copyOf(renderers)) renderer.render(this, target, player);
        return target;
    }
}

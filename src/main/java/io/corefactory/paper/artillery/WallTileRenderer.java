package io.corefactory.paper.artillery;

import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** Draws one frame's 128x128 share of the wall's upscaled canvas onto its map, the same for everyone. */
final class WallTileRenderer extends MapRenderer {

    private final int tiles;
    private final int column;
    private final int row;
    private final Supplier<byte[]> canvas;
    /** The canvas last copied, so an unchanged one is not copied again. */
    private byte[] drawn;

    WallTileRenderer(int tiles, int column, int row, Supplier<byte[]> canvas) {
        super(false);
        this.tiles = tiles;
        this.column = column;
        this.row = row;
        this.canvas = canvas;
    }

    @Override
    public void render(MapView map, MapCanvas target, Player player) {
        byte[] pixels = canvas.get();
        if (pixels == null || pixels == drawn) {
            return;
        }
        int size = tiles * TargetView.SIZE;
        for (int y = 0; y < TargetView.SIZE; y++) {
            int start = (row * TargetView.SIZE + y) * size + column * TargetView.SIZE;
            for (int x = 0; x < TargetView.SIZE; x++) {
                target.setPixel(x, y, pixels[start + x]);
            }
        }
        drawn = pixels;
    }
}

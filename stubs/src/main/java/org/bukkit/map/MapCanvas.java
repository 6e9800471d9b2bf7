package org.bukkit.map;

/** Stand-in for Bukkit's {@code MapCanvas}: a map's 128x128 palette-index pixels. */
public class MapCanvas {
    private final MapView mapView;
    private final byte[] pixels = new byte[128 * 128];

    public MapCanvas(MapView mapView) {
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
    }

    public byte getPixel(int x, int y) {
        return x >= 0 && y >= 0 && x < 128 && y < 128 ? pixels[y * 128 + x] : 0;
    }
}

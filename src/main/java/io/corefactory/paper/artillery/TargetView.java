package io.corefactory.paper.artillery;

/**
 * What the targeting map shows: the world point at its centre pixel (64, 64), which is the aim point,
 * and the index of its zoom level. North is up: pixel rows grow with Z, columns with X.
 *
 * @param zoomIndex an index into the zoom levels; 0 is the closest view
 */
public record TargetView(double centreX, double centreZ, int zoomIndex) {

    /** The map's centre pixel. */
    static final int CENTRE = 64;
    /** The map's side, in pixels. */
    static final int SIZE = 128;

    /** Blocks per pixel: the zoom level's scale over a map whose half-width is the map radius. */
    public static double blocksPerPixel(double zoomLevelBlocks, double mapRadiusBlocks) {
        return zoomLevelBlocks * mapRadiusBlocks / CENTRE;
    }

    /** The width of the whole map, in blocks. */
    public static double spanBlocks(double bpp) {
        return SIZE * bpp;
    }

    /** One level closer, stopping at the first. */
    public TargetView zoomedIn(int levels) {
        return new TargetView(centreX, centreZ, Math.min(levels - 1, Math.max(0, zoomIndex - 1)));
    }

    /** One level further out, stopping at the last of {@code levels}. */
    public TargetView zoomedOut(int levels) {
        return new TargetView(centreX, centreZ, Math.max(0, Math.min(levels - 1, zoomIndex + 1)));
    }

    /** Panned by blocks: negative Z is north, positive X east. */
    public TargetView moved(double dx, double dz) {
        return new TargetView(centreX + dx, centreZ + dz, zoomIndex);
    }

    /** The centre held inside the given bounds, such as the world border. */
    public TargetView clampedTo(double minX, double maxX, double minZ, double maxZ) {
        return new TargetView(Math.max(minX, Math.min(maxX, centreX)),
                Math.max(minZ, Math.min(maxZ, centreZ)), zoomIndex);
    }

    /** The world X at the left edge of pixel column {@code px}. */
    public double worldX(int px, double bpp) {
        return centreX + (px - CENTRE) * bpp;
    }

    /** The world Z at the top edge of pixel row {@code py}. */
    public double worldZ(int py, double bpp) {
        return centreZ + (py - CENTRE) * bpp;
    }

    /** The pixel column of a world X; may fall off the map. */
    public int pixelX(double x, double bpp) {
        return (int) Math.floor((x - centreX) / bpp) + CENTRE;
    }

    /** The pixel row of a world Z; may fall off the map. */
    public int pixelZ(double z, double bpp) {
        return (int) Math.floor((z - centreZ) / bpp) + CENTRE;
    }
}

package io.corefactory.paper.artillery;

import java.util.Optional;

/**
 * Where a command center's map wall stands: {@code tiles} x {@code tiles} item frames at Z {@code z0},
 * facing north, each hung on a barrier block at {@link #backingZ()}. The wall sits on top of the
 * center's block, centred on its screen: its lowest row is one block above the center, and the
 * barriers take the center's own Z. The operator reads it from the north, looking south, so the
 * canvas's left column is the wall's east side and its top row the highest frames.
 *
 * @param x0 the wall's west edge
 * @param y0 its bottom edge
 */
record WallLayout(int x0, int y0, int z0, int tiles) {

    /** The map face's depth inside the frame's block: a frame is 1/16 block thick against its backing. */
    static final double FACE_Z = 1 - 1 / 16.0;

    /** The wall above the center at block {@code x, y, z}, centred on the center's screen. */
    static WallLayout of(CommandCenterGeometry.Screen screen, int x, int y, int z, int tiles) {
        return new WallLayout((int) Math.floor(x + screen.centreX() - tiles / 2.0), y + 1, z - 1, tiles);
    }

    int frames() {
        return tiles * tiles;
    }

    /** The frame's tile column in the canvas, 0 at the left. */
    int column(int index) {
        return index % tiles;
    }

    /** The frame's tile row in the canvas, 0 at the top. */
    int row(int index) {
        return index / tiles;
    }

    int frameX(int index) {
        return x0 + tiles - 1 - column(index);
    }

    int frameY(int index) {
        return y0 + tiles - 1 - row(index);
    }

    int backingZ() {
        return z0 + 1;
    }

    int minChunkX() {
        return x0 >> 4;
    }

    int maxChunkX() {
        return (x0 + tiles - 1) >> 4;
    }

    int minChunkZ() {
        return z0 >> 4;
    }

    int maxChunkZ() {
        return backingZ() >> 4;
    }

    boolean touchesChunk(int chunkX, int chunkZ) {
        return chunkX >= minChunkX() && chunkX <= maxChunkX() && chunkZ >= minChunkZ() && chunkZ <= maxChunkZ();
    }

    /** Whether the block holds one of the wall's frames or barriers. */
    boolean covers(int x, int y, int z) {
        return x >= x0 && x < x0 + tiles && y >= y0 && y < y0 + tiles && (z == z0 || z == backingZ());
    }

    /** The canvas pixel (0-127 across the whole wall) the eye ray meets, or empty when it misses. */
    Optional<int[]> pixelUnder(double eyeX, double eyeY, double eyeZ, double dirX, double dirY, double dirZ) {
        return ScreenRay.pixelUnder(eyeX, eyeY, eyeZ, dirX, dirY, dirZ, x0, y0, z0,
                new CommandCenterGeometry.Screen(0, 0, tiles, tiles, FACE_Z));
    }

    /** The button drawn at a canvas pixel. */
    Optional<TargetButton> buttonAt(int px, int py) {
        return TargetButton.at(px, py);
    }
}

/*
 * Checks the aiming pieces of the artillery map wall in isolation: TargetView's pan, zoom and
 * pixel-to-block conversion, the WallLayout geometry and the look ray that picks a canvas pixel
 * and button, the per-tile renderer, TerrainLoader with its budget, cache and stale drops,
 * TargetSurface's loading colours, and the timeout check. The terrain tests pass tick numbers in
 * themselves to move time forward. HeldSource keeps each fetch callback, so a test decides when
 * and with what a chunk answers.
 */
package io.corefactory.paper.artillery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.paper.artillery.TerrainCache.ChunkId;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;

/** Aiming on the map wall: view bounds, the look ray on the wall, the terrain budget and the idle timeout. */
class TargetingTest {

    // --- pan and zoom -----------------------------------------------------------------------------

    @Test
    void panStopsAtTheWorldBorder() {
        TargetView view = new TargetView(90, -90, 0);
        // The span here is 128 blocks, so a quarter pan is 32; from x 90 going east that gives
        // 122, which the clamp cuts back to the border at 100.
        double quarter = TargetView.spanBlocks(TargetView.blocksPerPixel(1, 64)) * 0.25;
        assertEquals(32, quarter);
        TargetView east = view.moved(quarter, 0).clampedTo(-100, 100, -100, 100);
        assertEquals(new TargetView(100, -90, 0), east);
        // North is negative Z: -90 - 32 = -122, clamped to -100; pushing further out of that
        // corner then changes nothing.
        TargetView north = east.moved(0, -quarter).clampedTo(-100, 100, -100, 100);
        assertEquals(new TargetView(100, -100, 0), north);
        assertEquals(north, north.moved(quarter, -quarter).clampedTo(-100, 100, -100, 100));
    }

    @Test
    void zoomStopsAtTheFirstAndLastLevel() {
        TargetView view = new TargetView(0, 0, 0);
        // With a level count of 3 the index stays within 0 to 2: zooming in at 0 stays at 0, and a
        // third zoom-out stays at 2.
        assertEquals(0, view.zoomedIn(3).zoomIndex());
        assertEquals(2, view.zoomedOut(3).zoomedOut(3).zoomedOut(3).zoomIndex());
        assertEquals(1, view.zoomedOut(3).zoomedOut(3).zoomedIn(3).zoomIndex());
    }

    @Test
    void pixelsAndBlocksConvertBothWays() {
        TargetView view = new TargetView(100.5, -20.5, 2);
        double bpp = TargetView.blocksPerPixel(4, 64);
        assertEquals(100.5, view.worldX(64, bpp));
        // Pixel 64 is the view's centre and pixel 0 lies 64 pixels away, 64 × 4 = 256 blocks
        // north, so blocksPerPixel(4, 64) gives 4 blocks per pixel.
        assertEquals(-20.5 - 64 * 4, view.worldZ(0, bpp));
        // Adding one block, less than the 4 that one pixel spans, still converts back to column
        // 10.
        assertEquals(10, view.pixelX(view.worldX(10, bpp) + 1, bpp));
        assertEquals(127, view.pixelZ(view.worldZ(127, bpp), bpp));
    }

    // --- the wall ---------------------------------------------------------------------------------

    private static final WallLayout WALL = WallLayout.of(CommandCenterGeometry.screen(), 0, 64, 0, 5);

    /** The world X and Y of a canvas pixel's middle, for an operator north of the wall. */
    private static double xOf(int px) {
        // The 128-pixel canvas spans tiles() blocks, and column 0 sits at the high-X (east) edge,
        // because an operator looking south has east on the left; the +0.5 aims at the pixel's
        // middle.
        return WALL.x0() + WALL.tiles() - (px + 0.5) * WALL.tiles() / 128.0;
    }

    private static double yOf(int py) {
        return WALL.y0() + WALL.tiles() - (py + 0.5) * WALL.tiles() / 128.0;
    }

    @Test
    void wallStandsAboveTheCenterFacingNorth() {
        // WallLayout.of was given 0, 64, 0: the wall's low corner sits two blocks west of that
        // point and one above it, with the frames at Z -1 and the backing at Z 0.
        assertEquals(List.of(-2, 65, -1, 0), List.of(WALL.x0(), WALL.y0(), WALL.z0(), WALL.backingZ()));
        assertEquals(25, WALL.frames());
        assertEquals(2, WALL.frameX(0));   // the canvas's top-left tile hangs at the east, on top
        assertEquals(69, WALL.frameY(0));
        // Covered blocks run from the low corner at -2, 65 to the top-east frame at 2, 69, across
        // both the frame and backing rows; y 64 is below the wall.
        assertTrue(WALL.covers(-2, 65, 0) && WALL.covers(2, 69, -1) && !WALL.covers(0, 64, 0));
        // Blocks X -2..2 and Z -1..0 fall in chunks -1 and 0 on each axis, since chunk -1 holds
        // blocks -16 to -1; chunk X 1 starts at block 16.
        assertTrue(WALL.touchesChunk(-1, -1) && WALL.touchesChunk(0, 0) && !WALL.touchesChunk(1, 0));
    }

    @Test
    void lookRayFindsThePixelAndTheButtonThere() {
        // Z of the plane that rays are intersected with: the frame row z0 offset by FACE_Z.
        double face = WALL.z0() + WallLayout.FACE_Z;
        // Straight at the COORDS button, top left as the operator sees it.
        Optional<int[]> straight = WALL.pixelUnder(xOf(30), yOf(10), -5, 0, 0, 1);
        assertArrayEquals(new int[] {30, 10}, straight.orElseThrow());
        assertEquals(Optional.of(TargetButton.COORDINATES), WALL.buttonAt(30, 10));
        // From below, at an angle, onto the zoom-in button at the top right (the west side).
        double eyeX = 0.5, eyeY = 65.6, eyeZ = -4.5;
        // The ray starts below and east of the target and aims at the face point of column 118,
        // row 10, so it tests a slanted intersection, not only a straight one.
        double dx = xOf(118) - eyeX, dy = yOf(10) - eyeY, dz = face - eyeZ;
        int[] pixel = WALL.pixelUnder(eyeX, eyeY, eyeZ, dx, dy, dz).orElseThrow();
        assertArrayEquals(new int[] {118, 10}, pixel);
        assertEquals(Optional.of(TargetButton.ZOOM_IN), WALL.buttonAt(pixel[0], pixel[1]));
        assertTrue(xOf(118) < 0.5);
        // Off the map: looking away, or past its edge; and a bare map pixel has no button.
        assertTrue(WALL.pixelUnder(xOf(30), yOf(10), -5, 0, 0, -1).isEmpty());
        assertTrue(WALL.pixelUnder(4, 67, -5, 0, 0, 1).isEmpty());
        assertTrue(WALL.buttonAt(64, 64).isEmpty());
    }

    @Test
    void tileRendererCopiesItsShareOfTheCanvas() {
        byte[] canvas = new byte[3 * 128 * 3 * 128];
        // The canvas is 384 wide and row-major, so this index is column 135, row 261: pixel 7, 5
        // inside the tile at column 1, row 2, counting from zero.
        canvas[(2 * 128 + 5) * 384 + 128 + 7] = 28;
        // 3, 1 and 2 match the 3 × 128 canvas width and that tile's column and row; the supplier
        // hands over the whole shared canvas.
        WallTileRenderer renderer = new WallTileRenderer(3, 1, 2, () -> canvas);
        MapCanvas target = new MapCanvas(null);
        renderer.render(new MapView(1, null), target, null);
        assertEquals(28, target.getPixel(7, 5));
        assertEquals(0, target.getPixel(8, 5));
    }

    // --- terrain ----------------------------------------------------------------------------------

    /** A source that answers only when told to. */
    private static final class HeldSource implements TerrainLoader.ChunkSource {
        /**
         * Parallel lists: the n-th entry of each records the n-th fetch's chunk, whether it asked
         * to generate, and its pending callback.
         */
        final List<ChunkId> asked = new ArrayList<>();
        final List<Boolean> generated = new ArrayList<>();
        final List<Consumer<byte[]>> waiting = new ArrayList<>();

        @Override
        public void fetch(ChunkId id, boolean generate, Consumer<byte[]> done) {
            asked.add(id);
            generated.add(generate);
            waiting.add(done);
        }
    }

    @Test
    void loaderStaysWithinItsBudget() {
        HeldSource source = new HeldSource();
        // At most two reads and one generation run at once, as the running counts below show.
        TerrainBudget budget = new TerrainBudget(2, 1);
        TerrainLoader loader = new TerrainLoader(source, new TerrainCache(100), budget);
        UUID world = UUID.randomUUID();
        for (int x = 0; x < 6; x++) {
            assertFalse(loader.want(new ChunkId(world, x, 0), 1));
        }
        loader.tick(1);
        loader.tick(2);
        // Both ticks together issue only two fetches, because the two held fetches are still
        // running.
        assertEquals(2, source.asked.size());
        assertEquals(2, budget.running(false));
        source.waiting.get(0).accept(new byte[256]);   // read
        source.waiting.get(1).accept(null);            // not generated: queued for generation
        loader.tick(3);
        // Tick 3 fills the two freed read slots and then issues one generating fetch.
        assertEquals(List.of(false, false, false, false, true), source.generated);
        assertEquals(2, budget.running(false));
        assertEquals(1, budget.running(true));
        assertTrue(loader.want(new ChunkId(world, 0, 0), 3));
        // An answering source still gets no more than the budget per tick.
        List<ChunkId> asked = new ArrayList<>();
        TerrainLoader quick = new TerrainLoader((id, generate, done) -> {
            asked.add(id);
            done.accept(new byte[256]);
        }, new TerrainCache(100), new TerrainBudget(3, 1));
        for (int x = 0; x < 10; x++) {
            quick.want(new ChunkId(world, x, 0), 1);
        }
        quick.tick(1);
        // The source answers inside fetch, yet three per tick is still the cap: 3 after tick 1, 6
        // after tick 2.
        assertEquals(3, asked.size());
        quick.tick(2);
        assertEquals(6, asked.size());
    }

    @Test
    void loaderRefreshesOnlyWhatItHoldsAndForgetsWorlds() {
        // The cache holds two entries; the stale chunk below never enters it, so its size stays 1.
        TerrainCache cache = new TerrainCache(2);
        TerrainLoader loader = new TerrainLoader((id, generate, done) -> done.accept(new byte[256]),
                cache, new TerrainBudget(8, 1));
        UUID world = UUID.randomUUID();
        ChunkId held = new ChunkId(world, 0, 0);
        loader.want(held, 1);
        loader.tick(1);
        byte[] fresh = new byte[256];
        loader.refresh(held, () -> fresh);
        // assertEquals on arrays compares references, so the loader must keep the very array the
        // sampler returned.
        assertEquals(fresh, loader.colours(held));
        // Chunk 9, 9 was never wanted, so refresh must not call the sampler at all.
        loader.refresh(new ChunkId(world, 9, 9), () -> { throw new AssertionError("sampled a chunk nobody wants"); });
        loader.want(new ChunkId(world, 5, 5), 100);
        loader.tick(100 + TerrainLoader.STALE_TICKS + 1);   // asked for long ago: dropped, not read
        assertEquals(1, cache.size());
        loader.forget(world);
        assertEquals(0, cache.size());
    }

    @Test
    void surfaceAnimatesWhileLoadingThenShowsTheGround() {
        World world = new World("w");
        HeldSource source = new HeldSource();
        TerrainLoader loader = new TerrainLoader(source, new TerrainCache(100), new TerrainBudget(1, 1));
        TargetView view = new TargetView(8, 8, 0);
        TargetSurface surface = new TargetSurface(world, loader, 0);
        // request returns true while terrain is missing; the view around 8, 8 covers blocks 1.6 to
        // 14.4, all inside chunk 0, 0.
        assertTrue(surface.request(view, 0.1, 0));   // 12.8 blocks: one chunk
        int loading = surface.colourAt(3, 3);
        // Until the chunk answers, the surface shows one of two loading colours, 36 or 44.
        assertTrue(loading == 36 || loading == 44);
        loader.tick(1);
        byte[] colours = new byte[256];
        // Entry 3 × 16 + 3 = 51 of the chunk's 256 colours is the one colourAt(3, 3) reads; 200
        // does not fit a signed byte, so colourAt has to return it unsigned.
        colours[3 * 16 + 3] = (byte) 200;
        source.waiting.get(0).accept(colours);
        assertFalse(surface.request(view, 0.1, 1));
        assertEquals(200, surface.colourAt(3, 3));
    }

    // --- timeout ----------------------------------------------------------------------------------

    @Test
    void idleSessionTimesOutAtTheLimit() {
        // With a start of 1 000 and a limit of 20, expiry comes at 21 000, so the limit counts
        // thousands of the timestamp units; 20 999 is still inside it.
        assertFalse(TargetingTimeout.expired(1_000, 20_999, 20));
        assertTrue(TargetingTimeout.expired(1_000, 21_000, 20));
    }
}

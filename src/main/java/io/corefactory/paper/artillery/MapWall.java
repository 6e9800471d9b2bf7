package io.corefactory.paper.artillery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;

/**
 * The map display for one Command Center: a grid of item frames, each
 * holding a filled map, that together show the targeting canvas.
 *
 * <p>Each frame is backed by a barrier block; removing the wall restores
 * the block that was there before.</p>
 */
final class MapWall {

    /**
     * Written on every frame with the centre's id, so a frame can be traced back to the centre
     * that placed it.
     */
    static final NamespacedKey MARK =
            new NamespacedKey("corefactory", "command_center_wall");

    /** Radius around the wall's middle within which players are sent map updates. */
    static final double VIEW_BLOCKS = 128.0;

    private final CommandCenter center;
    private final WallLayout layout;

    /**
     * Everything remove() needs per tile: the frame to despawn, and the backing block with the
     * data it held before the barrier.
     */
    private record Placed(UUID frame, Location backing, BlockData original) { }

    private final List<Placed> placed = new ArrayList<>();

    /** One renderer-backed map per tile, in frame order.  Their ids are
     *  stored on the centre so the same maps are reused. */
    private MapView[] views = new MapView[0];
    /**
     * Set only by place(); while it is null, pushViewers() sends nothing.
     */
    private World world;
    /** The upscaled bitmap covering all tiles, row-major. */
    private byte[] canvas;
    /** The last bitmap passed to {@link #show}, to skip repeats. */
    private byte[] lastFrame;

    MapWall(CommandCenter center, WallLayout layout) {
        this.center = center;
        this.layout = layout;
    }

    CommandCenter center() {
        return center;
    }

    WallLayout layout() {
        return layout;
    }

    boolean isPlaced() {
        return !placed.isEmpty();
    }

    Set<UUID> frames() {
        Set<UUID> ids = new HashSet<>();
        for (Placed frame : placed) {
            ids.add(frame.frame());
        }
        return ids;
    }

    /**
     * Place the wall if its chunks are loaded.  Does nothing when the wall
     * is already placed.
     */
    void place(World world) {
        // Backing blocks and frames are touched in every layout chunk, so nothing is placed until
        // all of them are loaded; a later call can try again.
        if (isPlaced() || !chunksLoaded(world)) {
            return;
        }
        this.world = world;
        ensureViews(world);

        for (int index = 0; index < layout.frames(); index++) {
            int x = layout.frameX(index);
            int y = layout.frameY(index);
            Block backing = world.getBlockAt(x, y, layout.backingZ());
            // Read before the barrier goes in, or remove() would restore the barrier.
            BlockData original = backing.getBlockData();
            backing.setType(Material.BARRIER, false);

            ItemStack item = mapItem(views[index]);
            // Bukkit runs this consumer before the frame is added to the world, so it never
            // appears unconfigured.
            ItemFrame frame = world.spawn(new Location(
                            world, x + 0.5, y + 0.5, layout.z0() + 0.5),
                    ItemFrame.class, entity -> {
                        // Facing north, the frame is seen by players looking south, towards +Z.
                        entity.setFacingDirection(BlockFace.NORTH, true);
                        entity.setItem(item, false);
                        // Fixed: cannot be rotated or popped off.
                        entity.setVisible(true);
                        entity.setFixed(true);
                        entity.setPersistent(true);
                        entity.getPersistentDataContainer()
                                .set(MARK, PersistentDataType.STRING, center.id());
                    });
            placed.add(new Placed(frame.getUniqueId(),
                    backing.getLocation(), original));
        }
        // With pushed cleared, changed() reports every tile, so the whole wall is sent.
        pushed = null; // the viewers of a fresh wall know nothing yet
        pushViewers();
    }

    /**
     * Receive a new bitmap from {@link TargetFrame}.
     *
     * <p>The bitmap is upscaled to cover every tile.  When the wall is
     * placed and the result differs from what was last sent, the changed
     * tiles are pushed to nearby viewers.</p>
     */
    void show(byte[] frame) {
        // Only the same array instance is skipped here; a new array with equal contents is caught
        // by the Arrays.equals check below.
        if (frame == lastFrame) {
            return;
        }
        lastFrame = frame;
        canvas = TargetFrame.upscale(frame, layout.tiles());
        if (isPlaced() && !Arrays.equals(canvas, pushed)) {
            pushViewers();
        }
    }

    /** The canvas as last sent to viewers, or null when nothing was sent. */
    private byte[] pushed;

    /** Stop displaying the wall. */
    void remove() {
        for (Placed frame : placed) {
            // Null when the frame is not loaded; it is then left as it is.
            Entity entity = Bukkit.getEntity(frame.frame());
            if (entity != null) {
                entity.remove();
            }
            Location backing = frame.backing();
            World at = backing.getWorld();
            // ">> 4" turns a block coordinate into its chunk coordinate and rounds toward negative
            // infinity, e.g. block -17 is in chunk -2. The block is restored only when its chunk
            // is already loaded.
            if (at != null && at.isChunkLoaded(
                    backing.getBlockX() >> 4, backing.getBlockZ() >> 4)) {
                backing.getBlock().setBlockData(frame.original(), false);
            }
        }
        // Cleared even for blocks left unrestored, so isPlaced() turns false and place() can run
        // again.
        placed.clear();
    }

    /**
     * Create a renderer-backed map for each tile, once.
     *
     * <p>Map ids saved on the centre are reused where they still exist;
     * the resulting ids are stored back on the centre.</p>
     */
    private void ensureViews(World world) {
        // Maps are built once per layout size and kept across remove() and place().
        if (views.length == layout.frames()) {
            return;
        }
        List<Integer> saved = center.wallMaps();
        MapView[] made = new MapView[layout.frames()];
        List<Integer> ids = new ArrayList<>();
        for (int index = 0; index < made.length; index++) {
            // Saved ids are matched to tiles by index; an id with no map behind it gets a new map.
            MapView view = index < saved.size()
                    ? Bukkit.getMap(saved.get(index)) : null;
            if (view == null) {
                view = Bukkit.createMap(world);
            }
            view.setTrackingPosition(false);
            view.setUnlimitedTracking(false);
            view.setLocked(true);
            // Replace anything previously attached; ours is the only logic.
            for (MapRenderer old : new ArrayList<>(view.getRenderers())) {
                view.removeRenderer(old);
            }
            // The renderer reads the canvas through this::canvas, so it always sees the latest
            // upscaled bitmap.
            view.addRenderer(new WallTileRenderer(layout.tiles(),
                    layout.column(index), layout.row(index), this::canvas));
            made[index] = view;
            ids.add(view.getId());
        }
        views = made;
        // Stored back so the same map ids are reused next time.
        center.setWallMaps(ids);
    }

    /**
     * Send each tile whose pixels changed to the players near the wall.
     */
    private void pushViewers() {
        if (world == null || canvas == null || views.length == 0) {
            return;
        }
        // The wall's middle, as a distance reference for who is looking.
        Location middle = new Location(world,
                layout.x0() + layout.tiles() / 2.0,
                layout.y0() + layout.tiles() / 2.0, layout.z0());
        Collection<Player> viewers = world.getNearbyPlayers(middle, VIEW_BLOCKS);
        for (int index = 0; index < views.length; index++) {
            if (!changed(index)) {
                continue; // the client already holds these pixels
            }
            for (Player viewer : viewers) {
                viewer.sendMap(views[index]);
            }
        }
        // Keeping the reference is enough: show() always replaces canvas with a new array from
        // upscale() and never writes into the old one.
        pushed = canvas;
    }

    /**
     * Does this tile now show different pixels than when last sent?
     *
     * <p>Rows are compared a span at a time rather than byte by byte.</p>
     */
    private boolean changed(int index) {
        if (pushed == null) {
            return true; // nothing has been sent yet
        }
        // A canvas row spans every tile, tiles × SIZE bytes, and a tile's rows begin at its column
        // × SIZE inside each row.
        final int size = layout.tiles() * TargetView.SIZE;
        final int originX = layout.column(index) * TargetView.SIZE;
        final int originY = layout.row(index) * TargetView.SIZE;
        for (int py = 0; py < TargetView.SIZE; py++) {
            int start = (originY + py) * size + originX;
            if (!java.util.Arrays.equals(canvas, start,
                    start + TargetView.SIZE, pushed, start,
                    start + TargetView.SIZE)) {
                return true;
            }
        }
        return false;
    }

    /** The upscaled canvas, read by each tile renderer. */
    private byte[] canvas() {
        return canvas;
    }

    private boolean chunksLoaded(World world) {
        for (int cx = layout.minChunkX(); cx <= layout.maxChunkX(); cx++) {
            for (int cz = layout.minChunkZ(); cz <= layout.maxChunkZ(); cz++) {
                if (!world.isChunkLoaded(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static ItemStack mapItem(MapView view) {
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        item.setItemMeta(meta);
        return item;
    }
}

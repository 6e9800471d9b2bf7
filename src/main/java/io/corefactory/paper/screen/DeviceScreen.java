package io.corefactory.paper.screen;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.text.Text;
import io.corefactory.core.water.Face;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A screen made of three display entities fixed to one face of a device's
 * controller: a bezel, a dark panel in front of it, and the text in front of
 * that. None of them billboards; the screen stays turned to its face.
 *
 * <p>Each entity carries the anchor key of its controller block, so a set can
 * be found again by that key after a chunk reload.
 */
public final class DeviceScreen {

    /** How many lines the board shows at most. */
    public static final int MAX_ROWS = 11;

    /**
     * Every entity of a screen carries its anchor under this key, and anchorOf reads it back.
     * Renaming the namespace or key would leave screens already saved in worlds unfindable.
     */
    private static final NamespacedKey MARK =
            new NamespacedKey("corefactory", "device_screen");

    /**
     * Only ids are kept, never entity references. live() resolves them on each use, so a reloaded
     * entity with the same id is found again.
     */
    private final UUID panel;
    private final UUID text;
    private final UUID bezel;

    /** What the text entity currently shows, to skip no-op re-sends. */
    private List<String> shown;

    private DeviceScreen(UUID panel, UUID text, UUID bezel) {
        this.panel = panel;
        this.text = text;
        this.bezel = bezel;
    }

    /**
     * Draws a screen on the given face of {@code block}. The anchor is keyed from
     * that block, so the entities can be matched to it again later.
     */
    public static DeviceScreen create(
            World world, Location block, Face front, int height) {
        // Only the block coordinates of the location are used; any fractional part is dropped.
        ScreenGeometry.Layout layout = ScreenGeometry.of(
                new Pos(block.getBlockX(), block.getBlockY(), block.getBlockZ()),
                front,
                height);
        String anchor = anchorKey(block);
        // Outermost first: the bezel behind the panel.
        BlockDisplay bezel = world.spawn(
                at(world, layout.bezel()), BlockDisplay.class, d -> {
                    d.setBlock(Material.POLISHED_BLACKSTONE.createBlockData());
                    d.setBillboard(Display.Billboard.FIXED);
                    d.setTransformation(new Transformation(
                            translation(layout.bezelTranslation()),
                            rotation(layout.yaw()),
                            new Vector3f(
                                    (float) ScreenGeometry.FRAME_WIDTH,
                                    (float) ScreenGeometry.FRAME_HEIGHT,
                                    (float) ScreenGeometry.FRAME_THICKNESS),
                            new Quaternionf()));
                    // Persistent so the entities are saved with the chunk and can be matched by
                    // anchor after a reload.
                    d.setPersistent(true);
                    d.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, anchor);
                });
        // The dark panel the text is drawn on.
        BlockDisplay panel = world.spawn(
                at(world, layout.panel()), BlockDisplay.class, d -> {
                    d.setBlock(Material.BLACK_CONCRETE.createBlockData());
                    d.setBillboard(Display.Billboard.FIXED);
                    d.setTransformation(new Transformation(
                            translation(layout.translation()),
                            rotation(layout.yaw()),
                            new Vector3f(
                                    (float) ScreenGeometry.WIDTH,
                                    (float) ScreenGeometry.HEIGHT,
                                    (float) ScreenGeometry.THICKNESS),
                            new Quaternionf()));
                    d.setPersistent(true);
                    d.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, anchor);
                });
        float scale = (float) ScreenGeometry.TEXT_SCALE;
        TextDisplay text = world.spawn(
                at(world, layout.text()), TextDisplay.class, t -> {
                    t.setBillboard(Display.Billboard.FIXED);
                    t.setAlignment(TextDisplay.TextAlignment.CENTER);
                    t.setShadowed(false);
                    t.setSeeThrough(false);
                    t.setDefaultBackground(false);
                    // Fully transparent, with the default background off, so only the black panel
                    // shows behind the text.
                    t.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                    t.setLineWidth(ScreenGeometry.LINE_WIDTH);
                    // The text gets no corner translation, unlike the two block displays; it sits
                    // at layout.text() as given.
                    t.setTransformation(new Transformation(new Vector3f(), rotation(layout.yaw()),
                            new Vector3f(scale, scale, scale), new Quaternionf()));
                    t.setPersistent(true);
                    t.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, anchor);
                });
        return new DeviceScreen(panel.getUniqueId(), text.getUniqueId(), bezel.getUniqueId());
    }

    /** Adopts an existing set by id (no spawn). */
    public static DeviceScreen restore(UUID panel, UUID text, UUID bezel) {
        return new DeviceScreen(panel, text, bezel);
    }

    /** The anchor key stamped on an entity, or {@code null} on a stranger. */
    public static String anchorOf(Entity e) {
        return e.getPersistentDataContainer().get(MARK, PersistentDataType.STRING);
    }

    public UUID panel() {
        return panel;
    }

    public UUID text() {
        return text;
    }

    public UUID bezel() {
        return bezel;
    }

    /** Whether all three entities still exist. */
    public boolean present() {
        // A missing, dead or unloaded entity makes the whole set count as absent.
        return live(bezel) != null && live(panel) != null && live(text) != null;
    }

    /** Updates the board. No-op when nothing changed. */
    public void setLines(List<String> lines) {
        // Truncates to MAX_ROWS and copies, so later changes to the caller's list cannot affect
        // the comparison below.
        List<String> next = List.copyOf(lines.subList(0, Math.min(lines.size(), MAX_ROWS)));
        // shown starts as null and is reset by remove(), so the first call after either always
        // sends.
        if (next.equals(shown)) return;
        // When the text entity is not live, shown stays as it was, so the next call tries again.
        if (!(live(text) instanceof TextDisplay display)) return;
        display.text(join(next));
        shown = next;
    }

    /** Despawns whatever still exists. */
    public void remove() {
        removeEntity(bezel);
        removeEntity(panel);
        removeEntity(text);
        shown = null;
    }

    /** The anchor key for a controller location — what {@link #anchorOf} must find. */
    static String anchorKey(Location block) {
        // Format "worldUid:x:y:z", for example "<uid>:10:64:-3". It must stay identical to keys
        // already stamped on saved entities.
        return block.getWorld().getUID() + ":"
                + block.getBlockX() + ":" + block.getBlockY() + ":" + block.getBlockZ();
    }

    private static Location at(World world, ScreenGeometry.Vec point) {
        return new Location(world, point.x(), point.y(), point.z());
    }

    private static Vector3f translation(ScreenGeometry.Vec translation) {
        return new Vector3f(
                (float) translation.x(),
                (float) translation.y(),
                (float) translation.z());
    }

    private static Quaternionf rotation(double yaw) {
        return new Quaternionf().rotationY((float) yaw);
    }

    /** The board, one list item per line, each parsed as formatted text. */
    private static Component join(List<String> rows) {
        // Each row is parsed on its own, so an unclosed tag in one row does not spill into the
        // next.
        List<Component> parts = rows.stream().map(Text::parse).toList();
        return Component.join(JoinConfiguration.separator(Component.newline()), parts);
    }

    private static Entity live(UUID id) {
        if (id == null) return null;
        Entity entity = Bukkit.getEntity(id);
        // isValid also excludes entities that are dead or no longer in a loaded chunk.
        return entity != null && entity.isValid() ? entity : null;
    }

    private static void removeEntity(UUID id) {
        Entity entity = live(id);
        if (entity != null) entity.remove();
    }
}

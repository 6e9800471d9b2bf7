package io.corefactory.paper.hologram;

import io.corefactory.core.hologram.HologramLayout;
import io.corefactory.core.hologram.Tone;
import io.corefactory.core.text.Text;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Owns every hologram on the server and the TextDisplay entities that show them.
 *
 * <p>Display entities are spawned non-persistent, so they are never saved with their chunk. A hologram whose chunk is not loaded gets no entity until the chunk loads, when {@link #onChunkLoad(ChunkLoadEvent)} spawns it. Nothing here polls: an entity is only touched when its hologram changes or its chunk loads.
 *
 * @see HologramService#setDevicesVisible(boolean)
 * @see io.corefactory.core.hologram.Tone
 */
public final class HologramService implements Listener {

    /** The backdrop behind a hologram while its device is working, a translucent green. */
    private static final Color WORKING_BACKGROUND = Color.fromARGB(90, 70, 120, 84);

    /** The backdrop behind a hologram while its device is stuck, a translucent red. */
    private static final Color STUCK_BACKGROUND = Color.fromARGB(100, 130, 74, 74);

    /** No backdrop at all, fully transparent, for the neutral tone. */
    private static final Color NO_BACKGROUND = Color.fromARGB(0, 0, 0, 0);

    /** Whether holograms are enabled by the configuration, fixed when the service is built. */
    private final boolean configured;

    /** How far off the client still shows a hologram, converted once from the configured distance. */
    private final float viewRange;

    /** All the holograms on this server, pylons and devices both. */
    private final Set<Hologram> live = new LinkedHashSet<>();

    /** Whether device holograms are shown. Pylons ignore it and are always shown. */
    private boolean devicesVisible = true;

    /**
     * {@code enabled} is whether the config asked for holograms at all, and {@code viewDistance} is the configured distance in blocks.
     */
    public HologramService(boolean enabled, double viewDistance) {
        this.configured = enabled;
        this.viewRange = HologramLayout.viewRange(viewDistance);
    }

    /** The point centred over a block, {@code height} blocks up plus a small lift. */
    public static Location spotAbove(Location block, int height) {
        // For a block at (10, 64, -3) and height 1, the spot is (10.5, 65.3, -2.5).
        return block.clone().add(0.5, height + 0.3, 0.5);
    }

    /**
     * Whether holograms are enabled by the configuration.
     */
    public boolean enabled() {
        return configured;
    }

    /**
     * Nothing to do at start: displays are spawned when a hologram is created and when its chunk loads.
     */
    public void start() {
    }

    /**
     * Whether device holograms are shown. False means they still exist but are hidden, so they can be shown again without being rebuilt; pylons are not affected.
     */
    public boolean devicesVisible() {
        return devicesVisible;
    }

    /** Show or hide every device hologram at once. Pylons are untouched. */
    public void setDevicesVisible(boolean visible) {
        devicesVisible = visible;
        for (Hologram hologram : live) {
            Entity display = displayOf(hologram);
            // Displays already standing need the new default; new ones read the switch when spawned.
            if (!hologram.pylon() && display != null) {
                // Pylon displays keep the default they were spawned with, which is always visible.
                display.setVisibleByDefault(visible);
            }
        }
    }

    /**
     * Build a device hologram anchored here, one line per {@code lines} entry. Whether it is shown follows {@link #setDevicesVisible}.
     *
     * @see HologramService#setDevicesVisible(boolean)
     */
    public Optional<Hologram> create(Location bottom, List<String> lines) {
        return make(bottom, lines, false);
    }

    /** A pylon's hologram, visible whether or not device holograms are. */
    public Optional<Hologram> createPylon(Location bottom, List<String> lines) {
        return make(bottom, lines, true);
    }

    private Optional<Hologram> make(Location bottom, List<String> lines, boolean pylon) {
        // A disabled service, a worldless location or an empty line list creates nothing, so the
        // Hologram constructor never sees an empty list.
        if (!enabled() || bottom.getWorld() == null || lines.isEmpty()) {
            return Optional.empty();
        }
        // The callback needs the hologram before it exists, so a one-slot array carries it. The
        // constructor never runs onChange, so made[0] is set before apply can be called.
        Hologram[] made = new Hologram[1];
        Hologram hologram = new Hologram(bottom.clone(), lines, pylon, () -> apply(made[0]));
        made[0] = hologram;
        live.add(hologram);
        spawn(hologram);
        return Optional.of(hologram);
    }

    /** Take a hologram down and forget it, whether or not anything was showing. A hologram this service does not hold is ignored. */
    public void remove(Hologram hologram) {
        if (!live.remove(hologram)) {
            return;
        }
        Entity display = displayOf(hologram);
        if (display != null) {
            display.remove();
        }
        hologram.setDisplay(null);
    }

    /** Remove every hologram and its display entity. */
    public void shutdown() {
        // remove changes live, so the loop walks a copy; iterating live directly would throw
        // ConcurrentModificationException.
        for (Hologram hologram : new ArrayList<>(live)) {
            remove(hologram);
        }
    }

    /**
     * Spawn the display for every hologram standing in the loaded chunk that has none.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        // The loop walks a snapshot, so changes to live during the loop cannot break the
        // iteration.
        for (Hologram hologram : new ArrayList<>(live)) {
            World world = hologram.world();
            if (world == null || !world.equals(chunk.getWorld())) {
                continue;
            }
            Location at = hologram.centre();
            // Shifting right by 4 turns a block coordinate into its chunk coordinate, rounding
            // down for negatives: block -1 is in chunk -1 and block 16 is in chunk 1. The same
            // centre point is used by spawn, so both agree on which chunk a hologram stands in.
            if (at.getBlockX() >> 4 != chunk.getX() || at.getBlockZ() >> 4 != chunk.getZ()) {
                continue;
            }
            // Displays are not persistent, so one that went with its chunk is spawned again.
            if (displayOf(hologram) == null) {
                spawn(hologram);
            }
        }
    }

    /** Bring one hologram's entity into line: spawn it if it is missing, rewrite its text only when the text has actually changed, and set its backdrop only when the tone has. */
    private void apply(Hologram hologram) {
        Entity found = displayOf(hologram);
        // A missing entity, an invalid one or one that is not a TextDisplay is replaced. spawn
        // records the shown text and tone, so nothing more is needed here.
        if (!(found instanceof TextDisplay display)) {
            spawn(hologram);
            return;
        }
        String joined = hologram.joined();
        if (!joined.equals(hologram.shown())) {
            display.text(text(hologram.lines()));
            hologram.setShown(joined);
        }
        if (hologram.tone() != hologram.shownTone()) {
            display.setBackgroundColor(colourOf(hologram.tone()));
            hologram.setShownTone(hologram.tone());
        }
    }

    /** Stand a fresh display for a hologram in a chunk that is loaded, and record which one it is. A hologram in an unloaded chunk gets nothing until the chunk loads. */
    private void spawn(Hologram hologram) {
        World world = hologram.world();
        if (world == null) {
            return;
        }
        Location at = hologram.centre();
        // In an unloaded chunk nothing is spawned, and display stays as it was; onChunkLoad spawns
        // the entity once the chunk loads.
        if (!world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
            return;
        }
        TextDisplay entity = world.spawn(at, TextDisplay.class, display -> {
            display.setPersistent(false);
            // Pylons are always shown; device holograms follow the devices-visible switch.
            display.setVisibleByDefault(hologram.pylon() || devicesVisible);
            display.setBillboard(Display.Billboard.CENTER);
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            display.setShadowed(false);
            display.setSeeThrough(false);
            // The tone's colour replaces the client's default backdrop.
            display.setDefaultBackground(false);
            display.setBackgroundColor(colourOf(hologram.tone()));
            display.setViewRange(viewRange);
            // A scale of 0.5 on every axis draws the text at half size, with no translation or
            // rotation.
            display.setTransformation(new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(0.5f), new Quaternionf()));
            display.text(text(hologram.lines()));
        });
        // The id is kept rather than the entity, and it is looked up again through displayOf each
        // time.
        hologram.setDisplay(entity.getUniqueId());
        // Recording what the entity was handed is what the next apply compares against.
        hologram.setShown(hologram.joined());
        hologram.setShownTone(hologram.tone());
    }

    /** The backdrop colour for a tone; neutral is fully transparent. */
    static Color colourOf(Tone tone) {
        // The switch has no default, so a new Tone constant needs its own case here or this stops
        // compiling.
        return switch (tone) {
            case WORKING -> WORKING_BACKGROUND;
            case STUCK -> STUCK_BACKGROUND;
            case NEUTRAL -> NO_BACKGROUND;
        };
    }

    /** Join the lines of a hologram with newlines into a single {@link Component} for the {@link TextDisplay}, each parsed with {@link Text#parse} so markup is kept. */
    static Component text(List<String> lines) {
        List<Component> parts = new ArrayList<>(lines.size());
        for (String line : lines) {
            parts.add(Text.parse(line));
        }
        // Newlines go only between lines, so three lines give two newlines and no trailing one.
        return Component.join(JoinConfiguration.separator(Component.newline()), parts);
    }

    private static Entity displayOf(Hologram hologram) {
        if (hologram.display() == null) {
            return null;
        }
        Entity entity = Bukkit.getEntity(hologram.display());
        // An entity that is no longer valid, for example dead or unloaded, counts as missing, so
        // the next apply or chunk load spawns a new one.
        return entity == null || !entity.isValid() ? null : entity;
    }
}

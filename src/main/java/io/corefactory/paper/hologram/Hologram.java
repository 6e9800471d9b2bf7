package io.corefactory.paper.hologram;

import io.corefactory.core.hologram.HologramLayout;
import io.corefactory.core.hologram.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * One hologram: a fixed stack of lines floating at a world position, and its state. The number of lines is fixed when the hologram is created; only their text and the backdrop tone change afterwards.
 *
 * <p>An instance is rendered by nothing until it is handed to {@link HologramService}, which keeps it and the display entity standing for it in sync.
 *
 * @see HologramService#create(Location, List)
 */
public final class Hologram {

    /** Where the stack is anchored. */
    private final Location bottom;

    /** How many lines the stack holds, fixed when the hologram is created. */
    private final int lineCount;

    /** Whether this hologram belongs to a pylon rather than a device, and so is shown whatever devices-visible says. */
    private final boolean pylon;

    /** Called when its state changes, so the service can bring the display entity into line. */
    private final Runnable onChange;

    /** The current lines, one per line of the stack, never null and always exactly {@link #lineCount} long. */
    private List<String> lines;

    /** What the display entity was last asked to show, or null when it has not been shown anything yet. */
    private String shown;

    /** The current backdrop colour. */
    private Tone tone = Tone.NEUTRAL;

    /** The tone last applied to the display entity. */
    private Tone shownTone;

    /** The display entity standing for it, or null when the entity still has to be spawned. */
    private UUID display;

    /**
     * Called by {@link HologramService#create(Location, List)} and {@link HologramService#createPylon(Location, List)}; {@code pylon} is whether this is a pylon's hologram rather than a device's.
     */
    Hologram(Location bottom, List<String> lines, boolean pylon, Runnable onChange) {
        this.bottom = bottom;
        this.lineCount = lines.size();
        this.pylon = pylon;
        this.onChange = onChange;
        this.lines = fit(lines);
    }

    /** The number of lines this hologram shows, unchanged for its lifetime. */
    public int lineCount() {
        return lineCount;
    }

    /** Whether this is a pylon's hologram, shown regardless of the devices-visible switch. */
    public boolean pylon() {
        return pylon;
    }

    /** A copy of the bottom of the stack, so callers cannot move the hologram by changing the returned {@link Location}. */
    public Location position() {
        return bottom.clone();
    }

    /** Where the display entity stands: the anchor raised by the layout's centre offset for this many lines. */
    Location centre() {
        return bottom.clone().add(0, HologramLayout.centreOffset(lineCount), 0);
    }

    /** The text on one line, markup and all. */
    public String text(int line) {
        return lines.get(line);
    }

    /** All the text, top to bottom. */
    public List<String> lines() {
        return lines;
    }

    /**
     * Put new text on the lines. A line you do not supply is blanked rather than kept, and lines beyond the stack are ignored. Text whose joined form matches what is already shown is not counted as a change.
     */
    public void setLines(List<String> text) {
        lines = fit(text);
        if (!joined().equals(shown)) {
            onChange.run();
        }
    }

    /** The tone currently behind the text. */
    public Tone tone() {
        return tone;
    }

    /** Change the tone; a tone that is already in place changes nothing. */
    public void setTone(Tone tone) {
        if (tone != this.tone) {
            this.tone = tone;
            onChange.run();
        }
    }

    // What the display entity last wore; the service compares against these only.

    String shown() {
        return shown;
    }

    void setShown(String text) {
        shown = text;
    }

    Tone shownTone() {
        return shownTone;
    }

    void setShownTone(Tone tone) {
        shownTone = tone;
    }

    /** The lines joined by the layout into one string, used to decide whether there is anything to change. */
    String joined() {
        return HologramLayout.joined(lines);
    }

    World world() {
        return bottom.getWorld();
    }

    UUID display() {
        return display;
    }

    void setDisplay(UUID display) {
        this.display = display;
    }

    /** Pad or cut the given lines to exactly {@link #lineCount}, with anything missing as blank. */
    private List<String> fit(List<String> text) {
        List<String> fitted = new ArrayList<>();
        for (int i = 0; i < lineCount; i++) {
            String line = text != null && i < text.size() ? text.get(i) : null;
            fitted.add(line != null ? line : "");
        }
        return List.copyOf(fitted);
    }
}

package io.corefactory.paper.water;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.PumpFuel;
import io.corefactory.core.water.WaterOrientation;
import io.corefactory.core.water.WaterPart;
import io.corefactory.paper.hologram.Hologram;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One water-logistics part (pipe, pump or the tee/cross junctions) placed in the world.
 *
 * <p>The part's identity, position, owner and face are fixed at place time; the output, the tier,
 * the installed burn fuel and the scan results are mutable. The display handles are null until the
 * device is spawned and are nulled again on release.
 */
public final class WaterDevice {

    private final String id;
    private final WaterPart part;
    private final UUID owner;
    private final UUID world;
    private final Pos pos;

    /** The face the device was placed with. */
    private final Face face;

    /** The output direction of a splitter, or null for other parts. */
    private Face output;

    private int level;

    /** The installed {@link PumpFuel} burn. */
    private PumpFuel.Burn burn;
    /** Reachable source water at {@link #sourceCheckedAt}. */
    private int source;

    /**
     * -1 marks "never scanned" and cannot be mistaken for a real tick.
     */
    private long sourceCheckedAt = -1;
    private boolean running;

    /** The faces the pipe arms currently point to - kept so a topology change knows what to repaint. */
    private Set<Face> shown = Set.of();

    /** The spawned display entity, or null when not spawned. */
    private UUID display;

    /** A spawned pump's top display, or null when absent. */
    private UUID topDisplay;

    /** The spawned arm displays per connected face. */
    private final Map<Face, UUID> arms = new EnumMap<>(Face.class);

    /** The spawned click hitbox, or null when not spawned. */
    private UUID interaction;

    /** The live hologram, or null when not spawned. */
    private Hologram hologram;

    /** Assembles a device; a splitter's output starts at the default for {@code face}. */
    public WaterDevice(final String id, final WaterPart part, final UUID owner, final UUID world,
            final Pos pos, final Face face, final int level, final PumpFuel.Burn burn) {
        this.id = id;
        this.part = part;
        this.owner = owner;
        this.world = world;
        this.pos = pos;
        this.face = face;
        this.level = level;
        this.burn = burn;
        // Only a splitter with a face gets an output. Every other part keeps null, and setOutput
        // is the only way to change it.
        this.output = part.splitter() && face != null ? defaultOutput(face) : null;
    }

    /** The default output for an input face: the orientation default when horizontal, else south. */
    private static Face defaultOutput(final Face input) {
        // A vertical input face has no orientation default, so it falls back to SOUTH.
        return input.horizontal() ? WaterOrientation.defaultOutput(input) : Face.SOUTH;
    }

    /** The splitter's output direction, or null when the part has none. */
    public Face output() {
        return output;
    }

    /**
     * Setters are package-private so only the water package changes a device's mutable state.
     */
    void setOutput(final Face output) {
        this.output = output;
    }

    public String id() {
        return id;
    }

    public WaterPart part() {
        return part;
    }

    public UUID owner() {
        return owner;
    }

    public UUID world() {
        return world;
    }

    public Pos pos() {
        return pos;
    }

    /** The face the device was placed with. */
    public Face face() {
        return face;
    }

    public int level() {
        return level;
    }

    void setLevel(final int level) {
        this.level = level;
    }

    /** The pump's installed burn fuel. */
    public PumpFuel.Burn burn() {
        return burn;
    }

    void setBurn(final PumpFuel.Burn burn) {
        this.burn = burn;
    }

    /** Source water reachable on the last scan. */
    public int source() {
        return source;
    }

    /** The server tick of the last scan, or {@code -1} before any. */
    long sourceCheckedAt() {
        return sourceCheckedAt;
    }

    void setSource(final int source, final long sourceCheckedAt) {
        this.source = source;
        this.sourceCheckedAt = sourceCheckedAt;
    }

    /** Whether the last scan reached at least {@code draw} source water. */
    public boolean hasSource(final int draw) {
        // Before the first scan, source is 0, so only a draw of 0 or less passes.
        return source >= draw;
    }

    /** Whether the device is running. */
    public boolean running() {
        return running;
    }

    void setRunning(final boolean running) {
        this.running = running;
    }

    Set<Face> shown() {
        return shown;
    }

    void setShown(final Set<Face> shown) {
        this.shown = shown;
    }

    UUID display() {
        return display;
    }

    void setDisplay(final UUID display) {
        this.display = display;
    }

    UUID topDisplay() {
        return topDisplay;
    }

    void setTopDisplay(final UUID topDisplay) {
        this.topDisplay = topDisplay;
    }

    /**
     * Returns the live map: WaterEntities puts and clears arm handles through it directly.
     */
    Map<Face, UUID> arms() {
        return arms;
    }

    UUID interaction() {
        return interaction;
    }

    void setInteraction(final UUID interaction) {
        this.interaction = interaction;
    }

    Hologram hologram() {
        return hologram;
    }

    void setHologram(final Hologram hologram) {
        this.hologram = hologram;
    }

    /** The key of the device's own block. */
    public String blockKey() {
        return key(world, pos);
    }

    /** The key naming a block by world and position. */
    public static String key(final UUID world, final Pos pos) {
        // Colons separate the parts, e.g. a world id with pos (10, 64, -3) gives
        // "<world>:10:64:-3". A UUID's text has no colons, so the key splits unambiguously.
        return world + ":" + pos.x() + ":" + pos.y() + ":" + pos.z();
    }
}

package io.corefactory.paper.logistics;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.BeltShape;
import io.corefactory.core.logistics.Dir;
import io.corefactory.core.logistics.Duplex;
import io.corefactory.core.logistics.LogisticsLevel;
import io.corefactory.paper.hologram.Hologram;

import java.util.List;
import java.util.UUID;

/** One placed logistics device: a belt piece, splitter, or duplex. */
public final class LogisticsDevice {

    private final String id;
    private final LogisticsIds.Kind kind;
    private final UUID world;
    private final Pos pos;
    private final LogisticsLevel level;
    private final Dir dir;
    private final UUID owner;

    /**
     * Until set, a device has an empty filter and a straight shape, and the input side starts
     * null.
     */
    private SplitterFilter filter = SplitterFilter.empty();
    private BeltShape shape = BeltShape.STRAIGHT;

    /** The side this piece is fed from. */
    private Dir input;

    /**
     * Entity ids stay null until their entities are spawned, and destroy clears them again.
     */
    private UUID display;
    /** The display of a duplex's second half; {@code null} when there is only one display. */
    private UUID secondDisplay;

    private UUID interaction;
    /**
     * Null when no hologram was made, for example when holograms are disabled.
     */
    private Hologram hologram;

    public LogisticsDevice(
            String id,
            LogisticsIds.Kind kind,
            UUID world,
            Pos pos,
            LogisticsLevel level,
            Dir dir,
            UUID owner) {
        // None of these arguments is null-checked.
        this.id = id;
        this.kind = kind;
        this.world = world;
        this.pos = pos;
        this.level = level;
        this.dir = dir;
        this.owner = owner;
    }

    public String id() {
        return id;
    }

    public LogisticsIds.Kind kind() {
        return kind;
    }

    public UUID world() {
        return world;
    }

    public Pos pos() {
        return pos;
    }

    public LogisticsLevel level() {
        return level;
    }

    public Dir dir() {
        return dir;
    }

    public UUID owner() {
        return owner;
    }

    public SplitterFilter filter() {
        return filter;
    }

    /**
     * The setters are package-private, so only this package changes a device's state.
     */
    void setFilter(SplitterFilter filter) {
        this.filter = filter;
    }

    public BeltShape shape() {
        return shape;
    }

    void setShape(BeltShape shape) {
        this.shape = shape;
    }

    public Dir input() {
        return input;
    }

    void setInput(Dir input) {
        this.input = input;
    }

    public UUID display() {
        return display;
    }

    void setDisplay(UUID display) {
        this.display = display;
    }

    /** The second-half display of a duplex, or {@code null} when there is only one display. */
    public UUID secondDisplay() {
        return secondDisplay;
    }

    void setSecondDisplay(UUID secondDisplay) {
        this.secondDisplay = secondDisplay;
    }

    /**
     * The cells this device occupies: {@link #pos} first, and for a duplex also its
     * {@link Duplex#secondCell second cell}.
     */
    public List<Pos> cells() {
        // A duplex fills two cells with the anchor first, and every other kind fills one.
        return kind == LogisticsIds.Kind.DUPLEX
                ? List.of(pos, Duplex.secondCell(pos, dir))
                : List.of(pos);
    }

    public UUID interaction() {
        return interaction;
    }

    void setInteraction(UUID interaction) {
        this.interaction = interaction;
    }

    public Hologram hologram() {
        return hologram;
    }

    void setHologram(Hologram hologram) {
        this.hologram = hologram;
    }

    /** The block-position key of this device's anchor cell. */
    public String blockKey() {
        return blockKey(pos);
    }

    /** The block-position key of one of its cells. */
    public String blockKey(Pos cell) {
        // The world id, then x, y and z, joined by colons. A cell at 10, 64, -3 ends in
        // ":10:64:-3", and the same coordinates in two worlds give different keys.
        return world + ":" + cell.x() + ":" + cell.y() + ":" + cell.z();
    }
}

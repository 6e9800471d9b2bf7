package io.corefactory.paper.oil;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.oil.FluidTank;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.WaterOrientation;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The runtime record of one placed tube or junction, with the entities that show it. */
public final class OilDevice {
    private final String id;
    private final OilPart part;
    private final UUID owner;
    private final UUID world;
    private final Pos pos;
    /** The face chosen at placement. */
    private final Face face;
    private final FluidTank tank;
    /** A splitter's current output face; {@code null} for other parts. */
    private Face output;
    /** The faces currently drawn on a pipe. */
    private Set<Face> shown = Set.of();
    /** The display entity showing the device's model. */
    private UUID display;
    /** A short arm per joined face on a junction pipe. */
    private final Map<Face, UUID> arms = new EnumMap<>(Face.class);
    /** The interaction entity that receives clicks on the device. */
    private UUID interaction;

    public OilDevice(String id, OilPart part, UUID owner, UUID world, Pos pos, Face face,
            double tubeCapacityLitres) {
        this.id = id;
        this.part = part;
        this.owner = owner;
        this.world = world;
        this.pos = pos;
        this.face = face;
        this.tank = new FluidTank(tubeCapacityLitres);
        // A splitter placed without a face starts with a null output.
        this.output = part.splitter() && face != null ? defaultOutput(face) : null;
    }

    /** The output a splitter starts with: a horizontal input follows the water pipe's default, any other faces south. */
    static Face defaultOutput(Face input) {
        // Any input that is not horizontal gets south.
        return input.horizontal() ? WaterOrientation.defaultOutput(input) : Face.SOUTH;
    }

    public String id() { return id; }
    public OilPart part() { return part; }
    public UUID owner() { return owner; }
    public UUID world() { return world; }
    public Pos pos() { return pos; }
    public Face face() { return face; }
    /** The current output face, or {@code null} when the part is not a splitter. */
    public Face output() { return output; }
    void setOutput(Face output) { this.output = output; }

    FluidTank tank() { return tank; }

    /** Drain whatever fluid the tank holds. */
    void empty() { tank.fluid().ifPresent(existing -> tank.draw(existing, tank.litres())); }

    Set<Face> shown() { return shown; }
    /**
     * The given set is stored as passed.
     */
    void setShown(Set<Face> shown) { this.shown = shown; }
    UUID display() { return display; }
    void setDisplay(UUID display) { this.display = display; }
    /**
     * This returns the live map; OilEntities fills and clears it directly.
     */
    Map<Face, UUID> arms() { return arms; }
    UUID interaction() { return interaction; }
    void setInteraction(UUID interaction) { this.interaction = interaction; }

    /** The key of the block this device occupies. */
    public String blockKey() {
        return key(world, pos);
    }

    /** A block key built from the world and the position. */
    public static String key(UUID world, Pos pos) {
        // The world id comes first, so equal positions in different worlds never share a key. For
        // example, "<world>:10:64:-3".
        return world + ":" + pos.x() + ":" + pos.y() + ":" + pos.z();
    }
}

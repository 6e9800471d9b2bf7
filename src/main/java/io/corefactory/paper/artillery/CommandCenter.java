package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.energy.Pos;

import java.util.List;
import java.util.UUID;

/** An owner's command center: its position, name, loaded shell and charge,
 *  aim, elevation and bound wall maps, plus the handles of its live
 *  entities. */
public final class CommandCenter {

    public static final String DEFAULT_NAME = "Command Center";
    /** The default elevation in degrees, also kept for saved entries that
     *  lack one. */
    public static final double DEFAULT_ELEVATION = 45.0;

    private final String id;
    private final UUID owner;
    private final UUID world;
    private final Pos pos;
    private String name = DEFAULT_NAME;
    /** The loaded shell, or null when empty. */
    private ArtilleryShell shell;
    private ChargeTier tier = ChargeTier.TIER_I;
    /**
     * NaN means no aim. hasAim() tests only aimX, so setAim must always receive both coordinates,
     * and setAim(NaN, z) clears the aim.
     */
    private double aimX = Double.NaN;
    private double aimZ = Double.NaN;
    /**
     * This is kept apart from the aim, so a center has an elevation even when it has no aim.
     */
    private double elevation = DEFAULT_ELEVATION;
    /** The wall map ids bound to this center. Persisted. */
    private List<Integer> wallMaps = java.util.List.of();
    /* The live entity handles; the screen also remembers what was last shown
     * on it, which is cleared whenever the screen changes. */
    private java.util.UUID display;
    private java.util.UUID screen;
    private java.util.UUID interaction;
    private java.util.List<String> shown;

    public CommandCenter(String id, UUID owner, UUID world, Pos pos) {
        this.id = id;
        this.owner = owner;
        this.world = world;
        this.pos = pos;
    }

    public String id() { return id; }
    public UUID owner() { return owner; }
    public UUID world() { return world; }
    public Pos pos() { return pos; }
    public String name() { return name; }
    void setName(String name) { this.name = name; }
    public ArtilleryShell shell() { return shell; }
    public ChargeTier tier() { return tier; }
    void setLoad(ArtilleryShell shell, ChargeTier tier) {
        this.shell = shell; this.tier = tier;
    }
    public double aimX() { return aimX; }
    public double aimZ() { return aimZ; }
    public boolean hasAim() { return !Double.isNaN(aimX); }
    void setAim(double x, double z) { aimX = x; aimZ = z; }
    public double elevation() { return elevation; }
    void setElevation(double degrees) { elevation = degrees; }
    /** The bound wall map ids. */
    public java.util.List<Integer> wallMaps() { return wallMaps; }
    void setWallMaps(java.util.List<Integer> ids)
        { wallMaps = java.util.List.copyOf(ids); }

    public java.util.UUID display() { return display; }
    void setDisplay(java.util.UUID uuid) { display = uuid; }
    public java.util.UUID screen() { return screen; }
    /**
     * Every call, even with the same uuid, clears shown.
     */
    void setScreen(java.util.UUID uuid) { screen = uuid; shown = null; }
    public java.util.UUID interaction() { return interaction; }
    void setInteraction(java.util.UUID uuid) { interaction = uuid; }
    /** The content last shown on this center's screen, or null. */
    java.util.List<String> shown() { return shown; }
    void setShown(java.util.List<String> rows)
        { shown = rows == null ? null : java.util.List.copyOf(rows); }
}

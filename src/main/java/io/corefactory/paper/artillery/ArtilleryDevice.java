/*
 * Holds the changing state of one placed artillery piece: its fixed identity and placement, power,
 * loaded shell and charge tier, magazine counts, aim, reload clock, custom name, display pose and
 * the ids of its display and interaction entities. Package-private setters let artillery code
 * change this state, while other packages can only read it through the public getters. Setting an
 * aim also turns the body toward it and copies the elevation into the barrel pitch. The shown yaw
 * and pitch keep the pose last written to the displays, so it can be compared with the wanted
 * pose.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryLevel;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.energy.Pos;

import java.util.UUID;

/**
 * State of one placed artillery piece.
 */
public final class ArtilleryDevice {
    /** "Never fired": the piece is not reloading. */
    static final long NEVER = Long.MIN_VALUE;
    /** Server tick length; reload config is in ticks, the clock in milliseconds. */
    static final long MILLIS_PER_TICK = 50L;
    /** Name a piece has until renamed. */
    public static final String DEFAULT_NAME = "Artillery";
    /** Maximum length of a custom name. */
    public static final int MAX_NAME_LENGTH = 32;
    private final String id;
    private final UUID owner;
    private final UUID world;
    private final Pos pos;
    private final ArtilleryLevel level;
    private boolean on;
    private ArtilleryShell shell;
    /**
     * A new piece starts on the first charge tier, with no shell (null) and an empty magazine.
     */
    private ChargeTier tier = ChargeTier.TIER_I;
    private int magazineShells;
    private int magazineCharges;
    /**
     * A NaN aim and elevation mean no aim is set; hasAim tests aimX alone, so setAim writes all
     * three together.
     */
    private double aimX = Double.NaN;
    private double aimZ = Double.NaN;
    private double elevation = Double.NaN;
    private long lastShotMillis = NEVER;
    private String name = DEFAULT_NAME;

    // Visual pose of the displays.
    private double bodyYaw = 180.0;
    /**
     * Zero until the first setAim or setBarrelPitch.
     */
    private double barrelPitch;

    private double shownYaw = Double.NaN;
    private double shownPitch = Double.NaN;

    /**
     * Each entity id stays null until its setter is called.
     */
    private UUID display;
    private UUID barrelDisplay;
    private UUID topDisplay;
    private UUID interaction;

    public ArtilleryDevice(String id, UUID owner, UUID world, Pos pos, ArtilleryLevel level) {
        this.id = id;
        this.owner = owner;
        this.world = world;
        this.pos = pos;
        this.level = level;
    }

    public String id() {
        return id;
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

    public ArtilleryLevel level() {
        return level;
    }

    public boolean on() {
        return on;
    }

    void setOn(boolean on) {
        this.on = on;
    }

    public ArtilleryShell shell() {
        return shell;
    }

    void setShell(ArtilleryShell shell) {
        this.shell = shell;
    }

    public ChargeTier tier() {
        return tier;
    }

    void setTier(ChargeTier tier) {
        this.tier = tier;
    }

    public int magazineShells() {
        return magazineShells;
    }

    public int magazineCharges() {
        return magazineCharges;
    }

    void setMagazine(int shells, int charges) {
        magazineShells = shells;
        magazineCharges = charges;
    }

    public double aimX() {
        return aimX;
    }

    public double aimZ() {
        return aimZ;
    }

    public double elevation() {
        return elevation;
    }

    void setAim(double aimX, double aimZ, double elevation) {
        this.aimX = aimX;
        this.aimZ = aimZ;
        this.elevation = elevation;
        // The yaw is worked out from the centre of the piece's block (x + 0.5, z + 0.5) toward the
        // aim, with the current yaw passed in as the last argument; the barrel pitch then takes
        // the elevation directly.
        this.bodyYaw = ArtilleryPose.bodyYaw(pos.x() + 0.5, pos.z() + 0.5, aimX, aimZ, this.bodyYaw);
        this.barrelPitch = elevation;
    }

    public double bodyYaw() {
        return bodyYaw;
    }

    void setBodyYaw(double bodyYaw) {
        this.bodyYaw = bodyYaw;
    }

    public double barrelPitch() {
        return barrelPitch;
    }

    void setBarrelPitch(double barrelPitch) {
        this.barrelPitch = barrelPitch;
    }

    /** Last yaw written to the displays; NaN until first shown. */
    double shownYaw() {
        return shownYaw;
    }

    double shownPitch() {
        return shownPitch;
    }

    /**
     * Records yaw and pitch as one pair, so the two shown values are always set together.
     */
    void setShown(double yaw, double pitch) {
        this.shownYaw = yaw;
        this.shownPitch = pitch;
    }

    public boolean hasAim() {
        return !Double.isNaN(aimX);
    }

    public long lastShotMillis() {
        return lastShotMillis;
    }

    void setLastShotMillis(long millis) {
        this.lastShotMillis = millis;
    }

    /**
     * The NEVER check comes first, so nowMillis - Long.MIN_VALUE is never computed, and the tick
     * count is widened to long before it is scaled. Example: reloadTicks 40 gives 2000 ms, so
     * after a shot at 10000 the piece is reloading at 11500 and ready from 12000.
     */
    public boolean reloadingAt(long nowMillis, int reloadTicks) {
        return lastShotMillis != NEVER
                && nowMillis - lastShotMillis < (long) reloadTicks * MILLIS_PER_TICK;
    }

    public String name() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public UUID display() {
        return display;
    }

    void setDisplay(UUID display) {
        this.display = display;
    }

    public UUID barrelDisplay() {
        return barrelDisplay;
    }

    void setBarrelDisplay(UUID barrelDisplay) {
        this.barrelDisplay = barrelDisplay;
    }

    /** Level 7 only; null for every other level. */
    public UUID topDisplay() {
        return topDisplay;
    }

    void setTopDisplay(UUID topDisplay) {
        this.topDisplay = topDisplay;
    }

    public UUID interaction() {
        return interaction;
    }

    void setInteraction(UUID interaction) {
        this.interaction = interaction;
    }
}

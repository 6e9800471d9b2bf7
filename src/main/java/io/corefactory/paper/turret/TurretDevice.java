package io.corefactory.paper.turret;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.railgun.RailgunCycle;
import io.corefactory.core.turret.Magazine;
import io.corefactory.core.turret.TargetPolicy;
import io.corefactory.paper.hologram.Hologram;

import java.util.List;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;

/** One placed turret: its identity, where it stands, and everything that changes while it serves. */
public final class TurretDevice {

    /** The number of cannons this device keeps aim and state for. */
    public static final int CANNONS = 2;

    /**
     * Twenty ticks are one second at the server's normal rate; the damage ring holds one slot per
     * tick.
     */
    private static final int SECOND_TICKS = 20;

    private final String id;
    private final TurretKind kind;
    private final UUID owner;
    private final Location block;
    private final double facing;

    private Magazine magazine;
    private TargetPolicy policy;
    private int level;

    // Per-cannon motion and state, by cannon index.
    private final double[] yaws = new double[CANNONS];
    private final double[] pitches = new double[CANNONS];
    private final UUID[] targets = new UUID[CANNONS];
    private final int[] cooldowns = new int[CANNONS];
    private boolean sweepingForward = true;

    // The model: the body, the top, the look-at cube, the gun.
    private UUID display;
    private UUID topDisplay;
    private UUID interaction;
    private UUID gun;

    // The screen entity and the lines last written to it.
    private UUID screen;
    private List<String> screenLines = List.of();

    // The rail gun's loading cycle.
    private final RailgunCycle cycle = new RailgunCycle();

    // Whether the turret is switched on.
    private boolean on = true;

    private io.corefactory.paper.hologram.Hologram hologram;

    /** Countdowns, in ticks, to the next rotation sound, text update, fire sound and charge sound. */
    private int rotateSoundIn;
    private int textIn;
    private int fireSoundIn;
    private int chargeSoundIn;

    /** The aim last shown. */
    private double shownYaw = Double.NaN;

    /**
     * Both start as NaN, which equals nothing, not even itself, so the first real aim compared
     * with them always counts as a change.
     */
    private double shownPitch = Double.NaN;

    /** The last status set. */
    private TurretStatus status = TurretStatus.NO_ROUNDS;

    /** The power satisfaction last set; zero until set. */
    private double satisfaction;

    /** The click GUI, built the first time it is asked for. */
    private TurretMenu menu;

    // This session's damage, and the damage spread over the last second: a ring of a
    // second's ticks, reset the moment a slot is written in a new tick. Never persisted.
    private double damageDealt;
    private long hitsDealt;
    private final long[] damageTicks = new long[SECOND_TICKS];
    private final double[] damageInTick = new double[SECOND_TICKS];
    private final int[] hitsInTick = new int[SECOND_TICKS];

    public TurretDevice(String id,
                        TurretKind kind,
                        UUID owner,
                        Location block,
                        double facing,
                        Magazine magazine,
                        int level) {
        this.id = id;
        this.kind = kind;
        this.owner = owner;
        // Only the floored block coordinates are kept, not the caller's location. For example,
        // (10.7, 64.2, -3.4) becomes (10, 64, -4), with yaw and pitch dropped. barrel() and pos()
        // rely on these whole numbers.
        this.block = new Location(block.getWorld(), block.getBlockX(), block.getBlockY(), block.getBlockZ());
        this.facing = facing;
        this.magazine = magazine;
        this.level = level;
        this.policy = TargetPolicy.DEFAULT;
        // Every cannon starts aimed along the facing with zero pitch.
        for (int cannon = 0; cannon < CANNONS; cannon++) {
            yaws[cannon] = facing;
        }
    }

    public String id() {
        return id;
    }

    public TurretKind kind() {
        return kind;
    }

    public UUID owner() {
        return owner;
    }

    public Location block() {
        // This returns a copy, so callers cannot move the turret by changing the returned
        // location.
        return block.clone();
    }

    public UUID world() {
        return block.getWorld().getUID();
    }

    public Pos pos() {
        return new Pos(block.getBlockX(), block.getBlockY(), block.getBlockZ());
    }

    public double facing() {
        return facing;
    }

    /** Where the muzzles sit: the block's center, 0.75 up. */
    public Location barrel() {
        return block.clone().add(0.5, 0.75, 0.5);
    }

    public World loadedWorld() {
        return block.getWorld();
    }

    public boolean isLoaded() {
        World world = block.getWorld();
        // Shifting right by 4 turns a block coordinate into its chunk coordinate, flooring for
        // negatives: x = -1 is in chunk -1 and x = 15 is in chunk 0.
        return world != null && world.isChunkLoaded(block.getBlockX() >> 4, block.getBlockZ() >> 4);
    }

    public boolean inChunk(Chunk chunk) {
        return block.getWorld() != null && block.getWorld().equals(chunk.getWorld()) && block.getBlockX() >> 4 == chunk.getX() && block.getBlockZ() >> 4 == chunk.getZ();
    }

    public int level() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }

    /** From level 3 the turret is two blocks tall. */
    public int height() {
        // Levels 1 and 2 give 1, and every level from 3 up gives 2.
        return level >= 3 ? 2 : 1;
    }

    public Magazine magazine() {
        return magazine;
    }

    void setMagazine(Magazine magazine) {
        this.magazine = magazine;
    }

    public TargetPolicy policy() {
        return policy;
    }

    void setPolicy(TargetPolicy policy) {
        this.policy = policy;
    }

    /**
     * Cannon indexes run from 0 to CANNONS - 1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public double yaw(int cannon) {
        return yaws[cannon];
    }

    public double pitch(int cannon) {
        return pitches[cannon];
    }

    void aim(int cannon, double yaw, double pitch) {
        yaws[cannon] = yaw;
        pitches[cannon] = pitch;
    }

    public boolean sweepingForward() {
        return sweepingForward;
    }

    void setSweepingForward(boolean forward) {
        sweepingForward = forward;
    }

    public UUID display() {
        return display;
    }

    void setDisplay(UUID display) {
        this.display = display;
    }

    public UUID topDisplay() {
        return topDisplay;
    }

    void setTopDisplay(UUID topDisplay) {
        this.topDisplay = topDisplay;
    }

    public UUID gun() { return gun; }

    void setGun(UUID gun) { this.gun = gun; }

    public UUID screen() { return screen; }

    void setScreen(UUID screen) { this.screen = screen; }

    /** The lines last written to the screen. */
    List<String> screenLines() { return screenLines; }

    /**
     * The lines are kept as an unmodifiable copy, so later changes to the caller's list are not
     * seen. List.copyOf throws on a null list or a null element.
     */
    void setScreenLines(List<String> lines) { this.screenLines = List.copyOf(lines); }

    public RailgunCycle cycle() {
        return cycle;
    }

    public boolean on() {
        return on;
    }

    void setOn(boolean on) {
        this.on = on;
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

    public UUID target(int cannon) {
        return targets[cannon];
    }

    void setTarget(int cannon, UUID target) {
        targets[cannon] = target;
    }

    public int cooldown(int cannon) {
        return cooldowns[cannon];
    }

    void setCooldown(int cannon, int ticks) {
        cooldowns[cannon] = ticks;
    }

    int rotateSoundIn() {
        return rotateSoundIn;
    }

    void setRotateSoundIn(int ticks) {
        rotateSoundIn = ticks;
    }

    int textIn() {
        return textIn;
    }

    void setTextIn(int ticks) {
        textIn = ticks;
    }

    int fireSoundIn() {
        return fireSoundIn;
    }

    void setFireSoundIn(int ticks) {
        fireSoundIn = ticks;
    }

    int chargeSoundIn() {
        return chargeSoundIn;
    }

    void setChargeSoundIn(int ticks) {
        chargeSoundIn = ticks;
    }

    double shownYaw() {
        return shownYaw;
    }

    double shownPitch() {
        return shownPitch;
    }

    void setShown(double yaw, double pitch) {
        shownYaw = yaw;
        shownPitch = pitch;
    }

    public TurretStatus status() {
        return status;
    }

    void setStatus(TurretStatus status) {
        this.status = status;
    }

    public double satisfaction() {
        return satisfaction;
    }

    void setSatisfaction(double satisfaction) {
        this.satisfaction = satisfaction;
    }

    /** The click GUI, created with its service on the first call. */
    TurretMenu menu(TurretService service) {
        // The menu is built once and reused, so the service passed on later calls is ignored.
        if (menu == null) {
            menu = new TurretMenu(service, this);
        }
        return menu;
    }

    /** The GUI if one was built; never builds one. */
    TurretMenu existingMenu() {
        // For callers that must not create a GUI just by asking for it.
        return menu;
    }

    void countHit(long tick, double dealt) {
        damageDealt += dealt;
        hitsDealt += 1;
        // floorMod keeps the slot in 0 to 19 even for a negative tick.
        int slot = Math.floorMod(tick, SECOND_TICKS);
        // A slot still holding an older tick is cleared before this hit is added, and hits in the
        // same tick accumulate. For example, tick 105 lands in slot 5 and wipes whatever tick 85
        // left there.
        if (damageTicks[slot] != tick) {
            damageTicks[slot] = tick;
            damageInTick[slot] = 0;
            hitsInTick[slot] = 0;
        }
        damageInTick[slot] += dealt;
        hitsInTick[slot] += 1;
    }

    /** All damage dealt since this turret was created in memory. */
    public double damageDealt() {
        return damageDealt;
    }

    public long hitsDealt() {
        return hitsDealt;
    }

    /** Damage dealt in the last twenty server ticks. */
    public double damageInLastSecond(long now) {
        double dealt = 0;
        for (int slot = 0; slot < SECOND_TICKS; slot++) {
            // Only slots written within the last twenty ticks count, so at now = 100 that is ticks
            // 81 to 100. Slots never written hold tick 0 and zero damage, so they add nothing.
            if (now - damageTicks[slot] < SECOND_TICKS) {
                dealt += damageInTick[slot];
            }
        }
        return dealt;
    }

    public int hitsInLastSecond(long now) {
        int hits = 0;
        for (int slot = 0; slot < SECOND_TICKS; slot++) {
            if (now - damageTicks[slot] < SECOND_TICKS) {
                hits += hitsInTick[slot];
            }
        }
        return hits;
    }

    /** What persists; the motion, the model and the cooldowns are not stored. */
    public StoredTurret toStored() {
        // The status, the sound and text countdowns and the damage counters are not part of the
        // stored record either.
        return new StoredTurret(
                id, kind, owner, world(), pos(), facing, magazine.type(), magazine.count(), level, policy, on);
    }
}

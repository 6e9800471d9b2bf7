package io.corefactory.paper.machine;

import io.corefactory.core.drill.DrillSelection;
import io.corefactory.core.drill.DrillState;
import io.corefactory.core.process.Machine;
import io.corefactory.core.process.MachineState;
import io.corefactory.core.upgrade.LabLevels;
import io.corefactory.core.water.Face;
import io.corefactory.paper.hologram.Hologram;
import io.corefactory.paper.screen.DeviceScreen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * A placed processing machine or a placed drill: a record identified by its block,
 * with its live entities attached.
 */
public final class PlacedMachine {
    private final Location block;
    private final Machine machine;
    /**
     * The block that carries this device, remembered so a broken mount removes
     * the machine too.
     */
    private final Material host;
    private final MachineMenu menu;
    private final MachineState state;
    /** Items salvaged from an old machine version, injected once its config is known. */
    private final Map<Integer, ItemStack> legacy = new LinkedHashMap<>();
    private UUID display;
    private UUID topDisplay;
    private UUID interaction;
    private Hologram hologram;
    private DrillState drill;
    private DrillMining mining;
    private DrillSelection selection = new DrillSelection();
    /**
     * Last tick the cube played its work effect and sound. Every machine ticks
     * every beat; the effect must not.
     */
    private long lastWorkTick = Long.MIN_VALUE / 2;
    /** True once this machine has been settled. */
    private boolean settled;
    /** Fractional beat not yet spent, carried between beats so no power or time is lost. */
    private double workCredit;
    /** The machine's level, from 1 to 5. */
    private int level = 1;
    /** Who owns this machine, as a player UUID; null when unknown. */
    private UUID owner;
    /** The horizontal face this machine's front points toward. North while unset. */
    private Face front;
    /** The screen mounted on this machine, while one is. */
    private DeviceScreen screen;

    PlacedMachine(Location block, Machine machine, Material host, MachineMenu menu) {
        this.block = block;
        this.machine = machine;
        this.host = host;
        this.menu = menu;
        // The state is built once from the menu's inputs, outputs and fuel, keyed by the machine
        // id.
        this.state = new MachineState(
                machine.id(), menu.inputs(), menu.outputs(), menu.fuel());
    }

    /**
     * Starts at Long.MIN_VALUE / 2 so tick - lastWorkTick cannot overflow: at beat 1 the
     * difference is about 4.6e18, still positive, and the first work effect plays at once.
     */
    long lastWorkTick() {
        return lastWorkTick;
    }

    void markWork(long tick) {
        lastWorkTick = tick;
    }

    public java.util.UUID owner() {
        return owner;
    }

    void setOwner(java.util.UUID owner) {
        this.owner = owner;
    }

    /** This machine's horizontal front; NORTH until the record carries a turned one. */
    public Face front() {
        // A null front reads as NORTH, so callers never receive null.
        return front == null ? Face.NORTH : front;
    }

    void setFront(Face front) {
        this.front = front;
    }

    /** The live screen mounted on this machine, if any. */
    public DeviceScreen screen() {
        return screen;
    }

    void setScreen(DeviceScreen screen) {
        this.screen = screen;
    }

    public Location block() {
        return block;
    }

    public Machine machine() {
        return machine;
    }

    public Material host() {
        return host;
    }

    public MachineMenu menu() {
        return menu;
    }

    public MachineState state() {
        return state;
    }

    /** Items salvaged from an old machine version, awaiting its current config. */
    Map<Integer, ItemStack> legacy() {
        // Returns the live map, so callers add and remove entries on the record itself.
        return legacy;
    }

    boolean settled() {
        return settled;
    }

    void markSettled() {
        settled = true;
    }

    double workCredit() {
        return workCredit;
    }

    void setWorkCredit(double workCredit) {
        this.workCredit = workCredit;
    }

    public int level() {
        return level;
    }

    void setLevel(int level) {
        // Out-of-range levels throw instead of being clamped, so a bad value fails where it is
        // set.
        if (level < LabLevels.MIN_LEVEL || level > LabLevels.MAX_LEVEL) {
            throw new IllegalArgumentException("a lab machine is level 1 to 5");
        }
        this.level = level;
    }

    public java.util.UUID display() {
        return display;
    }

    /** The id of the machine's upper display entity. */
    public java.util.UUID topDisplay() {
        return topDisplay;
    }

    void setTopDisplay(java.util.UUID topDisplay) {
        this.topDisplay = topDisplay;
    }

    public Hologram hologram() {
        return hologram;
    }

    void setHologram(Hologram hologram) {
        this.hologram = hologram;
    }

    void setDisplay(java.util.UUID display) {
        this.display = display;
    }

    public java.util.UUID interaction() {
        return interaction;
    }

    void setInteraction(java.util.UUID interaction) {
        this.interaction = interaction;
    }

    public DrillState drill() {
        return drill;
    }

    void setDrill(DrillState drill) {
        this.drill = drill;
    }

    DrillMining mining() {
        return mining;
    }

    void setMining(DrillMining mining) {
        this.mining = mining;
    }

    public DrillSelection selection() {
        return selection;
    }

    void setSelection(DrillSelection selection) {
        this.selection = selection;
    }

    /** Whether the machine's chunk is loaded, which gates any world access on it. */
    public boolean isLoaded() {
        World world = block.getWorld();
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives: x =
        // -1 gives chunk -1, x = 31 gives chunk 1. A missing world reads as not loaded.
        return world != null && world.isChunkLoaded(block.getBlockX() >> 4, block.getBlockZ() >> 4);
    }
}

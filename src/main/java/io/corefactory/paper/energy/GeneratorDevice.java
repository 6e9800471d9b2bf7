package io.corefactory.paper.energy;

import io.corefactory.core.energy.DeviceKind;
import io.corefactory.core.energy.GeneratorEnvironment;
import io.corefactory.core.energy.GeneratorFuel;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.GeneratorStep;
import io.corefactory.core.energy.Units;
import io.corefactory.core.water.Face;
import io.corefactory.paper.screen.DeviceScreen;

import java.util.List;

import org.bukkit.Location;

/** A live generator. The kind decides how the core steps it; everything else works the same. */
public final class GeneratorDevice extends EnergyDevice {
    /** Remaining burn time at or under this counts as none. */
    private static final double EPS = 1e-9;

    private final GeneratorKind generatorKind;
    private final GeneratorItems items;
    private int fuelItems;
    private double remainingSeconds;
    private double totalWh;
    private double outputW;
    private double networkLitres;
    private boolean openSite;
    private boolean underwater;
    private boolean piped;
    private GeneratorMenu menu;
    private Face front;
    private DeviceScreen screen;

    public GeneratorDevice(
            String id,
            GeneratorKind kind,
            Location pos,
            int fuelItems,
            double remainingSeconds,
            double totalWh,
            GeneratorItems items) {
        this(id, kind, pos, fuelItems, remainingSeconds, totalWh, items, null);
    }

    public GeneratorDevice(
            String id,
            GeneratorKind kind,
            Location pos,
            int fuelItems,
            double remainingSeconds,
            double totalWh,
            GeneratorItems items,
            Face front) {
        super(id, DeviceKind.GENERATOR, pos, 1);
        // The kind must be set before setFuelItems, because takesItem reads it.
        generatorKind = kind;
        this.items = items;
        this.front = front;
        setFuelItems(fuelItems);
        // Kinds without a fuel item always start with no burn time.
        this.remainingSeconds = takesItem() ? Math.max(0.0, remainingSeconds) : 0.0;
        this.totalWh = Math.max(0.0, totalWh);
    }

    /** The generator's front, {@link Face#NORTH} when none was stored. */
    public Face front() {
        return front == null ? Face.NORTH : front;
    }

    /** The screen decorating this generator's block, or null if there is none. */
    public DeviceScreen screen() {
        return screen;
    }

    /** Stores or clears the screen decorating this generator's block. */
    void setScreen(DeviceScreen screen) {
        this.screen = screen;
    }

    public GeneratorKind generatorKind() {
        return generatorKind;
    }

    @Override
    public String componentId() {
        return GeneratorIds.componentId(generatorKind);
    }

    /**
     * Fuel in the open menu while it is open, otherwise the last committed count.
     */
    public int fuel() {
        // Callers see items a player has put into an open menu but not yet committed.
        return menu != null && menu.isOpen() ? menu.fuelCount() : fuelItems;
    }

    int fuelItems() {
        return fuelItems;
    }

    void setFuelItems(int fuelItems) {
        // Kinds without a fuel item always hold zero.
        this.fuelItems = takesItem() ? GeneratorFuel.countOf(fuelItems) : 0;
    }

    boolean takesItem() {
        return GeneratorFuel.sourceOf(generatorKind).isPresent();
    }

    /**
     * Adds one unit of fuel. Refused for generators that take no fuel item, or once 64 units
     * are in.
     */
    public boolean addFuel() {
        int current = fuel();
        // The cap is checked against the open menu's count when there is one.
        if (!takesItem() || current >= GeneratorFuel.CAP) {
            return false;
        }
        setFuelItems(current + 1);
        // Keeps an open menu in step with the new count.
        if (menu != null && menu.isOpen()) {
            menu.writeFuel(fuelItems);
        }
        return true;
    }

    public double remainingSeconds() {
        return remainingSeconds;
    }

    public double totalWh() {
        return totalWh;
    }

    public double outputW() {
        return outputW;
    }

    /** Litres last reported for the network this generator draws from. */
    public double networkLitres() {
        return networkLitres;
    }

    void setNetworkLitres(double litres) {
        networkLitres = Math.max(0.0, litres);
    }

    /** Whether fuel is still burning. */
    public boolean burning() {
        return remainingSeconds > EPS;
    }

    public boolean producing() {
        return outputW > 0.0;
    }

    /** Records whether a pipe is connected to this generator. */
    void setPiped(boolean piped) {
        this.piped = piped;
    }

    /** The generator's current status. */
    public GeneratorStatus status() {
        // A piped nuclear generator that is not underwater reports missing water.
        if (generatorKind == GeneratorKind.NUCLEAR && !underwater && piped) {
            return GeneratorStatus.NO_WATER;
        }
        return GeneratorStatus.of(generatorKind, openSite, underwater, producing(), burning(), fuel());
    }

    public List<String> hologramLines() {
        return GeneratorText.hologram(generatorKind, outputW, fuel(), status(), networkLitres);
    }

    /** The menu for one machine, built the first time it is looked into. */
    public GeneratorMenu menu() {
        if (menu == null) {
            menu = new GeneratorMenu(this, items);
        }
        return menu;
    }

    /**
     * Litres the machine wants from its network for the coming tick.
     */
    public double litresWanted(double dtSeconds) {
        // The core is built with no fuel and no burn time, so the answer ignores this generator's
        // fuel state.
        return GeneratorSnapshots.core(id(), pos(), generatorKind, 0, 0.0).litresWanted(dtSeconds);
    }

    /**
     * Advances one fuelled tick. Fuel in the open menu is read first, and the result is
     * written back.
     */
    void tick(GeneratorEnvironment env, double dtSeconds) {
        boolean viewed = menu != null && menu.isOpen();
        // The menu count is committed first, so items added in the menu burn this tick.
        if (viewed) {
            setFuelItems(menu.fuelCount());
        }
        GeneratorStep step = GeneratorSnapshots.core(id(), pos(), generatorKind, fuelItems, remainingSeconds)
                .tick(env, dtSeconds);
        record(env, dtSeconds, step, viewed);
    }

    /**
     * Advances one fluid tick. Nothing is written back to the menu.
     */
    void tickFluid(GeneratorEnvironment env, double dtSeconds, double litresDrawn) {
        // Starting from no fuel and no burn time, record replaces both with the step's result.
        GeneratorStep step = GeneratorSnapshots.core(id(), pos(), generatorKind, 0, 0.0)
                .tickFluid(env, dtSeconds, litresDrawn);
        record(env, dtSeconds, step, false);
    }

    private void record(GeneratorEnvironment env, double dtSeconds, GeneratorStep step, boolean viewed) {
        fuelItems = step.state().fuelItems();
        remainingSeconds = step.state().remainingSeconds();
        outputW = step.outputW();
        // This running total is kept across ticks.
        totalWh += Units.wattHours(outputW, dtSeconds);
        openSite = env.openAir().open();
        underwater = env.underwater();
        if (viewed) {
            menu.writeFuel(fuelItems);
        }
    }

    /**
     * Closes the menu for its viewers and takes its contents back into the device.
     */
    void closeMenu() {
        if (menu != null && menu.isOpen()) {
            // Viewers are closed before the contents are absorbed, so no one edits the menu while
            // it is emptied.
            menu.closeViewers();
            menu.absorb();
        }
    }

    /**
     * Redraws an open menu, for when fuel arrives from outside the menu.
     */
    void refreshMenu() {
        if (menu != null && menu.isOpen()) {
            menu.refresh();
        }
    }

    public StoredEnergy.StoredGenerator toStored() {
        // fuel() saves an open menu's count, and front() stores NORTH when no front was set.
        return new StoredEnergy.StoredGenerator(
                id(), world(), pos(), generatorKind, fuel(), remainingSeconds, totalWh, front());
    }
}

package io.corefactory.paper.machine;

import io.corefactory.core.device.Footprint;
import io.corefactory.core.engine.Visuals;
import io.corefactory.core.hologram.HologramRules;
import io.corefactory.core.hologram.HologramText;
import io.corefactory.core.hologram.Tone;
import io.corefactory.core.process.MachineState;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.process.ProcessDefinition;
import io.corefactory.core.process.ProcessEngine;
import io.corefactory.core.upgrade.LabLevels;
import io.corefactory.paper.audio.MachineSounds;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.EnergyText;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.screen.ScreenText;
import io.corefactory.paper.water.WaterFeed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;

/** Drives every placed processing machine on the shared server beat. */
public final class MachineTicker implements Runnable {
    /** Ticks between two checks that a machine's display is in place. */
    private static final int DISPLAY_CHECK_TICKS = 20;
    /** Ticks between two pulls of an open machine's menu, four times per second. */
    private static final int MENU_PULL_TICKS = 5;
    /** Ticks between two screen text refreshes. */
    private static final int TEXT_TICKS = 10;
    /** Ticks between two plays of the cube's work effect and sound. */
    private static final long WORK_INTERVAL_TICKS = 40L;

    private final MachineStore store;
    private final ProcessCatalog catalog;
    private final ProcessEngine engine;
    private final DrillTicker drills;
    private final Visuals visuals;
    private final HologramService holograms;
    private final EnergyService energy;
    private final LabLevels levels;
    private final WaterFeed water;
    private final RefineryTicker refineries;
    /**
     * Machines that already reported a failure, so a single broken machine
     * logs one stack trace instead of one per tick, without hiding the others.
     */
    private final Set<String> reported = new HashSet<>();
    private final Random random = new Random();
    private final int saveIntervalTicks;
    private long tick;

    /** Wires every per-beat service every machine kind needs. */
    public MachineTicker(MachineStore store, ProcessCatalog catalog, ProcessEngine engine, DrillTicker drills,
            Visuals visuals, HologramService holograms, EnergyService energy, LabLevels levels,
            int saveIntervalTicks, WaterFeed water, RefineryTicker refineries) {
        this.store = store;
        this.catalog = catalog;
        this.engine = engine;
        this.drills = drills;
        this.visuals = visuals;
        this.holograms = holograms;
        this.energy = energy;
        this.levels = levels;
        // A zero or negative interval is raised to 1, so the modulo in run never divides by zero;
        // the store is then saved every beat.
        this.saveIntervalTicks = Math.max(1, saveIntervalTicks);
        this.water = water;
        this.refineries = refineries;
    }

    @Override
    public void run() {
        // The counter advances before any machine ticks, so the first beat is 1 and each interval
        // check fires first at its own multiple, e.g. display checks at beats 20, 40, 60.
        tick++;
        for (PlacedMachine placed : store.all()) {
            try {
                tickDevice(placed);
            } catch (RuntimeException error) {
                // One malformed machine must not take the other devices down with
                // it. Isolate and report once; the server keeps ticking.
                report(placed, error);
            }
        }
        // Save every saveIntervalTicks beats.
        if (tick % saveIntervalTicks == 0) {
            store.save();
        }
    }

    private void tickDevice(PlacedMachine placed) {
        // Machines in unloaded chunks are skipped without touching the world; they stay in the
        // store and tick again once the chunk is loaded.
        if (!placed.isLoaded()) {
            return;
        }
        store.settle(placed);
        // Checked after settling and before any kind-specific work, so a machine whose host block
        // is gone is removed and never ticks again.
        if (!hostIntact(placed)) {
            store.remove(placed, true);
            return;
        }
        // Drills run entirely in their own ticker and skip the menu, power, water and hologram
        // work below.
        if (placed.drill() != null) {
            drills.tick(placed, tick);
            return;
        }
        if (RefineryTicker.MACHINE.equals(placed.machine().id())) {
            // The refinery works on fluids and drives its own menu.
            if (tick % DISPLAY_CHECK_TICKS == 0) {
                store.ensureDisplay(placed);
            }
            refineries.tick(placed, tick);
            return;
        }
        // Read once, so the push here and the pull at the end of the beat agree on whether the
        // menu was open.
        boolean open = placed.menu().isOpen();
        if (open) {
            placed.menu().push();
        }
        if (tick % DISPLAY_CHECK_TICKS == 0) {
            store.ensureDisplay(placed);
        }
        // Mains first: the grid satisfaction decides both how hard the line may
        // run this beat and the lines the hologram shows.
        EnergyService.Reading reading = energy.reading(placed.block());
        double grid = reading.satisfaction();
        // The credit left from earlier beats is fed back in and the new remainder stored, so
        // fractional speed adds up over beats; pace.runs() is how many process ticks this beat may
        // run.
        LabLevels.Pace pace = LabLevels.pace(placed.workCredit(), grid, levels.speed(placed.level()));
        placed.setWorkCredit(pace.credit());
        ProcessDefinition waterProcess = waterProcess(placed);
        // Whether the water feed can cover the whole duration of the process.
        boolean watered =
                waterProcess != null && water.canSupply(placed.block(), waterProcess.ticks());
        ProcessEngine.Step step = runProcess(placed, pace.runs(), watered);
        // Zero when no process is set or the catalog no longer knows its id; the menu and hologram
        // then show no progress total.
        int total = placed.state().processId() == null ? 0
                : catalog.process(placed.state().processId()).map(ProcessDefinition::ticks).orElse(0);
        placed.menu().refresh(placed.state().progress(), total, step == ProcessEngine.Step.BLOCKED);
        placed.menu().showFirebox(Firebox.lit(step == ProcessEngine.Step.RUNNING,
                Firebox.fuelItems(placed.state().fuel(), ProcessEngine.FUEL)));
        Optional<String> waterWait = waterWait(placed, waterProcess, watered);
        List<String> lines = machineLines(placed, total, reading, waterWait);
        updateHologram(placed, lines, reading, waterWait);
        if (tick % TEXT_TICKS == 0) {
            updateScreen(placed, lines, reading, waterWait);
        }
        // An open menu is pulled back into the machine state periodically.
        if (open && tick % MENU_PULL_TICKS == 0) {
            placed.menu().pull();
        }
        if (step == ProcessEngine.Step.COMPLETED) {
            showComplete(placed);
        } else if (step == ProcessEngine.Step.RUNNING) {
            showWork(placed);
        }
    }

    private void report(PlacedMachine placed, RuntimeException error) {
        String key = placed.machine().id() + " " + placed.block();
        // Set.add returns false for a key already seen, so each machine id and position logs only
        // its first failure.
        if (reported.add(key)) {
            Logger.getLogger("CoreFactory").log(Level.SEVERE,
                    "The machine " + placed.machine().id() + " at " + placed.block()
                            + " failed and is skipped each tick.",
                    error);
        }
    }

    /** The water rules of whatever this machine runs, if its recipe has any. */
    private ProcessDefinition waterProcess(PlacedMachine placed) {
        // While idle, the first water-taking recipe of the machine stands in, so an idle machine
        // still has water rules to check.
        if (placed.state().processId() != null) {
            return catalog.process(placed.state().processId())
                    .filter(ProcessEngine::takesWater)
                    .orElse(null);
        }
        return catalog.processesFor(placed.machine().id()).stream()
                .filter(ProcessEngine::takesWater)
                .findFirst()
                .orElse(null);
    }

    /** The facility line to show while a cooled process waits for water. */
    private Optional<String> waterWait(PlacedMachine placed, ProcessDefinition waterProcess, boolean watered) {
        // No wait line when there are no water rules, when the feed covers the process, or when
        // the two supply checks rule a water wait out.
        if (waterProcess == null || watered
                || !engine.supplied(waterProcess, placed.state(), true)
                || engine.supplied(waterProcess, placed.state())) {
            return Optional.empty();
        }
        return water.waterLine(placed.block());
    }

    /**
     * Runs up to {@code runs} ticks of the process, stopping early once a
     * step comes back idle or blocked.
     */
    private ProcessEngine.Step runProcess(PlacedMachine placed, int runs, boolean watered) {
        ProcessEngine.Step step = ProcessEngine.Step.IDLE;
        boolean completed = false;
        for (int run = 0; run < runs; run++) {
            // Example: with 3 runs, a COMPLETED step followed by IDLE stops the loop and still
            // returns COMPLETED, so the completion effect plays.
            step = engine.tick(placed.state(), random, watered);
            completed |= step == ProcessEngine.Step.COMPLETED;
            if (step == ProcessEngine.Step.IDLE || step == ProcessEngine.Step.BLOCKED) {
                break;
            }
        }
        // A finished job plays its effects even when the next one cannot start.
        return completed ? ProcessEngine.Step.COMPLETED : step;
    }

    /** The lab's ambient effect for a process family, or nothing for a workshop device. */
    static Optional<String> labEffect(String machineId) {
        return ProcessFamily.labVisual(machineId).map(ProcessFamily.LabVisual::effect);
    }

    /** The hologram lines: the machine, its level, its grid and any water wait. */
    private static List<String> machineLines(
            PlacedMachine placed,
            int total,
            EnergyService.Reading reading,
            Optional<String> waterWait) {
        String title = placed.machine().name() + " &7Level " + LabLevels.numeral(placed.level());
        List<String> lines = new ArrayList<>(EnergyText.withGrid(
                HologramText.forMachine(title, placed.state(), total),
                reading.voltageV(),
                reading.demandW(),
                reading.satisfaction()));
        waterWait.ifPresent(lines::add);
        return lines;
    }

    /** Places, refreshes and tones the hologram, or releases it when it should not show. */
    private void updateHologram(
            PlacedMachine placed,
            List<String> lines,
            EnergyService.Reading reading,
            Optional<String> waterWait) {
        // A pending water wait keeps the hologram up even when the process rules would hide it.
        if (!HologramRules.shouldShow(engine, placed.state()) && waterWait.isEmpty()) {
            store.releaseHologram(placed);
            return;
        }
        // Creation may yield nothing; the machine then stays without a hologram and creation is
        // tried again next beat.
        if (placed.hologram() == null) {
            holograms.create(HologramService.spotAbove(placed.block(), Footprint.heightOf(placed.machine().id())), lines)
                    .ifPresent(placed::setHologram);
        }
        if (placed.hologram() != null) {
            placed.hologram().setTone(machineTone(placed.state(), reading, waterWait));
            placed.hologram().setLines(lines);
        }
    }

    /** Drives the machine's screen, if it has one. */
    private void updateScreen(
            PlacedMachine placed,
            List<String> lines,
            EnergyService.Reading reading,
            Optional<String> waterWait) {
        if (placed.screen() == null) {
            return;
        }
        MachineState state = placed.state();
        String status;
        // A water wait outranks missing power here, the same order machineTone uses.
        if (state.processId() == null) {
            status = "Idle";
        } else if (waterWait.isPresent()) {
            status = "Waiting for water";
        } else if (reading.satisfaction() < 1) {
            status = "Waiting for power";
        } else {
            status = "Working";
        }
        placed.screen()
                .setLines(ScreenText.rows(
                        placed.machine().name(), status, machineTone(state, reading, waterWait), lines));
    }

    private static Tone machineTone(
            MachineState state, EnergyService.Reading reading, Optional<String> waterWait) {
        if (state.processId() == null) {
            return Tone.NEUTRAL;
        }
        // Any satisfaction below 1 marks the machine stuck, even when the grid delivers partial
        // power.
        return waterWait.isPresent() || reading.satisfaction() < 1
                ? Tone.STUCK
                : Tone.WORKING;
    }

    /**
     * Plays at most once per 40 beats; because lastWorkTick starts far below zero, the first
     * working beat always plays.
     */
    private void showWork(PlacedMachine placed) {
        // The work effect and sound are throttled; the process itself runs every beat.
        if (tick - placed.lastWorkTick() < WORK_INTERVAL_TICKS) {
            return;
        }
        placed.markWork(tick);
        visuals.play("machine_work", at(placed), 1);
        MachineSounds.working(placed.machine().id(), at(placed));
    }

    private void showComplete(PlacedMachine placed) {
        MachineSounds.complete(placed.machine().id(), at(placed));
        ProcessFamily.labVisual(placed.machine().id())
                .ifPresent(lab -> visuals.play(lab.effect(), at(placed), lab.scale()));
    }

    /**
     * clone keeps the stored block location unchanged, since Location.add changes its receiver;
     * 0.5 centres on the block and 1 lifts to its top face.
     */
    private static Location at(PlacedMachine placed) {
        // The effects belong above the cube, not inside it.
        return placed.block().clone().add(0.5, 1, 0.5);
    }

    /**
     * The device is gone when its host block is. Breaking that block must not
     * leave an invisible machine ticking in its place.
     */
    private static boolean hostIntact(PlacedMachine placed) {
        // A device without a host block has no mount to lose and always counts as intact.
        if (placed.host() == null) {
            return true;
        }
        return placed.block().getBlock().getType() == placed.host();
    }
}

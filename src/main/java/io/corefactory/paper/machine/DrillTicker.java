package io.corefactory.paper.machine;

import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DepositSettings;
import io.corefactory.core.deposit.DepositStore;
import io.corefactory.core.deposit.DrillYield;
import io.corefactory.core.device.Footprint;
import io.corefactory.core.drill.DrillBox;
import io.corefactory.core.drill.DrillDefinition;
import io.corefactory.core.drill.DrillDeposits;
import io.corefactory.core.drill.DrillKind;
import io.corefactory.core.drill.DrillRules;
import io.corefactory.core.drill.DrillState;
import io.corefactory.core.drill.DrillStatus;
import io.corefactory.core.drill.DrillStorage;
import io.corefactory.core.drill.DrillTable;
import io.corefactory.core.drill.DrillText;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.hologram.HologramText;
import io.corefactory.core.hologram.Tone;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;
import io.corefactory.core.text.Text;
import io.corefactory.paper.audio.MachineSounds;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.EnergyText;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.oil.OilService;
import io.corefactory.paper.screen.ScreenText;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Steps one placed drill for one tick — mining ore into its outputs, or pumping petroleum into the oil
 *  network. The mined deposit, the pending batch and the accumulator live on {@link DrillState} and
 *  {@link DrillMining}. */
public final class DrillTicker {

    /** How often, in ticks, the machine's display is checked. */
    private static final int DISPLAY_CHECK_TICKS = 20;

    /** How often, in ticks, an open menu is pulled back. */
    private static final int MENU_PULL_TICKS = 5;

    /** How often, in ticks, the hologram, the screen and the info item are refreshed. */
    private static final int TEXT_TICKS = 10;

    /**
     * Stack limit used by limit() when the current deposit gives no item.
     */
    private static final int DEFAULT_STACK_LIMIT = 64;

    private final MachineStore store;
    private final HologramService holograms;
    private final DepositStore deposits;
    private final DepositSettings settings;
    private final DrillYield yield;
    private final Map<String, OreDefinition> ores;
    private final EnergyService energy;
    private final OilService oil;
    private final Logger log;
    private final DrillAnimation animation = new DrillAnimation();

    public DrillTicker(MachineStore store, HologramService holograms, DepositStore deposits, DepositSettings settings,
                       DrillYield yield, Map<String, OreDefinition> ores, EnergyService energy, OilService oil,
                       Logger log) {
        this.store = store;
        this.holograms = holograms;
        this.deposits = deposits;
        this.settings = settings;
        this.yield = yield;
        // Map.copyOf keeps a fixed copy, so later changes to the caller's map are not seen, and it
        // rejects null keys and values.
        this.ores = Map.copyOf(ores);
        this.energy = energy;
        this.oil = oil;
        this.log = log;
    }

    /** Advance this drill by one tick. */
    public void tick(PlacedMachine m, long tick) {
        MachineMenu menu = m.menu();
        DrillState drill = m.drill();
        DrillMining mining = m.mining();
        DrillDefinition def = drill.definition();
        DrillKind kind = def.kind();
        boolean open = menu.isOpen();
        // The menu is pushed at the start and pulled at the end. This only happens when it was
        // open at the start of the tick.
        if (open) menu.push();
        if (tick % DISPLAY_CHECK_TICKS == 0) store.ensureDisplay(m);

        EnergyService.Reading power = energy.reading(m.block());
        double eff = DrillRules.efficiency(power.satisfaction());

        // Search runs before status, so this tick already works against the fresh target and
        // in-range flag.
        if (mining.searchDue(tick)) search(m, tick);

        MachineSounds.drillRun(eff > 0, kind, m.block(), tick);

        // Pumping runs before the status check because it sets networkRefused, which freeSpace and
        // the status read this same tick. It needs a current deposit because it reads its
        // remaining amount.
        if (kind == DrillKind.PETROLEUM && eff > 0 && mining.current() != null) pump(m, eff, tick);

        // Both kinds advance the cycle while running; only an ore drill fills the batch.
        if (status(m, eff) == DrillStatus.RUNNING) {
            if (kind == DrillKind.ORE) produce(m, eff);
            drill.advance(eff);
            if (drill.ready()) drill.finishCycle();
        }

        // A batch that falls due is not taken while takes are blocked after a failed store take.
        // The batch timer still ticks.
        if (mining.batch().due() && !mining.takesBlocked(tick)) take(m, tick);
        mining.batch().tick();

        // The progress bar shows the drill's cycle.
        menu.refresh((int) drill.progress(), def.spec().cycleTicks(), false);

        animation.tick(m, tick);
        // A text refresh also decides whether the hologram is kept, so that follows this 10-tick
        // rhythm too.
        if (tick % TEXT_TICKS == 0) showStats(m, eff, power);
        if (open && tick % MENU_PULL_TICKS == 0) menu.pull();
    }

    /** Re-scan the deposits around the drill and pick the one it mines next. When the target changes, the
     *  pending batch is taken from the old deposit first, and discarded if the drill no longer has one. */
    private void search(PlacedMachine m, long tick) {
        DrillMining mining = m.mining();
        Location at = m.block();
        World world = at.getWorld();
        // Without a world, the drill lists no deposits, has no target in range and mines nothing.
        if (world == null) {
            mining.searched(tick, List.of(), false, null);
            return;
        }
        DrillDefinition def = m.drill().definition();
        List<Deposit> fromStore;
        try {
            fromStore = deposits.overlapping(world.getName(), at.getBlockX(), at.getBlockZ(), DrillDeposits.reach(def.spec()));
        } catch (RuntimeException e) {
            // Keep the previous result; only the search time moves on.
            log.warning("Could not search the deposits of the drill at " + at.getBlockX() + " " + at.getBlockY()
                    + " " + at.getBlockZ() + ": " + e.getMessage());
            // Keeping the old result avoids dropping the target on a passing store failure.
            mining.searched(tick, mining.listed(), mining.targetInRange(), mining.current());
            return;
        }
        // Every deposit of the drill's kind inside its square.
        List<Deposit> inSquare = DrillDeposits.inSquare(fromStore, boxOf(m), def.kind(), ores::containsKey);
        // The selection narrows the target, not the listed deposits.
        List<Deposit> listed = DrillDeposits.mineable(inSquare, m.selection());
        Deposit before = mining.current();
        Optional<Deposit> chosen = DrillDeposits.choose(listed);
        // Switching deposits: settle the pending batch against the old one first.
        if (before != null && (chosen.isEmpty() || chosen.get().id() != before.id())) {
            take(m, tick);
            // If the drill holds no deposit after the take, whatever is still pending cannot be
            // settled and is dropped.
            if (mining.current() == null) mining.batch().discard();
            // The choice is revisited with what the take left pending.
            chosen = DrillDeposits.afterBatch(chosen, mining.current(), mining.batch().pending());
        }
        // The full square is stored as the listed deposits, while "in range" reflects only what
        // the selection allows.
        mining.searched(tick, inSquare, !listed.isEmpty(), chosen.orElse(null));
    }

    /** The drill's digging square around its block. */
    private static DrillBox boxOf(PlacedMachine m) {
        Location at = m.block();
        return DrillBox.around(at.getBlockX(), at.getBlockY(), at.getBlockZ(), m.drill().definition().spec());
    }

    /** The tone of the hologram and screen: working while running, stuck otherwise. */
    private static Tone drillTone(DrillStatus status) {
        return status == DrillStatus.RUNNING ? Tone.WORKING : Tone.STUCK;
    }

    private DrillStatus status(PlacedMachine m, double eff) {
        DrillMining mining = m.mining();
        // Running needs power, room, a target the selection allows and a current deposit.
        return DrillRules.status(eff > 0, freeSpace(m) > 0, mining.targetInRange(), mining.current() != null);
    }

    /** How many more items the drill can hold: the room in its outputs minus the pending batch. A petroleum
     *  drill has unlimited room unless the oil network refused its last supply. */
    private long freeSpace(PlacedMachine m) {
        DrillMining mining = m.mining();
        if (m.drill().definition().kind() == DrillKind.PETROLEUM) {
            // A petroleum drill has no outputs to fill; only the network's refusal stops it.
            return mining.networkRefused() ? 0 : Long.MAX_VALUE;
        }
        ItemRef product = product(mining.current());
        // The result may be negative when the pending batch exceeds the room; callers only test
        // for > 0.
        return DrillStorage.room(m.menu().outputs(), product, limit(m, product)) - mining.batch().pending();
    }

    /** Add this tick's mined items to the pending batch, capped by what the deposit has left and by the
     *  room in the outputs. Nothing accumulates while either is exhausted; the batch is settled by
     *  {@link #take}. */
    private void produce(PlacedMachine m, double eff) {
        DrillMining mining = m.mining();
        Deposit deposit = mining.current();
        // Items already pending are counted as gone. For example, 10 remaining with 7 pending
        // leaves 3.
        long available = deposit.remaining() - mining.batch().pending();
        long space = freeSpace(m);
        if (available <= 0 || space <= 0) return;
        // The level's rate is scaled by efficiency. For example, 2.0 items/s at 0.5 efficiency
        // gives 1.0.
        double rate = yield.itemsPerSecond(m.drill().definition().spec().level()) * eff;
        // The accumulator is handed the rate and capped by what the deposit can still give.
        long produced = mining.accumulator().step(rate, available);
        // The tick's output never exceeds the room left in the outputs.
        mining.batch().produce(Math.min(produced, space));
    }

    /** Pump petroleum out of the deposit into the oil network. Only the whole litres the network accepts
     *  are taken from the deposit. */
    private void pump(PlacedMachine m, double eff, long tick) {
        DrillMining mining = m.mining();
        // After a failed store take, pumping pauses until the block on takes lifts.
        if (mining.takesBlocked(tick)) return;
        Deposit deposit = mining.current();
        double rate = yield.itemsPerSecond(m.drill().definition().spec().level()) * eff;
        long lifted = mining.accumulator().step(rate, deposit.remaining());
        if (lifted <= 0) return;
        double onward = oil.supply(m.block(), Fluid.PETROLEUM, lifted);
        // When nothing is accepted, freeSpace drops to 0 and the status stops the drill until a
        // later pump is accepted.
        mining.setNetworkRefused(onward <= 0);
        // Only whole litres leave the deposit. For example, 3.7 accepted removes 3.
        long bucketed = (long) Math.floor(onward);
        if (bucketed <= 0) return;
        long subtracted;
        try {
            subtracted = deposits.take(deposit.id(), bucketed);
        } catch (RuntimeException e) {
            log.warning("Could not take " + bucketed + " from deposit " + deposit.id() + ": " + e.getMessage());
            mining.blockTakes(tick);
            return;
        }
        mining.took(tick, bucketed, subtracted);
    }

    /** Move the pending batch into the outputs. The deposit is settled first, and the outputs only get what
     *  the deposit actually gave up. */
    private void take(PlacedMachine m, long tick) {
        DrillMining mining = m.mining();
        Deposit deposit = mining.current();
        ItemRef product = product(deposit);
        // A fluid deposit has no product, so a petroleum drill's batch is always dropped here.
        if (deposit == null || product == null) {
            // No deposit or no item to give: the batch is dropped.
            mining.batch().discard();
            return;
        }
        int units = limit(m, product);
        List<Stack> outputs = m.menu().outputs();
        // The take is limited to what fits. For example, 40 pending with room for 25 takes 25 and
        // leaves 15 waiting.
        long wanted = Math.min(mining.batch().pending(), DrillStorage.room(outputs, product, units));
        if (wanted <= 0) return; // no room: the batch waits
        long subtracted;
        try {
            subtracted = deposits.take(deposit.id(), wanted);
        } catch (RuntimeException e) {
            log.warning("Could not take " + wanted + " from deposit " + deposit.id() + ": " + e.getMessage());
            mining.blockTakes(tick);
            return;
        }
        // The outputs get only what the store actually removed, which may be less than wanted.
        if (subtracted > 0) DrillStorage.add(outputs, product, (int) subtracted, units);
        // The batch is told both figures so it can account for any shortfall.
        mining.batch().settle(wanted, subtracted);
        mining.took(tick, wanted, subtracted);
    }

    /** The item a deposit yields; null without a deposit, for an unknown ore, or for a fluid. */
    private ItemRef product(Deposit deposit) {
        if (deposit == null) return null;
        OreDefinition ore = ores.get(deposit.ore());
        if (ore == null || ore.fluid()) return null;
        return DrillRules.mined(ore.id(), ore.drop());
    }

    /** The stack limit of a product in the drill's outputs; a default stack without a product. */
    private int limit(PlacedMachine m, ItemRef product) {
        return product == null ? DEFAULT_STACK_LIMIT : m.menu().refs().limit(product);
    }

    /** Refresh the hologram, the screen and the info item. The hologram is only shown while the drill has
     *  power and room; otherwise it is released. */
    private void showStats(PlacedMachine m, double eff, EnergyService.Reading power) {
        MachineMenu menu = m.menu();
        DrillMining mining = m.mining();
        DrillDefinition def = m.drill().definition();
        DrillKind kind = def.kind();
        DrillStatus status = status(m, eff);
        animation.report(m, status == DrillStatus.RUNNING);
        double rate = status == DrillStatus.RUNNING ? yield.itemsPerSecond(def.spec().level()) * eff : 0;
        Deposit deposit = mining.current();
        String depositText = DrillText.deposit(oreName(deposit), deposit);
        ItemRef product = product(deposit);
        // Maximum is every output slot at the product's stack limit. For example, OUTPUT_SLOTS ×
        // 64. Petroleum drills show 0.
        int maxProduct = kind == DrillKind.ORE ? DrillTable.OUTPUT_SLOTS * limit(m, product) : 0;
        List<String> lines = EnergyText.withGrid(HologramText.drillLines(kind, def.spec(), eff, status, rate,
                depositText, DrillStorage.stored(menu.outputs()), maxProduct),
                power.voltageV(), power.demandW(), power.satisfaction());
        // The hologram is created on demand and released while the drill lacks power or room.
        if (eff > 0 && freeSpace(m) > 0) {
            if (m.hologram() == null) {
                holograms.create(HologramService.spotAbove(m.block(), Footprint.heightOf(m.machine().id())), lines)
                        .ifPresent(m::setHologram);
            }
            // Creation may yield nothing, so the hologram is checked again before use.
            if (m.hologram() != null) {
                m.hologram().setTone(drillTone(status));
                m.hologram().setLines(lines);
            }
        } else {
            store.releaseHologram(m);
        }
        // The screen is updated whether or not the drill runs.
        if (m.screen() != null) {
            m.screen().setLines(ScreenText.rows(def.name(), status.text(kind), drillTone(status), lines));
        }
        menu.showInfo(info(def, eff, status, rate, depositText));
    }

    /** The deposit's ore name, or its ore key when the ore is unknown. */
    private String oreName(Deposit deposit) {
        // Empty text when the drill has no deposit.
        if (deposit == null) return "";
        OreDefinition ore = ores.get(deposit.ore());
        return ore == null ? deposit.ore() : ore.name();
    }

    /** The drill's status as a compass item for the menu's info slot. */
    private static ItemStack info(DrillDefinition def, double eff, DrillStatus status, double rate,
                                  String deposit) {
        ItemStack item = new ItemStack(Material.COMPASS, 1);
        ItemMeta meta = item.getItemMeta();
        // Without item meta the compass is returned plain.
        if (meta != null) {
            meta.displayName(Text.item(def.name()));
            meta.lore(Text.lore(DrillText.infoLines(def.kind(), def.spec(), eff, status, rate, deposit)));
            item.setItemMeta(meta);
        }
        return item;
    }
}

package io.corefactory.paper.machine;

import io.corefactory.core.hologram.Tone;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.oil.FluidPhysics;
import io.corefactory.core.oil.Refinery;
import io.corefactory.core.text.Text;
import io.corefactory.paper.oil.OilService;
import io.corefactory.paper.screen.ScreenText;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The per-beat tick of a crude oil refinery: draws petroleum from the network,
 * supplies diesel to the outputs, and shows what it is doing.
 *
 * <p>Only as much petroleum is drawn as the outputs accepted diesel for, so a
 * full output stops the refinery instead of wasting petroleum.
 */
public final class RefineryTicker {
    /** The processing id every placed refinery carries. */
    public static final String MACHINE = "crude_oil_refinery";

    /** The length of one beat, in seconds, for rates and throughput. */
    private static final double TICK_SECONDS = 0.05;
    /** Ticks between two refreshes of the menu readout and the screen. */
    private static final int TEXT_TICKS = 10;

    private final OilService oil;

    public RefineryTicker(OilService oil) {
        this.oil = oil;
    }

    /** Runs one beat for a loaded refinery. */
    public void tick(PlacedMachine placed, long tick) {
        Location block = placed.block();
        // The petroleum one beat of 0.05 seconds would consume, before the network and the outputs
        // limit it.
        double wanted = Refinery.petroleumWanted(TICK_SECONDS);
        double available = oil.available(block, Fluid.PETROLEUM);
        double petroleum = Math.min(wanted, available);
        double diesel = Refinery.dieselFrom(petroleum);
        // Diesel is offered before anything is drawn, so the draw can be cut to what the outputs
        // actually took.
        double accepted = oil.supply(block, Fluid.DIESEL, diesel);
        // Take only as much petroleum as the accepted diesel needs.
        if (accepted < diesel) {
            // Scales petroleum down to the accepted diesel; when nothing was accepted it becomes 0
            // and nothing is drawn.
            petroleum = accepted / Refinery.DIESEL_PER_PETROLEUM;
        }
        // Only a positive amount is ever drawn from the network.
        double drawn = petroleum > 0 ? oil.draw(block, Fluid.PETROLEUM, petroleum) : 0;
        if (tick % TEXT_TICKS == 0) {
            // Per-beat amount divided by 0.05 seconds: 0.5 drawn in one beat reads as 10 per
            // second.
            show(placed, stateOf(drawn, available), drawn / TICK_SECONDS);
        }
    }

    /**
     * Why the refinery stands, as far as the tick can tell: it runs while it
     * draws petroleum; otherwise either the network has none or no output
     * took the diesel.
     */
    private static State stateOf(double drawn, double available) {
        // Any draw counts as running; with petroleum available but nothing drawn, the output side
        // is blamed.
        return drawn > 0
                ? State.RUNNING
                : available <= 0 ? State.NO_PETROLEUM : State.NO_OUTPUT;
    }

    /** Shows the refinery's state in its menu and on its screen. */
    private void show(PlacedMachine placed, State state, double petroleumPerSecond) {
        Location block = placed.block();
        double dieselInOutputs = oil.available(block, Fluid.DIESEL);
        int outputs = oil.outputs(block, Fluid.DIESEL);

        ItemStack item = new ItemStack(Material.CAULDRON, 1);
        // The pattern also skips the readout when the item has no meta.
        if (item.getItemMeta() instanceof ItemMeta meta) {
            meta.displayName(Text.item(placed.machine().name()));
            meta.lore(Text.lore(List.of(
                    "&7Petroleum in the network &f" + FluidPhysics.volume(oil.available(block, Fluid.PETROLEUM)),
                    "&7Diesel in the outputs &f" + FluidPhysics.volume(dieselInOutputs),
                    "&7Petroleum taken &f" + FluidPhysics.rate(petroleumPerSecond),
                    "&7Diesel outputs &f" + outputs,
                    "&7State " + state.text)));
            item.setItemMeta(meta);
        }
        placed.menu().showInfo(item);

        // The progress bar shows full while running and empty otherwise.
        boolean running = state == State.RUNNING;
        // Progress 1 of 1 fills the bar and 0 of 0 empties it; only NO_OUTPUT marks the menu
        // blocked, not a lack of petroleum.
        placed.menu().refresh(running ? 1 : 0, running ? 1 : 0, state == State.NO_OUTPUT);

        // The diesel line is derived from the petroleum rate, not read from the outputs.
        if (placed.screen() != null) {
            placed.screen()
                    .setLines(ScreenText.rows(
                            placed.machine().name(),
                            screenWord(state),
                            running ? Tone.WORKING : Tone.STUCK,
                            List.of(
                                    "&7Petroleum &f" + FluidPhysics.volume(oil.available(block, Fluid.PETROLEUM)),
                                    "&7Diesel &f" + FluidPhysics.rate(Refinery.dieselFrom(petroleumPerSecond)))));
        }
    }

    /** The screen's word for a state, without colour. */
    private static String screenWord(State state) {
        return switch (state) {
            case RUNNING -> "Working";
            case NO_PETROLEUM -> "No petroleum";
            case NO_OUTPUT -> "Output blocked";
        };
    }

    /** Why the refinery is running or standing, with its readout text. */
    private enum State {
        RUNNING("&aRunning"),
        NO_PETROLEUM("&cStuck: no petroleum in the network"),
        NO_OUTPUT("&cStuck: no output tube takes diesel");

        private final String text;

        State(String text) {
            this.text = text;
        }
    }
}

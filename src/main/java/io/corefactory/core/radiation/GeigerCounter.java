package io.corefactory.core.radiation;

import io.corefactory.core.item.ItemFactory;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The Geiger counter: a held readout of the gamma field where the player stands.
 *
 * <p>It only informs. While it is in the player's hand its line shows the rate, a severity colour keyed to the rate
 * in millisieverts an hour, and the dose the player has already absorbed.</p>
 */
public final class GeigerCounter {

    /** The component id stamped on the counter. */
    public static final String ID = "geiger_counter";

    private final ItemFactory items;

    /**
     * @param items the item layer that reads the component id off a held stack
     */
    public GeigerCounter(ItemFactory items) {
        this.items = items;
    }

    /** Whether the player is holding a Geiger counter (in either hand). */
    public boolean isHeld(Player player) {
        // Either hand counts. The main hand is checked first, and the off hand is read only if the
        // main hand is not a counter.
        return isCounter(player.getInventory().getItemInMainHand())
                || isCounter(player.getInventory().getItemInOffHand());
    }

    /**
     * The counter's one line for a player standing wherever they are right now.
     *
     * @param player the holder - the reading is taken where they stand, and their dose is shown
     * @param fallout the live zones to read
     * @param tick the world's clock tick
     * @return a coloured &amp;-format line
     */
    public String readout(Player player, Fallout fallout, long tick) {
        // This is the unshielded rate, so wearing the suit does not change what the counter shows.
        double rate = fallout.rateAt(player.getLocation(), tick);
        // Never show a literal zero - standing outside every zone still reads the natural background.
        double shown = Math.max(rate, RadiationModel.BACKGROUND_SV_PER_SECOND);

        // Background is 0.1 uSv/h, which is 0.0001 mSv/h, so standing outside every zone always
        // shows green.
        String colour = RadiationModel.severityColour(RadiationModel.mSvPerHour(shown));
        // The label follows the raw rate rather than the shown one. Any fallout at all, even a
        // trace below background, reads as fallout.
        String origin = rate > 0.0 ? "Gamma and beta (fallout)" : "Natural background";
        double dose = fallout.doseOf(player.getUniqueId());

        return colour + "Rate " + RadiationModel.formatRate(shown)
                + " &8| &7" + origin
                + " &8| &7Dose &f" + String.format(Locale.ROOT, "%.3f Sv", dose);
    }

    private boolean isCounter(ItemStack item) {
        // Only a component id exactly equal to ID matches. A stack with no id yields an empty
        // Optional and is not a counter.
        return items.componentId(item).filter(ID::equals).isPresent();
    }
}

package io.corefactory.paper.machine;

import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.drill.DrillSelection;
import io.corefactory.core.drill.DrillText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the drill's resources rows from the drill's deposits, its
 * selection, and the ore labels. A deposit whose ore has no label
 * still shows, by raw id and with STONE; a deposit already run dry
 * shows greyed as empty.
 */
public final class DrillResourceRows {

    /** The pane a depleted deposit shows in place of a host block. */
    public static final String EXHAUSTED_ICON = "GRAY_STAINED_GLASS_PANE";

    /** The icon for an ore without a host block. */
    public static final String DEFAULT_ICON = "STONE";

    /** The display name and host block of an ore, for the labels map. */
    public record OreLabel(String name, String host) {
    }

    /** Whether a row's ore is mined or ignored. */
    public enum Toggle { MINING, IGNORING }

    /**
     * One rendered ore row: the deposit it stands for, the ore to
     * mine or ignore, the name shown for it, the icon as a material
     * name (resolved to an item at render time), the lore, and the
     * toggle state.
     */
    public record Line(
            long depositId,
            String oreId,
            String name,
            String icon,
            List<String> lore,
            Toggle toggle,
            boolean exhausted) {
    }

    private DrillResourceRows() {
    }

    /**
     * The ore rows for a drill's deposits, its selection, and the
     * ore labels by ore id.
     */
    public static List<Line> of(List<Deposit> drillDeposits,
            Map<String, OreLabel> oresById,
            DrillSelection selection) {
        List<Line> lines = new ArrayList<>();
        for (Deposit deposit : drillDeposits) {
            // An ore without a label shows its raw id as its name and, having no host, the STONE
            // icon.
            OreLabel label = oresById.getOrDefault(deposit.ore(),
                    new OreLabel(deposit.ore(), null));
            // Any remaining count at or below zero counts as exhausted, negatives included.
            boolean exhausted = deposit.remaining() <= 0;
            String name = label.name();
            String icon = label.host() == null ? DEFAULT_ICON : label.host();
            List<String> lore = new ArrayList<>(List.of(
                    "&7Left &f" + DrillText.remaining(deposit),
                    "&7At &f" + deposit.centreX() + " " + deposit.centreZ()));
            if (exhausted) {
                // Exhausted is shown, not hidden: a glass pane holds
                // its slot and says plainly that it contributes
                // nothing, while keeping its toggle live.
                name = "&7" + plain(name);
                icon = EXHAUSTED_ICON;
                lore.add("&8empty");
            }
            // The toggle follows the selection by ore, so every deposit of one ore shows the same
            // state.
            Toggle toggle = selection.isMining(deposit.ore())
                    ? Toggle.MINING : Toggle.IGNORING;
            lines.add(new Line(deposit.id(), deposit.ore(), name, icon,
                    List.copyOf(lore), toggle, exhausted));
        }
        return List.copyOf(lines);
    }

    /** The string with its formatting codes stripped. */
    static String plain(String text) {
        // This strips "&" followed by 0-9, a-f, k-o or r in either case. Any other "&" stays.
        return text.replaceAll("&[0-9a-fk-orA-FK-OR]", "");
    }
}

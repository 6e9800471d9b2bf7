/*
 * Builds the SCIENCE achievements from the content actually loaded, returned in a fixed order.
 * Some are always built (mine any ore, place any machine); others only when their id is in the
 * names map (crusher, spectrometer, listed products) or among the TNT definitions (top weapons).
 * Each research node gets its own entry, and Full Laboratory is built only when at least one
 * machine exists. Icons come from the supplied function, so building reads only from Sources.
 */
package io.corefactory.paper.achievement;

import io.corefactory.api.TntDefinition;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.process.Machine;
import io.corefactory.core.research.ResearchTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Derives science achievements from the content actually loaded, so achievements only name machines,
 * products, research nodes and bombs that exist.
 */
public final class ScienceFeats {

    /**
     * Id looked up in the names map; it is also the PRODUCE param the tracker compares against the
     * machine id.
     */
    static final String CRUSHER = "crusher";

    static final String SPECTROMETER = "spectrometer";

    /** Bombs that get their own first-blast achievement when present. */
    static final List<String> TOP_WEAPONS = List.of(
            "exotic_neutron_bomb", "exotic_antimatter_bomb", "four_dimensional_tnt");

    /** Products that get their own achievement when present. */
    static final List<String> PRODUCTS = List.of(
            "yellowcake", "uf6_cylinder", "enriched_uranium", "u233_oxide",
            "plutonium_oxide", "deuterium_cell", "antimatter_condensate");

    /** Icons and names are passed in rather than looked up, so this stays a pure function. */
    public record Sources(ResearchTree tree,
                          Collection<Machine> machines,
                          List<OreDefinition> ores,
                          Collection<TntDefinition> tnts,
                          Map<String, String> names,
                          Function<String, ItemStack> icons) {
    }

    /**
     * Static-only helper; never instantiated.
     */
    private ScienceFeats() {
    }

    public static List<Achievement> build(Sources s) {
        List<Achievement> out = new ArrayList<>();
        Map<String, String> names = s.names();
        Function<String, ItemStack> icons = s.icons();
        // Icon comes from the first non-fluid ore's drop; with no such ore an empty id is passed
        // to the icon function.
        String anyOre = s.ores().stream().filter(o -> !o.fluid()).findFirst().map(OreDefinition::drop).orElse("");

        out.add(science("mine_ore", "Prospector", "Mine any ore block.", icons.apply(anyOre),
                Achievement.Trigger.MINE, "*", 1, false));

        // The names map decides whether a machine is present; without a crusher name no crushing
        // achievement exists.
        if (names.containsKey(CRUSHER)) {
            out.add(science("crush_ore", "Crushing Work",
                    "Take crushed ore out of a " + plain(names.get(CRUSHER)) + ".",
                    icons.apply(CRUSHER), Achievement.Trigger.PRODUCE, CRUSHER, 1, false));
        }
        if (names.containsKey(SPECTROMETER)) {
            out.add(science("first_research_pack", "First Research Pack",
                    "Take a research pack out of a " + plain(names.get(SPECTROMETER)) + ".",
                    icons.apply(SPECTROMETER), Achievement.Trigger.PRODUCE, SPECTROMETER, 1, false));
        }

        // One achievement per loaded product; enriched uranium and antimatter condensate are major.
        for (String id : PRODUCTS) {
            if (names.containsKey(id)) {
                // Enriched uranium and antimatter condensate are built as challenges; the others
                // are not.
                out.add(science("make_" + id, "Made: " + names.get(id),
                        "Take " + plain(names.get(id)) + " out of a machine.", icons.apply(id),
                        Achievement.Trigger.MAKE, id, 1,
                        id.equals("enriched_uranium") || id.equals("antimatter_condensate")));
            }
        }

        // Every research node becomes an achievement.
        for (ResearchTree.Node node : s.tree().nodes()) {
            // The icon uses the first thing the node unlocks, or an empty id when it unlocks
            // nothing.
            String first = node.unlocks().isEmpty() ? "" : node.unlocks().get(0);
            out.add(science("research_" + node.id(), "Researched: " + node.name(),
                    "Finish " + plain(node.name()) + " at a Research Console.", icons.apply(first),
                    Achievement.Trigger.RESEARCH, node.id(), 1, false));
        }

        // Which machine supplies the icon depends on the collection's iteration order.
        Machine first = s.machines().stream().findFirst().orElse(null);
        out.add(science("place_machine", "First Machine", "Place any machine.",
                icons.apply(first == null ? "" : first.id()), Achievement.Trigger.PLACE, "*", 1, false));
        if (first != null) {
            // The goal equals the number of loaded machines, matching the tracker's once-per-kind
            // PLACE_EACH counting; with 6 machines, 6 distinct kinds must be placed.
            out.add(science("place_every_machine", "Full Laboratory", "Place one machine of every kind.",
                    icons.apply(first.id()), Achievement.Trigger.PLACE_EACH, "*", s.machines().size(), true));
        }

        for (String id : ScienceFeats.TOP_WEAPONS) {
            // Weapons absent from the loaded TNT definitions are skipped.
            s.tnts().stream().filter(t -> t.id().equals(id)).findFirst().ifPresent(tnt ->
                    out.add(science("blast_" + id, "First Blast: " + tnt.displayName(),
                            "Set off one " + plain(tnt.displayName()) + ".", icons.apply(id),
                            Achievement.Trigger.DETONATE, id, 1, true)));
        }

        return out;
    }

    private static Achievement science(String id, String title, String description, ItemStack icon,
                                       Achievement.Trigger trigger, String param, int goal, boolean challenge) {
        // Every entry shares the SCIENCE category and has no value in the third argument.
        return new Achievement(id, Achievement.Category.SCIENCE, null, title, description, icon, trigger, param,
                goal, challenge);
    }

    private static String plain(String coloured) {
        return AchievementCatalog.plain(coloured);
    }

    /** Icon used for the science category when no other is available. */
    public static ItemStack fallbackIcon() {
        // Fresh stack on each call.
        return new ItemStack(Material.ENCHANTED_BOOK);
    }
}

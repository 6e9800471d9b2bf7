/*
 * Writes the eight science chapters of the guide as lists of paragraph strings, each beginning
 * with an & colour prefix; GuideBook cuts these into pages. chapters() wraps a Source in an
 * instance and calls each chapter method in a fixed order. Each chapter mixes fixed prose with
 * figures read from the Source: ore depths and drops, processes looked up by machine id, research
 * nodes, TNT yield settings and component recipes. render() and recipe() turn a process or a
 * recipe into one line. The static helpers resolve display names, strip codes and format ticks,
 * chances and yields.
 */
package io.corefactory.paper.guide;

import io.corefactory.api.TntDefinition;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Machine;
import io.corefactory.core.process.Portion;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.process.ProcessDefinition;
import io.corefactory.core.process.Product;
import io.corefactory.core.recipe.RecipeSpec;
import io.corefactory.core.research.ResearchTree;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Writes the in book science chapters.
 *
 * <p>These chapters explain the chain from finding an ore to detonating what it makes.
 * The figures are read off the loaded {@link ProcessDefinition}, {@link ComponentDefinition}
 * and {@link OreDefinition} data; the explanatory prose is written here beside the chapters.
 */
public final class ScienceGuide {
    /**
     * Colour prefixes for paragraphs. PageSplitter only carries codes found at the very start of a
     * paragraph onto its wrapped lines, so these must lead the paragraph.
     */
    private static final String TITLE = "&6&l";
    private static final String HEADING = "&e";
    private static final String BODY = "&7";

    /** The server's tick rate. */
    private static final int TICKS_PER_SECOND = 20;

    /** The smallest yield, in megatons, that is shown in megatons. */
    private static final double MEGATONS_FROM = 0.1;

    /** The smallest yield, in kilotons, that is shown in kilotons. */
    private static final double KILOTONS_FROM = 1.0;

    /** The data the chapters are written from. */
    public record Source(
        ResearchTree tree,
        ProcessCatalog processes,
        List<OreDefinition> ores,
        Collection<TntDefinition> tnts,
        Map<String, ComponentDefinition> components) {
    }

    /** One chapter: a title and the paragraphs that fill it. */
    public record Chapter(String title, List<String> paragraphs) {
    }

    /** Why each ore matters, by ore id. */
    private static final Map<String, String> WHY = Map.of(
        "uraninite_ore", "The main uranium ore. Black, pitchy, faintly warm.",
        "pitchblende_ore", "Almost pure uranium oxide.",
        "monazite_ore", "Rare earths and thorium.",
        "thorite_ore", "Thorium-232, the fertile isotope.",
        "galena_ore", "Lead, for shielding.",
        "cinnabar_ore", "Mercury. Roasting frees it.",
        "fluorite_ore", "Fluorine, for converting uranium into a gas.");

    private final Source source;

    /**
     * Private, so an instance exists only inside chapters(), holding the one Source that every
     * chapter method reads.
     */
    private ScienceGuide(Source source) {
        this.source = source;
    }

    /** Every chapter, in order. */
    public static List<Chapter> chapters(Source source) {
        // The order here sets the order in the book and on the contents page. It has to match the
        // numbers written into each chapter title.
        ScienceGuide guide = new ScienceGuide(source);
        return List.of(
            guide.ore(),
            guide.uranium(),
            guide.breeding(),
            guide.hydrogen(),
            guide.exotic(),
            guide.research(),
            guide.warheads(),
            guide.machines());
    }

    // --- Ore ----------------------------------------------------------------

    private Chapter ore() {
        // The opening sentence counts every ore in the Source. Each ore then adds a heading, one
        // body paragraph and a blank line.
        List<String> text = new ArrayList<>();
        text.add(BODY + source.ores().size()
            + " ores are laid on top of the vanilla terrain. Each chunk is filled from the "
            + "world seed, so the same seed gives the same deposits.");
        text.add("");
        for (OreDefinition ore : source.ores()) {
            // When dropMin equals dropMax a single number is shown, so 2 and 2 give "2" while 1
            // and 3 give "1 to 3".
            String range = ore.dropMin() == ore.dropMax()
                ? String.valueOf(ore.dropMin())
                : ore.dropMin() + " to " + ore.dropMax();
            // Fluid ores ignore the drop range entirely and say they are pumped instead.
            String mining = ore.fluid()
                ? "A petroleum drill pumps it into the oil network, in litres."
                : "Mining gives " + range + " " + name(ore.drop()) + ".";
            text.add(HEADING + plain(ore.name()));
            // Ores missing from WHY get no explanatory sentence between the depth and the mining
            // text.
            text.add(BODY + "Found from y " + ore.minY() + " to y " + ore.maxY() + ". "
                + WHY.getOrDefault(ore.id(), "") + " " + mining);
            text.add("");
        }
        text.add(BODY + "Run /cf geology deposits [radius] to list the deposits near you "
            + "and what each has left.");
        return chapter("1. Find the ore", text);
    }

    // --- Uranium ------------------------------------------------------------

    private Chapter uranium() {
        List<String> text = new ArrayList<>();
        text.add(BODY + "Uranium must be concentrated, turned into a gas, and enriched "
            + "until its U-235 is a larger share. Each step is a machine.");
        text.add("");
        text.add(HEADING + "Crusher");
        // first() renders only the first process listed for the machine id. If the machine has
        // none, the paragraph ends after the fixed prose.
        text.add(BODY + "Makes crushed ore from raw ore, with one recipe for each ore. "
            + "For example: " + first("crusher"));
        text.add("");
        text.add(HEADING + "Roasting kiln");
        text.add(BODY + "Roasts crushed uranium ore with coal or charcoal as fuel. "
            + first("roaster"));
        text.add("");
        text.add(HEADING + "Centrifugal separator");
        text.add(BODY + "Separates calcine by density into yellowcake and tailings. "
            + first("separator"));
        text.add("");
        text.add(HEADING + "Fluorination converter");
        text.add(BODY + "Makes UF6 gas from yellowcake and crushed fluorite. "
            + first("converter"));
        text.add("");
        text.add(HEADING + "Enrichment cascade");
        text.add(BODY + "Enriches the UF6 in a bank of centrifuges. "
            + first("enrichment_cascade") + " The depleted uranium is kept as a by-product.");
        return chapter("2. The uranium chain", text);
    }

    // --- Breeding -----------------------------------------------------------

    private Chapter breeding() {
        List<String> text = new ArrayList<>();
        text.add(BODY + "Thorium and monazite do not split on their own. They breed fissile "
            + "isotopes in the neutron transmuter, which takes a flux cell with its feed. "
            + "The chance of each product is shown in its line.");
        text.add("");
        // Every transmuter process gets its own paragraph followed by a blank line. Uncertain
        // products show their chance through render().
        for (ProcessDefinition process : source.processes().processesFor("transmuter")) {
            text.add(BODY + render(process));
            text.add("");
        }
        // Lists the ingredient counts of the pit's recipe, or falls back to its display name when
        // no recipe is loaded.
        text.add(BODY + "A plutonium pit is pressed from plutonium oxide: "
            + recipe("plutonium_pit") + ".");
        return chapter("3. Thorium, U-233 and plutonium", text);
    }

    // --- Hydrogen and the particle chain ------------------------------------

    private Chapter hydrogen() {
        List<String> text = new ArrayList<>();
        text.add(BODY + "The purification still splits water into a deuterium cell, and "
            + "refines iron and coal into purified iron and high-purity graphite.");
        text.add("");
        for (ProcessDefinition process : source.processes().processesFor("purifier")) {
            text.add(BODY + render(process));
            text.add("");
        }
        text.add(BODY + "The particle accelerator makes antiprotons from deuterium and a "
            + "superconducting magnet, and neutronium from flux cells.");
        text.add("");
        for (ProcessDefinition process : source.processes().processesFor("particle_accelerator")) {
            text.add(BODY + render(process));
            text.add("");
        }
        text.add(BODY + "The antimatter condenser holds antiprotons in a field until they "
            + "condense.");
        text.add("");
        for (ProcessDefinition process : source.processes().processesFor("antimatter_condenser")) {
            text.add(BODY + render(process));
        }
        return chapter("4. Hydrogen and particles", text);
    }

    // --- Exotic matter ------------------------------------------------------

    private Chapter exotic() {
        List<String> text = new ArrayList<>();
        text.add(BODY + "The accelerator can run neutron-rich material into a neutronium "
            + "slug, which is heavier than the rest of your inventory together.");
        text.add("");
        // Picks the first accelerator process whose output id is neutronium_slug. If there is
        // none, the result is a paragraph holding only the colour code.
        text.add(BODY + first("particle_accelerator", "neutronium_slug"));
        text.add("");
        text.add(BODY + "The tesseract lattice is built by hand. It is the hardest item "
            + "to make: " + recipe("tesseract_lattice") + ".");
        return chapter("5. Exotic matter", text);
    }

    // --- Research -----------------------------------------------------------

    private Chapter research() {
        List<String> text = new ArrayList<>();
        text.add(BODY + "The research tree is one line. Each node needs the one before it, "
            + "and no node can be skipped. A node is finished by feeding its packs into a "
            + "research console.");
        text.add("");
        text.add(BODY + "The spectrometer reads a sample and prints a pack:");
        for (ProcessDefinition process : source.processes().processesFor("spectrometer")) {
            text.add(BODY + render(process));
        }
        text.add("");

        // Numbers follow the order from line(), not the order the tree stores its nodes in.
        int number = 1;
        for (ResearchTree.Node node : line()) {
            text.add(HEADING + number + ". " + plain(node.name()));
            // Free nodes print no cost; every other node lists its packs through costs().
            text.add(BODY + (node.free()
                ? "No packs. Finished once its requirements are."
                : "Cost: " + costs(node) + "."));
            number++;
        }
        return chapter("6. Research", text);
    }

    // --- Warheads -----------------------------------------------------------

    private Chapter warheads() {
        List<String> text = new ArrayList<>();
        text.add(BODY + "Each warhead is unlocked by the research node named under it. Its "
            + "yield is the energy of the blast.");
        text.add("");
        for (TntDefinition tnt : source.tnts()) {
            // Only TNT whose mechanic is nuclear or neutron appears; every other TNT is skipped.
            if (!"nuclear".equals(tnt.mechanic()) && !"neutron".equals(tnt.mechanic())) {
                continue;
            }
            // Takes the first gate id for the TNT and looks it up as a node. "no research" is
            // shown when there is no gate or the node lookup comes back empty.
            String gate = source.tree().gatesOf(tnt.id()).stream()
                .findFirst()
                .flatMap(source.tree()::node)
                .map(node -> plain(node.name()))
                .orElse("no research");
            text.add(HEADING + plain(tnt.displayName()));
            // A TNT without a yield-megatons setting reads as 0.0, which yieldText shows as "0 t".
            text.add(BODY + "Yield " + yieldText(tnt.settings().getDouble("yield-megatons", 0.0))
                + ". Research: " + gate + ".");
            text.add("");
        }
        text.add(BODY + "The largest tiers also show beacon beams to nearby players.");
        text.add("");
        text.add(BODY + "Fallout is the danger after the blast. Wear the radioactive armour "
            + "and carry a Geiger counter.");
        return chapter("7. Warheads", text);
    }

    // --- Machines -----------------------------------------------------------

    private Chapter machines() {
        List<String> text = new ArrayList<>();
        text.add(BODY + "Each machine has its own screen. Put items in the input slots, "
            + "take them from the output slots, and keep fuel in the fuel slot where a "
            + "machine asks for it. Machines only work in loaded chunks.");
        text.add("");
        // Each machine gets a heading, a slot line and, when it has processes, a list of what it
        // makes.
        for (Machine machine : source.processes().machines()) {
            text.add(HEADING + plain(machine.name()));
            StringBuilder line = new StringBuilder(BODY + "Inputs "
                + machine.inputSlots() + ", outputs " + machine.outputSlots());
            // The fuel count appears only when the machine has at least one fuel slot.
            if (machine.fuelSlots() > 0) {
                line.append(", fuel ").append(machine.fuelSlots());
            }
            line.append(". Placed on ").append(pretty(machine.host())).append(".");
            text.add(line.toString());
            // A LinkedHashSet lists each output name once, however many processes make it, in the
            // order it was first seen.
            Set<String> makes = new LinkedHashSet<>();
            for (ProcessDefinition process : source.processes().processesFor(machine.id())) {
                for (Product product : process.outputs()) {
                    makes.add(itemName(product.ref()));
                }
            }
            if (!makes.isEmpty()) {
                text.add(BODY + "Makes " + String.join(", ", makes) + ".");
            }
            text.add("");
        }
        return chapter("8. Machines", text);
    }

    // --- Rendering a process --------------------------------------------------

    /** The first recipe on a machine, or nothing if the machine has none. */
    private String first(String machineId) {
        // Only the first process of the list is used; the machine's other recipes are not shown.
        List<ProcessDefinition> processes = source.processes().processesFor(machineId);
        return processes.isEmpty() ? "" : render(processes.get(0));
    }

    /** The first recipe on a machine that makes one item, or nothing if none does. */
    private String first(String machineId, String item) {
        // Matches on the raw output id in ref().name(), not on the display name.
        return source.processes().processesFor(machineId).stream()
            .filter(process -> process.outputs().stream()
                .anyMatch(out -> item.equals(out.ref().name())))
            .findFirst()
            .map(this::render)
            .orElse("");
    }

    /**
     * A process as one line: what goes in, what comes out with the chance of any uncertain
     * product, how long it takes, and whether it uses fuel.
     */
    String render(ProcessDefinition process) {
        // Inputs are joined with " + " and outputs with ", ". For example, 2 ore and 1 coal over
        // 200 ticks, giving 1 calcine and slag at 0.25 with fuel, reads "2 Ore + 1 Coal -> 1
        // Calcine, 1 Slag (25%), 10 s, uses one fuel."
        String inputs = process.inputs().stream()
            .map(this::amount)
            .collect(Collectors.joining(" + "));
        String outputs = process.outputs().stream()
            .map(out -> {
                String text = amount(out.ref(), out.amount());
                // A chance of 1.0 or more counts as certain and shows no percentage.
                return out.chance() < 1.0
                    ? text + " (" + percent(out.chance()) + "%)"
                    : text;
            })
            .collect(Collectors.joining(", "));
        return inputs + " -> " + outputs + ", " + seconds(process.ticks())
            + (process.fuel() ? ", uses one fuel" : "") + ".";
    }

    /** The ingredients of the recipe that makes a component, or its name if it has none. */
    String recipe(String componentId) {
        // An unknown id, or a component with no recipe, gives just its display name instead of an
        // ingredient list.
        ComponentDefinition component = source.components().get(componentId);
        if (component == null || component.recipe() == null) {
            return name(componentId);
        }
        RecipeSpec spec = component.recipe();
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (spec.shaped()) {
            for (String row : spec.pattern()) {
                for (char key : row.toCharArray()) {
                    String ingredient = spec.ingredients().get(key);
                    if (key != ' ' && ingredient != null) {
                        counts.merge(ingredient, 1, Integer::sum);
                    }
                }
            }
        } else {
            // For a shapeless recipe, each list entry counts once, so a repeated entry adds to its
            // count.
            for (String ingredient : spec.ingredientList()) {
                counts.merge(ingredient, 1, Integer::sum);
            }
        }
        // The LinkedHashMap keeps ingredients in the order they were first met, each shown as
        // "count name".
        return counts.entrySet().stream()
            .map(entry -> entry.getValue() + " " + ingredient(entry.getKey()))
            .collect(Collectors.joining(", "));
    }

    // --- Small helpers ------------------------------------------------------

    /**
     * The research nodes in the order a player has to take them: repeated passes over the
     * tree, each adding the nodes whose requirements are already placed.
     */
    private List<ResearchTree.Node> line() {
        // Example: for nodes stored as A (no requirements), C (needs B) and B (needs A), the first
        // pass places A, skips C and then places B, because A was placed earlier in the same pass.
        // The second pass places C.
        List<ResearchTree.Node> ordered = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        boolean progress = true;
        // The loop stops once a pass adds nothing. Nodes whose requirements never get placed, such
        // as a missing id or a cycle, are left out rather than looping forever.
        while (progress && ordered.size() < source.tree().nodes().size()) {
            progress = false;
            for (ResearchTree.Node node : source.tree().nodes()) {
                if (placed.contains(node.id()) || !placed.containsAll(node.requires())) {
                    continue;
                }
                ordered.add(node);
                placed.add(node.id());
                progress = true;
            }
        }
        return ordered;
    }

    private String costs(ResearchTree.Node node) {
        // Keyed by display name, so packs list alphabetically by name. If two pack ids share a
        // display name, only the count put last remains.
        Map<String, Integer> sorted = new TreeMap<>();
        node.cost().forEach((pack, count) -> sorted.put(name(pack), count));
        return sorted.entrySet().stream()
            .map(entry -> entry.getValue() + " " + entry.getKey())
            .collect(Collectors.joining(", "));
    }

    private String amount(Portion portion) {
        // Inputs and outputs share the same "count name" form, for example "3 Yellowcake".
        return amount(portion.ref(), portion.amount());
    }

    private String amount(ItemRef ref, int count) {
        return count + " " + itemName(ref);
    }

    /** A recipe ingredient, which may carry an "item:", "tnt:" or "material:" prefix. */
    private String ingredient(String raw) {
        // Ids with item: or tnt: go through name(), which looks up components and TNT. material:
        // ids and bare ids are only prettified, so "material:IRON_INGOT" reads "Iron Ingot".
        if (raw.startsWith("item:") || raw.startsWith("tnt:")) {
            return name(raw.substring(raw.indexOf(':') + 1));
        }
        return pretty(raw.startsWith("material:") ? raw.substring("material:".length()) : raw);
    }

    private String itemName(ItemRef ref) {
        // Only ITEM refs are resolved through name(); refs of any other kind have their id
        // prettified.
        return ref.kind() == ItemRef.Kind.ITEM ? name(ref.name()) : pretty(ref.name());
    }

    /**
     * The display name for an item that may be a component or a TNT, stripped of its
     * colour codes, or the prettified id if it is neither.
     */
    String name(String id) {
        // Components are looked up first, then TNT are scanned by id. An id matching neither falls
        // back to pretty().
        ComponentDefinition component = source.components().get(id);
        if (component != null) {
            return plain(component.displayName());
        }
        return source.tnts().stream()
            .filter(tnt -> tnt.id().equals(id))
            .findFirst()
            .map(tnt -> plain(tnt.displayName()))
            .orElseGet(() -> pretty(id));
    }

    /** The text with its colour codes removed. */
    static String plain(String coloured) {
        // Uses the same code set as PageSplitter. trim removes any spaces left at the ends once
        // the codes are gone.
        return coloured.replaceAll("&[0-9a-fk-orA-FK-OR]", "").trim();
    }

    /** Ticks as seconds, to one decimal place. */
    static String seconds(int ticks) {
        // Divides by 20 and rounds half up to one place. 30 ticks gives "1.5 s", 200 gives "10 s"
        // once the trailing zero is stripped, and 7 gives 0.35, which rounds to "0.4 s".
        BigDecimal seconds = BigDecimal.valueOf(ticks)
            .divide(BigDecimal.valueOf(TICKS_PER_SECOND), 1, RoundingMode.HALF_UP);
        return seconds.stripTrailingZeros().toPlainString() + " s";
    }

    /** A chance to the nearest whole percent. */
    static String percent(double chance) {
        // Scale 0 with HALF_UP, so 0.125 gives "13" and 0.004 gives "0".
        return BigDecimal.valueOf(chance * 100.0).setScale(0, RoundingMode.HALF_UP)
            .toPlainString();
    }

    /** A yield in megatons, kilotons or tons, whichever fits its size. */
    static String yieldText(double megatons) {
        // Yields of 0.1 Mt and up stay in megatons, 0.001 up to 0.1 show in kilotons, and anything
        // smaller shows in tons. So 1.5 gives "1.5 Mt", 0.05 gives "50 kt" and 0.0005 gives "500
        // t".
        if (megatons >= MEGATONS_FROM) {
            return trimmed(megatons) + " Mt";
        }
        if (megatons * 1000.0 >= KILOTONS_FROM) {
            return trimmed(megatons * 1000.0) + " kt";
        }
        return trimmed(megatons * 1_000_000.0) + " t";
    }

    private static String trimmed(double value) {
        // Rounds half up to two places, then drops trailing zeros. 12.345 becomes "12.35", and
        // 50.00 becomes "50" because toPlainString avoids the 5E+1 form.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString();
    }

    /** {@code centrifugal_separator} as {@code Centrifugal Separator}. */
    static String pretty(String id) {
        List<String> words = new ArrayList<>();
        // Lowercases, then splits on underscores and capitalises each word. Empty pieces from
        // leading or doubled underscores are dropped, so "IRON__INGOT" becomes "Iron Ingot".
        for (String word : id.toLowerCase(Locale.ROOT).split("_")) {
            if (!word.isEmpty()) {
                words.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
            }
        }
        return String.join(" ", words);
    }

    /**
     * Only the title paragraph gets the TITLE prefix. Chapter.title stays uncoloured, so GuideBook
     * can put its own colour on it on the contents page.
     */
    private static Chapter chapter(String title, List<String> body) {
        List<String> paragraphs = new ArrayList<>();
        paragraphs.add(TITLE + title);
        paragraphs.add("");
        paragraphs.addAll(body);
        return new Chapter(title, paragraphs);
    }
}

/*
 * Sorts TNT definitions and component, machine and ore ids into a fixed set of named shelves, and
 * returns one category per shelf. build first splits the TNTs into nukes, exotic and other by id.
 * It then orders the exotic list by series rank and the other list by mechanic family. Next it
 * files every entry into an EnumMap keyed by Shelf, using componentShelf to choose each
 * component's shelf from fixed id lists and prefixes. Categories come back in Shelf declaration
 * order, including empty shelves, and each shelf keeps the order its entries were added in.
 */
package io.corefactory.paper.gui.catalog;

import io.corefactory.api.TntDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Arranges what the plugin knows into the shelves the catalogue shows.
 */
public final class CatalogModel {

    static final String NUKE_PREFIX = "nuke_";
    static final String EXOTIC_PREFIX = "exotic_";
    /**
     * This id lacks the exotic prefix, so build names it explicitly to file it with the exotic
     * series.
     */
    static final String FOUR_DIMENSIONAL = "four_dimensional_tnt";
    /**
     * Used twice: build gives such ids the RESEARCH_PACK kind, and componentShelf puts them on the
     * RESEARCH_PACKS shelf.
     */
    static final String RESEARCH_PACK_PREFIX = "research_pack_";
    /**
     * Always added to the machine set, so the lab shelf lists it even when machineIds does not
     * contain it.
     */
    static final String RESEARCH_CONSOLE = "research_console";
    /**
     * A component that componentShelf files on the lab shelf next to the machines.
     */
    static final String ORE_DENSITY_SCANNER = "ore_density_scanner";
    static final String ENERGY_WIRE = "energy_wire";

    /**
     * The order the exotic series is shown in; ids not listed sort after these.
     */
    static final List<String> SERIES_ORDER = List.of(
            "exotic_neutron_bomb",
            "exotic_antimatter_bomb",
            "four_dimensional_tnt");

    /**
     * Protective gear and the geiger counter, filed on their own shelf.
     */
    static final List<String> RADIATION_GEAR = List.of(
            "radioactive_helmet",
            "radioactive_chestplate",
            "radioactive_leggings",
            "radioactive_boots",
            "geiger_counter");

    /**
     * Components filed on the generators shelf.
     */
    static final List<String> GENERATORS = List.of(
            "solar_panel",
            "wind_generator",
            "charcoal_generator",
            "petroleum_generator",
            "diesel_generator",
            "nuclear_generator",
            "nuclear_fuel_rod");

    /** Prefixes filed on the drills shelf. */
    static final List<String> DRILL_PREFIXES = List.of("petroleum_drill_", "ore_drill_");

    /** Prefixes filed under electricity, alongside the energy wire. */
    static final List<String> ELECTRICITY_PREFIXES = List.of("pylon_", "accumulator_");

    static final String BELT_PREFIX = "belt_";
    static final String VERTICAL_BELT_PREFIX = "vertical_belt_";
    static final String DUPLEX_BELT_PREFIX = "belt_duplex_";

    static final String WATER_PREFIX = "water_";
    static final String OIL_PREFIX = "oil_";

    static final String MACHINE_UPGRADE_PREFIX = "machine_upgrade_";

    static final String PICKER_PREFIX = "picker_";
    static final String SPLITTER_PREFIX = "splitter_";

    /**
     * Ammunition parts, listed by id.
     */
    static final List<String> AMMUNITION_IDS = List.of(
            "empty_shell", "high_grade_gunpowder", "shell_casing_stock", "shell_powder_stock",
            "tier1_explosive_charge", "tier2_explosive_charge", "tier3_explosive_charge",
            "explosive_shell", "high_explosive_shell", "white_phosphorus_shell",
            "napalm_shell", "cluster_shell", "enriched_uranium_shell",
            "hydrogen_thermonuclear_shell", "cluster_enriched_uranium_shell",
            "condensed_antimatter_shell", "antimatter_containment");

    /**
     * Ammunition filed by prefix rather than listed.
     */
    static final List<String> AMMUNITION_PREFIXES = List.of("bullet_", "round_");

    /**
     * Turret, artillery and defence parts, listed by id.
     */
    static final List<String> DEFENCE_IDS = List.of(
            "machine_gun_turret", "precision_barrel", "steel_frame", "turret_mechanism",
            "ammunition_feed", "targeting_unit",
            "laser_turret", "laser_emitter", "optical_lens",
            "railgun_turret", "rail_coil", "rail_barrel",
            "turret_upgrade_2", "turret_upgrade_3", "turret_upgrade_4", "turret_upgrade_5",
            "artillery_1", "artillery_2", "artillery_3", "artillery_4", "artillery_5",
            "artillery_6", "artillery_7", "command_center");

    /**
     * Only static members; no instances are made.
     */
    private CatalogModel() {}

    public static List<CatalogCategory> build(Collection<TntDefinition> tnts,
                                              Collection<String> componentIds,
                                              Collection<String> machineIds,
                                              Collection<String> oreIds,
                                              Set<String> itemComponentIds) {
        // Each TNT lands in exactly one list; the nuke prefix is tested before the exotic rules.
        List<TntDefinition> nukes = new ArrayList<>();
        List<TntDefinition> exotic = new ArrayList<>();
        List<TntDefinition> other = new ArrayList<>();
        for (TntDefinition tnt : tnts) {
            if (tnt.id().startsWith(NUKE_PREFIX)) {
                nukes.add(tnt);
            } else if (tnt.id().startsWith(EXOTIC_PREFIX) || tnt.id().equals(FOUR_DIMENSIONAL)) {
                exotic.add(tnt);
            } else {
                other.add(tnt);
            }
        }

        // List.sort is stable, so every unlisted exotic id gets rank 3 and keeps its input order
        // after the listed ones; e.g. [exotic_x, four_dimensional_tnt, exotic_neutron_bomb] has
        // ranks 3, 2, 0 and becomes neutron, four-dimensional, exotic_x.
        exotic.sort(Comparator.comparingInt(tnt -> seriesRank(tnt.id())));
        // Enum comparison follows MechanicFamily declaration order, so STRUCTURAL mechanics come
        // first and UNCLASSIFIED last; ties keep input order.
        other.sort(Comparator.comparing(tnt -> MechanicFamily.of(tnt.mechanic())));

        // Holds lists only for shelves that received an entry; the final loop fills in an empty
        // list for the rest.
        Map<Shelf, List<CatalogEntry>> shelves = new EnumMap<>(Shelf.class);

        // Drops duplicate machine ids and keeps first-seen order; research_console goes last
        // unless machineIds already held it.
        Set<String> machines = new LinkedHashSet<>(machineIds);
        machines.add(RESEARCH_CONSOLE);
        for (String id : machines) {
            add(shelves, Shelf.LAB, new CatalogEntry(CatalogEntry.Kind.MACHINE, id));
        }

        for (String id : componentIds) {
            // An id that is both a component and a machine is listed once, as a machine.
            if (machines.contains(id)) {
                continue;
            }
            CatalogEntry.Kind kind = id.startsWith(RESEARCH_PACK_PREFIX)
                    ? CatalogEntry.Kind.RESEARCH_PACK : CatalogEntry.Kind.COMPONENT;
            add(shelves, componentShelf(id, itemComponentIds), new CatalogEntry(kind, id));
        }

        // Ores are not deduplicated; a repeated id yields a repeated entry.
        for (String id : oreIds) {
            add(shelves, Shelf.ORES, new CatalogEntry(CatalogEntry.Kind.ORE, id));
        }

        for (TntDefinition tnt : nukes) {
            add(shelves, Shelf.NUKES, new CatalogEntry(CatalogEntry.Kind.TNT, tnt.id()));
        }
        for (TntDefinition tnt : exotic) {
            add(shelves, Shelf.EXOTIC, new CatalogEntry(CatalogEntry.Kind.TNT, tnt.id()));
        }
        for (TntDefinition tnt : other) {
            add(shelves, Shelf.OTHER_TNT, new CatalogEntry(CatalogEntry.Kind.TNT, tnt.id()));
        }

        List<CatalogCategory> categories = new ArrayList<>();
        // Every shelf produces a category, empty or not, in declaration order, so the result
        // always has one category per Shelf constant.
        for (Shelf shelf : Shelf.values()) {
            categories.add(new CatalogCategory(shelf.title, shelf.iconId,
                    shelves.getOrDefault(shelf, List.of())));
        }
        return List.copyOf(categories);
    }

    /**
     * Files a component by its id; the first matching rule wins.
     */
    static Shelf componentShelf(String id, Set<String> itemComponentIds) {
        // The order of these tests decides ties; e.g. "oil_pipe" fails every earlier rule and
        // reaches OIL, while "yellowcake" falls through to CRAFTING or SCIENCE depending on
        // itemComponentIds.
        if (RADIATION_GEAR.contains(id)) {
            return Shelf.RADIATION;
        }
        if (id.startsWith(RESEARCH_PACK_PREFIX)) {
            return Shelf.RESEARCH_PACKS;
        }
        // An exact match, tested before the drill prefixes.
        if (id.equals(ORE_DENSITY_SCANNER)) {
            return Shelf.LAB;
        }
        if (startsWithAny(id, DRILL_PREFIXES)) {
            return Shelf.DRILLS;
        }
        // Pylons, accumulators and the energy wire share one shelf.
        if (id.equals(ENERGY_WIRE) || startsWithAny(id, ELECTRICITY_PREFIXES)) {
            return Shelf.ELECTRICITY;
        }
        if (GENERATORS.contains(id)) {
            return Shelf.GENERATORS;
        }
        if (id.startsWith(BELT_PREFIX)
                || id.startsWith(VERTICAL_BELT_PREFIX)
                || id.startsWith(DUPLEX_BELT_PREFIX)) {
            return Shelf.BELTS;
        }
        if (id.startsWith(WATER_PREFIX)) {
            return Shelf.WATER;
        }
        if (id.startsWith(OIL_PREFIX)) {
            return Shelf.OIL;
        }
        // Machine upgrades join the lab machines rather than getting their own shelf.
        if (id.startsWith(MACHINE_UPGRADE_PREFIX)) {
            return Shelf.LAB;
        }
        if (id.startsWith(PICKER_PREFIX)) {
            return Shelf.PICKERS;
        }
        if (id.startsWith(SPLITTER_PREFIX)) {
            return Shelf.SPLITTERS;
        }
        // Ammunition matches either a listed id or a bullet_/round_ prefix.
        if (AMMUNITION_IDS.contains(id) || startsWithAny(id, AMMUNITION_PREFIXES)) {
            return Shelf.AMMUNITION;
        }
        if (DEFENCE_IDS.contains(id)) {
            return Shelf.DEFENCES;
        }
        // Anything left is a crafting part if it is an item component, otherwise science.
        return itemComponentIds.contains(id) ? Shelf.CRAFTING : Shelf.SCIENCE;
    }

    /**
     * False when the prefix list is empty.
     */
    private static boolean startsWithAny(String id, List<String> prefixes) {
        return prefixes.stream().anyMatch(id::startsWith);
    }

    /**
     * Creates a shelf's list on its first entry, then appends, so entries keep their filing order.
     */
    private static void add(Map<Shelf, List<CatalogEntry>> shelves, Shelf shelf, CatalogEntry entry) {
        shelves.computeIfAbsent(shelf, key -> new ArrayList<>()).add(entry);
    }

    /**
     * The position in SERIES_ORDER; an unlisted id gets the list size (3), which ranks it after
     * every listed one; e.g. "exotic_antimatter_bomb" gives 1.
     */
    private static int seriesRank(String id) {
        int rank = SERIES_ORDER.indexOf(id);
        return rank < 0 ? SERIES_ORDER.size() : rank;
    }

    /**
     * The top-level shelves, in the order the catalogue lists them.
     */
    enum Shelf {
        /**
         * Declaration order is the order categories appear in; each iconId is matched against the
         * shelf's entry ids by CatalogCategory.icon, which is empty when no entry has that id.
         */
        NUKES("Nuclear warheads", "nuke_little_boy"),
        EXOTIC("Exotic matter series", "exotic_antimatter_bomb"),
        OTHER_TNT("Other TNT", "chain_reaction_tnt"),
        CRAFTING("Crafting parts", "nuclear_casing"),
        RADIATION("Radiation gear", "geiger_counter"),
        SCIENCE("Science materials", "yellowcake"),
        RESEARCH_PACKS("Research packs", "research_pack_basic"),
        LAB("Lab machines", "separator"),
        DRILLS("Drills", "ore_drill_1"),
        ELECTRICITY("Electricity", "pylon_1"),
        GENERATORS("Generators", "wind_generator"),
        BELTS("Belts", "belt_1"),
        PICKERS("Pickers", "picker_1"),
        SPLITTERS("Splitters", "splitter_1"),
        WATER("Water", "water_pump"),
        OIL("Oil tubes", "oil_pipe"),
        AMMUNITION("Ammunition", "round_regular"),
        DEFENCES("Defences", "machine_gun_turret"),
        ORES("Ores", "uraninite_ore");

        private final String title;
        private final String iconId;

        Shelf(String title, String iconId) {
            this.title = title;
            this.iconId = iconId;
        }
    }
}

/*
 * Runs the bundled data files and config.yml through the save, merge and parse steps of load(),
 * using a temporary data folder, and collects the warnings the plug-in's logger emits meanwhile.
 * load() returns the parsed pieces as a Loaded record. Each test then checks one property: parsing
 * logs no warnings, every id the code names resolves to a component or TNT, config.yml repeats the
 * settings classes' own defaults, and DefaultsMerger replaces an outdated processes.yml while
 * keeping the old text in processes.yml.bak.
 */
package io.corefactory.paper.config;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.api.Mechanic;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.artillery.ArtilleryLevel;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ArtillerySettings;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.artillery.CommandCenterSettings;
import io.corefactory.core.config.CoreSettings;
import io.corefactory.core.config.DefinitionParser;
import io.corefactory.core.deposit.DepositSettings;
import io.corefactory.core.deposit.ScannerSettings;
import io.corefactory.core.drill.DrillCatalog;
import io.corefactory.core.drill.DrillDefinition;
import io.corefactory.core.drill.DrillKind;
import io.corefactory.core.drill.DrillRules;
import io.corefactory.core.energy.GeneratorFuel;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.item.ItemFactory;
import io.corefactory.core.item.PlaceableItems;
import io.corefactory.core.mechanics.Mechanics;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.oil.OilSettings;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Machine;
import io.corefactory.core.process.Portion;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.process.ProcessDefinition;
import io.corefactory.core.process.Product;
import io.corefactory.core.radiation.GeigerCounter;
import io.corefactory.core.radiation.RadiationSuit;
import io.corefactory.core.railgun.RailgunSettings;
import io.corefactory.core.recipe.RecipeRegistrar;
import io.corefactory.core.research.ResearchTree;
import io.corefactory.core.turret.DualTargeting;
import io.corefactory.core.turret.LaserSettings;
import io.corefactory.core.turret.RoundType;
import io.corefactory.core.turret.TurretLevels;
import io.corefactory.core.turret.TurretSettings;
import io.corefactory.core.turret.TurretType;
import io.corefactory.core.upgrade.LabLevels;
import io.corefactory.core.water.PumpLevels;
import io.corefactory.core.water.WaterPart;
import io.corefactory.core.water.WaterSettings;
import io.corefactory.paper.artillery.ArtilleryIds;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.GeneratorIds;
import io.corefactory.paper.listener.InteractionListener;
import io.corefactory.paper.machine.DrillRates;
import io.corefactory.paper.machine.LabUpgradeRates;
import io.corefactory.paper.machine.MachineLayout;
import io.corefactory.paper.machine.MachineLayouts;
import io.corefactory.paper.scanner.DepositScanner;
import io.corefactory.paper.turret.TurretIds;
import io.corefactory.paper.vertical.VerticalIds;
import io.corefactory.paper.vertical.VerticalSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data files in the jar parse without a single warning, define every id the code names and
 * hold config.yml at the code's defaults; an outdated processes.yml is replaced and kept as .bak.
 */
class BundledResourcesTest {

    /**
     * The six data files copied out of the jar into the temp folder; tnts.yml, the two component
     * files, processes.yml, ores.yml and research.yml are each parsed from that copy.
     */
    private static final List<String> DATA_FILES = List.of(
            "tnts.yml", "items.yml", "materials.yml", "processes.yml", "ores.yml", "research.yml");

    /** The machines MachineLayouts draws a panel for; research_console and the refinery run no process. */
    private static final List<String> LAID_OUT = List.of("crusher", "roaster", "separator", "purifier",
            "converter", "enrichment_cascade", "transmuter", "spectrometer", "particle_accelerator",
            "antimatter_condenser", "research_console", "crude_oil_refinery", "induction_furnace", "powder_mill",
            "cartridge_press", "bullet_swaging_machine", "ammunition_assembly", "metal_lathe",
            "component_assembly", "heavy_weapons_assembly");

    /**
     * JUnit creates a fresh folder for each test, so files saved or written by one test never
     * reach another.
     */
    @TempDir
    Path dir;

    /**
     * Filled through the handler returned by capture; the tests assert on its messages and its
     * size.
     */
    private final List<LogRecord> warnings = new ArrayList<>();
    private Handler handler;
    private JavaPlugin plugin;
    private Logger log;

    /** Everything onEnable reads from the data files. */
    private record Loaded(DefinitionParser.Definitions definitions, Map<String, Object> tntFile,
            ProcessCatalog processes, DrillCatalog drills, List<OreDefinition> ores, ResearchTree research) {
    }

    @BeforeEach
    void setUp() {
        plugin = new JavaPlugin() {
        };
        // The plug-in's data folder is the temp directory, since the saved files are later read
        // back from dir through file().
        plugin.standInInit("CoreFactory", null, dir.toFile());
        log = plugin.getLogger();
        handler = capture(log, warnings);
        // Only WARNING and above pass this handler, so informational logging during load never
        // fails the no-warning checks.
        handler.setLevel(Level.WARNING);
        Bukkit.setServer(new Server(dir.toFile()));
    }

    @AfterEach
    void tearDown() {
        // Detaches the handler, which would otherwise stay on the logger after this test.
        log.removeHandler(handler);
    }

    /** Saves and parses the files as onEnable does, with every parser logging to the plug-in's logger. */
    private Loaded load() {
        // Order matters: every file is saved before DefaultsMerger.merge runs, and parsing happens
        // only afterwards, so the parsers see the merged files.
        plugin.saveDefaultConfig();
        // With replace set to false, saveResource leaves alone a file that already exists in the
        // folder.
        DATA_FILES.forEach(name -> plugin.saveResource(name, false));
        DefaultsMerger.merge(plugin);
        // Each parser is given the plug-in's logger, so any problem it logs ends up in the
        // warnings list.
        ResearchTree research = ResearchTree.parse(YamlMaps.loadFile(file("research.yml")), log);
        Map<String, Object> processFile = YamlMaps.loadFile(file("processes.yml"));
        ProcessCatalog processes = ProcessCatalog.parse(processFile, log);
        List<OreDefinition> ores = OreDefinition.parse(YamlMaps.loadSection(file("ores.yml"), "ores"), log);
        // items.yml and materials.yml fill one components map; put returns the earlier entry when
        // an id repeats, so assertNull fails on any id defined in both files.
        Map<String, Object> components = new LinkedHashMap<>();
        for (String name : List.of("items.yml", "materials.yml")) {
            YamlMaps.loadSection(file(name), "components").forEach((id, entry) ->
                    assertNull(components.put(id, entry), id + " is defined twice"));
        }
        // The full set of mechanic ids, passed to DefinitionParser together with the merged
        // components.
        Set<String> mechanics = new Mechanics(null).all().stream().map(Mechanic::id).collect(Collectors.toSet());
        Map<String, Object> tntFile = YamlMaps.loadFile(file("tnts.yml"));
        DefinitionParser.Definitions definitions = DefinitionParser.parse(
                tntFile, Map.of("components", components), mechanics, log);
        // Equal counts show the parser dropped no component entry and no TNT entry.
        assertEquals(components.size(), definitions.components().size());
        assertEquals(YamlMaps.loadSection(file("tnts.yml"), "tnts").size(), definitions.tnts().size());
        // Drills are read from processes.yml and resolved against the parsed components, so this
        // step must come after DefinitionParser.
        DrillCatalog drills = DrillCatalog.parse(processFile, definitions.components(), log);
        return new Loaded(definitions, tntFile, processes, drills, ores, research);
    }

    private File file(String name) {
        return new File(dir.toFile(), name);
    }

    @Test
    void bundledFilesParseWithoutWarnings() {
        Loaded loaded = load();
        // Registers every recipe; the returned count is checked below against the components that
        // have a recipe plus the TNT recipes.
        int recipes = new RecipeRegistrar(plugin, new ItemFactory()).registerAll(loaded.definitions().tnts(),
                loaded.definitions().tntRecipes(), loaded.definitions().components());
        FileConfiguration config = plugin.getConfig();
        Map<String, Object> data = YamlMaps.toMap(config);
        // The results of these settings readers are discarded; they run only so that any warning
        // they log reaches the list.
        DepositSettings.from(data, log);
        ScannerSettings.from(data, log);
        DrillRates.read(config.getDoubleList("drill-rates"), log);
        LabUpgradeRates.read(config.getDoubleList("machine-upgrades.speed"), log);
        VerticalSettings.from(config, log);

        // Comparing message lists rather than a count shows the offending text when this fails.
        assertEquals(List.of(), warnings.stream().map(LogRecord::getMessage).toList());
        long withRecipe = loaded.definitions().components().values().stream().filter(c -> c.recipe() != null).count();
        // Each recipe must register exactly once: for example 40 component recipes and 12 TNT
        // recipes must yield a count of 52.
        assertEquals(withRecipe + loaded.definitions().tntRecipes().size(), recipes);
        // Exactly one recipe per TNT.
        assertEquals(loaded.definitions().tnts().size(), loaded.definitions().tntRecipes().size());
        assertEquals(7, loaded.research().nodes().size());
        assertEquals(10, loaded.ores().size());
        // A freshly saved processes.yml carries the current stamp, so the merge writes no backup.
        assertFalse(new File(dir.toFile(), "processes.yml.bak").exists());
    }

    @Test
    void everyIdTheCodeNamesIsDefined() {
        Loaded loaded = load();
        Map<String, ComponentDefinition> components = loaded.definitions().components();
        Map<String, TntDefinition> tnts = loaded.definitions().tnts();

        // Gathers the ids the code refers to, from constants, per-enum names and literals, and
        // then requires each one to be a component.
        List<String> named = new ArrayList<>();
        named.addAll(PlaceableItems.ENERGY_DEVICES);
        named.addAll(PlaceableItems.LOGISTICS_DEVICES);
        named.addAll(PlaceableItems.VERTICAL_DEVICES);
        for (GeneratorKind kind : GeneratorKind.values()) {
            named.add(GeneratorIds.componentId(kind));
        }
        // The nuclear generator must name a fuel item; orElseThrow fails the test if it names
        // none.
        named.add(GeneratorFuel.itemIdOf(GeneratorKind.NUCLEAR).orElseThrow());
        named.add(EnergyService.WIRE_ITEM);
        for (int level = 1; level <= VerticalIds.MAX_LEVEL; level++) {
            named.add(VerticalIds.componentId(level));
        }
        for (WaterPart part : WaterPart.values()) {
            named.add(part.componentId());
        }
        for (OilPart part : OilPart.values()) {
            named.add(part.componentId());
        }
        named.addAll(List.of(TurretIds.ITEM, TurretIds.LASER_ITEM, TurretIds.RAILGUN_ITEM,
                ArtilleryIds.COMMAND_CENTER, GeigerCounter.ID, DepositScanner.ITEM, InteractionListener.FUSE_LINKER));
        for (RoundType round : RoundType.values()) {
            named.add(round.itemId());
        }
        for (ArtilleryLevel level : ArtilleryLevel.values()) {
            named.add(ArtilleryIds.itemOf(level));
        }
        for (ArtilleryShell shell : ArtilleryShell.values()) {
            named.add(ArtilleryIds.shellItemOf(shell));
        }
        for (ChargeTier tier : ChargeTier.values()) {
            named.add(ArtilleryIds.chargeItemOf(tier));
        }
        named.addAll(RadiationSuit.PIECES);
        // Kits exist for levels 2 to 5; each id is built from its prefix and must parse back to
        // the same level, which proves that prefix and parser agree.
        for (int level = 2; level <= 5; level++) {
            String machineKit = "machine_upgrade_" + level;
            String turretKit = TurretIds.KIT_PREFIX + level;
            String pumpKit = PumpLevels.KIT_PREFIX + level;
            assertEquals(level, LabLevels.kitLevel(machineKit).orElseThrow());
            assertEquals(level, TurretIds.kitLevelOf(turretKit).orElseThrow());
            assertEquals(level, PumpLevels.kitLevel(pumpKit).orElseThrow());
            named.addAll(List.of(machineKit, turretKit, pumpKit));
        }
        // Named by literal in CoreFactoryPlugin, ProcessEngine, ScienceFeats, CatalogModel and ScienceGuide.
        named.addAll(List.of("research_console", "research_pack_basic", "charcoal",
                "yellowcake", "uf6_cylinder", "enriched_uranium", "u233_oxide", "plutonium_oxide", "deuterium_cell",
                "antimatter_condensate", "precision_barrel", "steel_frame", "turret_mechanism", "ammunition_feed",
                "targeting_unit", "laser_emitter", "optical_lens", "rail_coil", "rail_barrel", "empty_shell",
                "high_grade_gunpowder", "shell_casing_stock", "shell_powder_stock", "antimatter_containment",
                "nuclear_casing", "plutonium_pit", "tesseract_lattice", "neutronium_slug"));
        // Machines with a panel must be components too, including those that run no process.
        named.addAll(LAID_OUT);
        for (String id : named) {
            assertTrue(components.containsKey(id), "no component " + id);
        }
        for (String id : List.of("nuke_little_boy", "nuke_davy_crockett", "exotic_neutron_bomb",
                "exotic_antimatter_bomb", "four_dimensional_tnt", "chain_reaction_tnt")) {
            assertTrue(tnts.containsKey(id), "no TNT " + id);
        }
        // Set equality means every mechanic is used by at least one TNT, and no TNT names a
        // mechanic outside the known set.
        Set<String> usedMechanics = tnts.values().stream().map(TntDefinition::mechanic).collect(Collectors.toSet());
        assertEquals(new Mechanics(null).all().stream().map(Mechanic::id).collect(Collectors.toSet()), usedMechanics);

        // Machines: the slot counts of their panels, and a process for each that has an output.
        for (String id : LAID_OUT) {
            // Each laid-out machine must exist in processes.yml, and its panel's slot lists must
            // match the slot counts its definition declares.
            Machine machine = loaded.processes().machine(id).orElseThrow();
            MachineLayout layout = MachineLayouts.of(machine);
            assertEquals(layout.inputSlots().size(), machine.inputSlots(), id);
            assertEquals(layout.outputSlots().size(), machine.outputSlots(), id);
            assertEquals(layout.fuelSlots().size(), machine.fuelSlots(), id);
            // A machine with output slots needs at least one process, and a machine without
            // outputs must have none.
            assertEquals(machine.outputSlots() > 0, !loaded.processes().processesFor(id).isEmpty(), id);
        }
        for (int level = 1; level <= 5; level++) {
            for (DrillKind kind : DrillKind.values()) {
                // For level 3, ORE gives ore_drill_3 and any other kind gives petroleum_drill_3;
                // each drill must report that kind, that level and the host BARREL.
                String id = (kind == DrillKind.ORE ? "ore_drill_" : "petroleum_drill_") + level;
                DrillDefinition drill = loaded.drills().drill(id).orElseThrow();
                assertEquals(kind, drill.kind());
                assertEquals(level, drill.spec().level());
                assertEquals("BARREL", drill.host());
            }
        }

        // Ores: the oil deposit is a fluid, every other drop is a component.
        Map<String, OreDefinition> ores = loaded.ores().stream()
                .collect(Collectors.toMap(OreDefinition::id, ore -> ore));
        // The oil deposit yields a fluid, so its drop is not a component and is left out of the
        // check below.
        assertTrue(ores.get(DrillRules.DEPOSIT).fluid());
        for (String id : List.of(DrillRules.COAL, DrillRules.DIAMOND, "uraninite_ore", "pitchblende_ore",
                "monazite_ore", "thorite_ore", "galena_ore", "cinnabar_ore", "fluorite_ore")) {
            assertTrue(components.containsKey(ores.get(id).drop()), id);
        }

        // Every item a process names is a component, and every component can be made.
        Set<String> made = new HashSet<>();
        // made collects every component that some process outputs; non-fluid ore drops are added
        // after the loop, since mining also produces them.
        for (ProcessDefinition process : loaded.processes().processes()) {
            for (Portion input : process.inputs()) {
                assertRef(input.ref(), components);
            }
            for (Product output : process.outputs()) {
                assertRef(output.ref(), components);
                made.add(output.ref().name());
            }
        }
        loaded.ores().stream().filter(ore -> !ore.fluid()).forEach(ore -> made.add(ore.drop()));
        for (ComponentDefinition component : components.values()) {
            // A component fails here when it has neither a crafting recipe nor a process or ore
            // that yields it.
            assertTrue(component.recipe() != null || made.contains(component.id()), "cannot make " + component.id());
        }

        // Research: packs are research_pack_ components, and each unlock is a TNT or component.
        for (ResearchTree.Node node : loaded.research().nodes()) {
            // Every node must cost something, and its costs may only be research_pack_ components.
            assertFalse(node.cost().isEmpty(), node.id());
            node.cost().keySet().forEach(pack ->
                    assertTrue(pack.startsWith("research_pack_") && components.containsKey(pack), pack));
            // An unlock may name either a component or a TNT.
            node.unlocks().forEach(id -> assertTrue(components.containsKey(id) || tnts.containsKey(id), id));
        }
    }

    /**
     * ITEM refs name plug-in components; any other kind must be a vanilla material name, and
     * Bukkit's Material.matchMaterial returns null for an unknown one.
     */
    private static void assertRef(ItemRef ref, Map<String, ComponentDefinition> components) {
        if (ref.kind() == ItemRef.Kind.ITEM) {
            assertTrue(components.containsKey(ref.name()), "no component " + ref.name());
        } else {
            assertNotNull(org.bukkit.Material.matchMaterial(ref.name()), ref.name());
        }
    }

    @Test
    void configHoldsTheCodeDefaults() {
        Loaded loaded = load();
        FileConfiguration config = plugin.getConfig();
        Map<String, Object> data = YamlMaps.toMap(config);
        // Settings read from an empty map fall back to the code's defaults, so equality with the
        // values read from config.yml shows the file repeats them.
        Map<String, Object> none = Map.of();
        assertEquals(CoreSettings.from(none), CoreSettings.from(data));
        assertEquals(TurretSettings.from(none), TurretSettings.from(data));
        assertEquals(LaserSettings.from(none), LaserSettings.from(data));
        assertEquals(RailgunSettings.from(none), RailgunSettings.from(data));
        for (TurretType type : TurretType.values()) {
            assertEquals(TurretLevels.from(type, none), TurretLevels.from(type, data));
        }
        assertEquals(DualTargeting.spacingOf(none), DualTargeting.spacingOf(data));
        // Artillery settings are read together with the TNT file and compared against
        // ArtillerySettings.defaults() instead of an empty read.
        assertEquals(ArtillerySettings.defaults(), ArtillerySettings.from(data, loaded.tntFile()));
        assertEquals(CommandCenterSettings.from(none), CommandCenterSettings.from(data));
        assertEquals(DepositSettings.defaults(), DepositSettings.from(data, log));
        assertEquals(ScannerSettings.defaults(), ScannerSettings.from(data, log));
        assertEquals(WaterSettings.from(none), WaterSettings.from(data));
        assertEquals(OilSettings.defaults(), OilSettings.from(data));
        // The per-level lists: five entries each for drills and lab upgrades, three each for
        // vertical belt speed and capacity.
        assertEquals(List.of(1.0, 1.5, 2.5, 4.0, 6.0), config.getDoubleList("drill-rates"));
        assertEquals(List.of(1.0, 1.5, 2.0, 2.75, 3.5), config.getDoubleList("machine-upgrades.speed"));
        assertEquals(List.of(1.875, 3.75, 7.5), config.getDoubleList("vertical-belt.speed"));
        assertEquals(List.of(4, 8, 12), config.getIntegerList("vertical-belt.capacity"));
        // The raw values are compared with equals, so the type counts too: holograms.view-distance
        // must be written as 32.0, because an Integer 32 would not equal the Double 32.0.
        Map<String, Object> read = Map.ofEntries(Map.entry("effects.enabled", true),
                Map.entry("effects.max-sprites", 600), Map.entry("holograms.enabled", true),
                Map.entry("holograms.view-distance", 32.0), Map.entry("energy.save-interval-ticks", 300),
                Map.entry("energy.consumers.lab-demand", 4000), Map.entry("energy.consumers.drill-demand", 15000),
                Map.entry("energy.wire-view-blocks", 24.0), Map.entry("energy.wire-particle-cap", 320),
                Map.entry("logistics.max-item-displays", 2000), Map.entry("logistics.cap-warning", true),
                Map.entry("logistics.cap-warning-minutes", 10.0), Map.entry("logistics.save-interval-ticks", 300),
                Map.entry("charts.charts-per-grid", 1), Map.entry("charts.charts-total", 5),
                Map.entry("charts.refresh-ticks", 10), Map.entry("concealment.enabled", true),
                Map.entry("concealment.range", 48.0), Map.entry("chunks.keep-loaded", true),
                Map.entry("chunks.max-forced", 256), Map.entry("integrations.worldguard", true),
                Map.entry("integrations.griefprevention", true), Map.entry("vertical-belt.max-item-displays", 600),
                Map.entry("storage.type", "sqlite"), Map.entry("storage.sqlite-file", "research.db"),
                Map.entry("storage.postgresql.host", "localhost"), Map.entry("storage.postgresql.port", 5432),
                Map.entry("storage.postgresql.database", "corefactory"),
                Map.entry("storage.postgresql.user", "corefactory"), Map.entry("storage.postgresql.password", ""),
                Map.entry("storage.postgresql.pool-size", 6));
        // The path is used as the assertion message, so a failure names the key that differs.
        read.forEach((path, value) -> assertEquals(value, config.get(path), path));
    }

    @Test
    void outdatedProcessesAreReplacedAndKept() throws IOException {
        // A minimal processes.yml whose data-version header the merge must treat as outdated.
        String old = "# data-version: 11\nmachines: {}\n";
        Files.writeString(file("processes.yml").toPath(), old);
        // Only the merge runs here, not load(), so processes.yml is still the test's own file when
        // DefaultsMerger examines it.
        DefaultsMerger.merge(plugin);

        // The backup keeps the old text unchanged.
        assertEquals(old, Files.readString(file("processes.yml.bak").toPath()));
        // The replacement must match the jar's copy exactly, with both read as UTF-8 text.
        try (InputStream bundled = plugin.getResource("processes.yml")) {
            assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(file("processes.yml").toPath()));
        }
        // Exactly one warning, and it names the backup file.
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).getMessage().contains("processes.yml.bak"));

        // The current stamp is left alone.
        warnings.clear();
        // The backup is deleted first, so its absence after the second merge shows that no new
        // backup was written.
        Files.delete(file("processes.yml.bak").toPath());
        DefaultsMerger.merge(plugin);
        assertFalse(file("processes.yml.bak").exists());
        // An up-to-date file produces no warning either.
        assertEquals(List.of(), warnings);
    }
}

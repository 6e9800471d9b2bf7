/*
 * Maps a catalogue machine to the panel it opens with. It matches the string from Machine#id()
 * against a fixed set of drawn layouts and builds a generated layout for any other id. Each drawn
 * layout is one MachineLayout.builder chain: a title, a slot count that is a whole number of
 * nine-slot rows, and a frame material. Input, output, fuel, decoration, progress and status slots
 * follow, placed by index, and build() ends the chain. Indices count row by row from zero, so
 * index = row × 9 + column; slot 22 in a 27-slot panel is the middle of the bottom row. Drills use
 * a separate public entry point keyed on DrillKind rather than on a Machine.
 */
package io.corefactory.paper.machine;

import io.corefactory.core.drill.DrillKind;
import io.corefactory.core.process.Machine;

import org.bukkit.Material;

/**
 * Gives each machine in the catalogue a panel laid out like the block it stands
 * for.
 *
 * <p>This reads from {@link Machine#id()} and writes nothing back to the
 * catalogue.
 */
public final class MachineLayouts {
    /**
     * Only static factories live here; the private constructor stops anyone making an instance.
     */
    private MachineLayouts() {}

    /**
     * Every call runs the matching builder chain anew, and no layout is stored here. Ids are
     * compared as exact, case-sensitive strings, so any other spelling or case falls to the
     * default branch.
     */
    public static MachineLayout of(Machine machine) {
        return switch (machine.id()) {
            case "crusher" -> crusher();
            case "roaster" -> roaster();
            case "separator" -> separator();
            case "purifier" -> purifier();
            case "converter" -> converter();
            case "enrichment_cascade" -> enrichmentCascade();
            case "transmuter" -> transmuter();
            case "spectrometer" -> spectrometer();
            case "particle_accelerator" -> particleAccelerator();
            case "antimatter_condenser" -> antimatterCondenser();
            case "research_console" -> researchConsole();
            case "crude_oil_refinery" -> crudeOilRefinery();
            case "induction_furnace" -> inductionFurnace();
            case "powder_mill" -> powderMill();
            case "cartridge_press" -> cartridgePress();
            case "bullet_swaging_machine" -> bulletSwagingMachine();
            case "ammunition_assembly" -> ammunitionAssembly();
            case "metal_lathe" -> metalLathe();
            case "component_assembly" -> componentAssembly();
            case "heavy_weapons_assembly" -> heavyWeaponsAssembly();
            // An id not listed gets a layout generated from the machine's own slot counts rather
            // than an error.
            default -> plain(machine);
        };
    }

    // --- the catalogue -----------------------------------------------------

    private static MachineLayout crusher() {
        // Three rows. One input sits at top middle (4) between bars at 3 and 5, and a five-slot
        // bar is centred in the middle row (11–15). Outputs at 19–21 sit beside the status at 22.
        return MachineLayout.builder("&7Crusher", 27)
                .frame(Material.BLACK_STAINED_GLASS_PANE)
                .input(4, "Raw ore. Put a stack in; it is crushed one piece at a time.")
                .decor(Material.IRON_BARS, 3, 5)
                .progress(Material.WHITE_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        11, 12, 13, 14, 15)
                .output(19, "Crushed ore. Take it out with a click.")
                .output(20, "Crushed ore. Take it out with a click.")
                .output(21, "Crushed ore. Take it out with a click.")
                .status(22)
                .build();
    }

    private static MachineLayout roaster() {
        // Two inputs sit on the left of the middle row, with the firebox at its centre (13) and
        // fuel on the right (16). The bottom row runs progress 18–21, status 22, then outputs
        // 23–25.
        return MachineLayout.builder("&6Roasting Kiln", 27)
                .frame(Material.BROWN_STAINED_GLASS_PANE)
                .input(10, "Crushed ore, two pieces per roast.")
                .input(11, "Crushed ore, two pieces per roast.")
                .firebox(13)
                .fuel(16, "Coal or charcoal. One item burns per roast.")
                .progress(Material.ORANGE_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE,
                        18, 19, 20, 21)
                .status(22)
                .output(23, "Calcine or slag from the roast.")
                .output(24, "Calcine or slag from the roast.")
                .output(25, "Calcine or slag from the roast.")
                .build();
    }

    private static MachineLayout separator() {
        // Five rows. Progress runs along the top row 1–7, leaving corners 0 and 8 to the frame.
        // The crystals at 22 mark the ring's centre: outputs 13, 23 and 31 sit directly above,
        // right of and below it, bars fill the four diagonals (12, 14, 30, 32) and inputs 20 and
        // 21 sit to its left. Status is bottom middle (40).
        return MachineLayout.builder("&bCentrifugal Separator", 45)
                .frame(Material.LIGHT_BLUE_STAINED_GLASS_PANE)
                // the ring spins along the top
                .progress(Material.CYAN_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        1, 2, 3, 4, 5, 6, 7)
                .decor(Material.IRON_BARS, 12, 14, 30, 32)
                .input(20, "Calcine or crushed ore. Two pieces per run.")
                .input(21, "Calcine or crushed ore. Two pieces per run.")
                .decor(Material.PRISMARINE_CRYSTALS, 22)
                // the products leave round the ring: top, side, waste at the bottom
                .output(13, "Product, from the top of the ring.")
                .output(23, "Product, from the side of the ring.")
                .output(31, "Waste, from the bottom of the ring.")
                .status(40)
                .build();
    }

    private static MachineLayout purifier() {
        // Status sits at top middle (4) between outputs 2 and 6. Each tank input (11, 15) has
        // glass on both sides (10/12, 14/16), and the progress bar takes the whole bottom row
        // 18–26.
        return MachineLayout.builder("&3Purification Still", 27)
                .frame(Material.CYAN_STAINED_GLASS_PANE)
                // product collects at the top
                .output(2, "Product from the still.")
                .output(6, "Product from the still.")
                .status(4)
                // the two tanks, with glass around them
                .decor(Material.GLASS, 10, 12, 14, 16)
                .input(11, "Tank A: water bucket, iron ingots or coal blocks.")
                .input(15, "Tank B: a second feed for the same recipes.")
                .progress(Material.LIGHT_BLUE_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        18, 19, 20, 21, 22, 23, 24, 25, 26)
                .build();
    }

    private static MachineLayout converter() {
        // Inputs 10 and 11 feed a three-slot bar 12–14 that ends at the single output 15. Fuel at
        // 19 sits under the first input, and status at 22 is bottom middle.
        return MachineLayout.builder("&bFluorination Converter", 27)
                .frame(Material.LIGHT_GRAY_STAINED_GLASS_PANE)
                .input(10, "Yellowcake, one piece.")
                .input(11, "Crushed fluorite, two pieces.")
                .progress(Material.CYAN_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        12, 13, 14)
                .output(15, "UF6 cylinder. Take it out with a click.")
                .status(22)
                .fuel(19, "Coal or charcoal. One item burns per run.")
                .build();
    }

    /**
     * Built in two parts so that a loop can place the eight inputs before the rest of the chain.
     */
    private static MachineLayout enrichmentCascade() {
        MachineLayout.Builder builder = MachineLayout.builder("&aEnrichment Cascade", 45)
                .frame(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        // i runs 0–7, filling slots 9–16, the first eight slots of row 1, and the bars at 17 close
        // the row. A count above eight would push inputs into 17 and then into the progress row.
        for (int i = 0; i < 8; i++) {
            builder.input(9 + i, "UF6 cylinder. Eight are used, one per slot.");
        }
        // Progress fills row 2 (18–26). Outputs 30–33 in row 3 split one enriched slot from three
        // depleted ones, and status is bottom middle (40).
        return builder
                .decor(Material.IRON_BARS, 17)
                .progress(Material.LIME_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE,
                        18, 19, 20, 21, 22, 23, 24, 25, 26)
                .output(30, "Enriched uranium, U-235 metal.")
                .output(31, "Depleted uranium.")
                .output(32, "Depleted uranium.")
                .output(33, "Depleted uranium.")
                .status(40)
                .build();
    }

    /**
     * The neutron core input at 13 is the panel's centre, with amethyst at 12, 14 and below at 22.
     * The bar lists every bottom-row slot except 22 so it does not land on that amethyst.
     */
    private static MachineLayout transmuter() {
        return MachineLayout.builder("&dNeutron Transmuter", 27)
                .frame(Material.MAGENTA_STAINED_GLASS_PANE)
                .status(4)
                .input(10, "Feed: thorium concentrate, rare earths or yellowcake.")
                // the neutron core sits in the middle
                .input(13, "Neutron core: a neutron flux cell goes here.")
                .decor(Material.AMETHYST_BLOCK, 12, 14, 22)
                .output(15, "Fissile product: U-233 or plutonium.")
                .output(16, "Fission waste. Keep it sealed.")
                .output(17, "Spare output.")
                .progress(Material.PINK_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE,
                        18, 19, 20, 21, 23, 24, 25, 26)
                .build();
    }

    /**
     * Inputs stacked in column 1 (10, 19) mirror outputs stacked in column 7 (16, 25). The lectern
     * at 4 sits above the status at 13, and the short bar 21–23 runs under it.
     */
    private static MachineLayout spectrometer() {
        return MachineLayout.builder("&aSpectrometer", 27)
                .frame(Material.GRAY_STAINED_GLASS_PANE)
                .input(10, "Sample: crushed ore, or a sample to read.")
                .input(19, "Reagent for a two-part reading. Leave it empty for a one-part reading.")
                .status(13)
                .decor(Material.LECTERN, 4)
                .progress(Material.LIME_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE,
                        21, 22, 23)
                .output(16, "Research pack. Take it to a console.")
                .output(25, "Research pack. Take it to a console.")
                .build();
    }

    /**
     * Beam feed 10 and magnet 12 flank glass at 11, and glass at 16 caps the bar 13–15 on the
     * right. Two identical output slots sit either side of the status at 22.
     */
    private static MachineLayout particleAccelerator() {
        return MachineLayout.builder("&9Particle Accelerator", 27)
                .frame(Material.BLUE_STAINED_GLASS_PANE)
                .input(10, "Beam feed: deuterium cell or neutron flux cell.")
                .decor(Material.GLASS, 11, 16)
                .input(12, "Magnet: a superconducting magnet.")
                .progress(Material.LIGHT_BLUE_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        13, 14, 15)
                .output(21, "Antiproton capsule or neutronium slug.")
                .status(22)
                .output(23, "Antiproton capsule or neutronium slug.")
                .build();
    }

    /**
     * Inputs 11 and 15 meet at the single output 13 through glass at 12 and 14. Progress runs
     * 19–25, leaving bottom corners 18 and 26 to the frame.
     */
    private static MachineLayout antimatterCondenser() {
        return MachineLayout.builder("&5Antimatter Condenser", 27)
                .frame(Material.PURPLE_STAINED_GLASS_PANE)
                .status(4)
                .decor(Material.GLASS, 12, 14)
                .input(11, "Antiproton capsule, two are used.")
                .input(15, "Neutron flux cell.")
                .output(13, "Antimatter condensate. Handle it with care.")
                .progress(Material.CYAN_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE,
                        19, 20, 21, 22, 23, 24, 25)
                .build();
    }

    /**
     * Six rows with no output, status or progress slot. Only the bottom row is filled in here, by
     * the loop below and a bookshelf at 52.
     */
    private static MachineLayout researchConsole() {
        MachineLayout.Builder builder = MachineLayout.builder("&bResearch Console", 54)
                .frame(Material.BLUE_STAINED_GLASS_PANE)
                .decor(Material.BOOKSHELF, 52);
        // i runs 0–5, giving slots 46–51, the bottom row from column 1 to column 6. Slots 45 and
        // 53 are its corners, and 52 holds the bookshelf.
        for (int i = 0; i < 6; i++) {
            builder.input(46 + i, "Research pack. Feeds the node you click.");
        }
        return builder.build();
    }

    private static MachineLayout crudeOilRefinery() {
        // Only status at top middle (4) and an info slot at the centre (13) are placed over the
        // frame. There are no input, output or progress slots.
        return MachineLayout.builder("&8Crude Oil Refinery", 27)
                .frame(Material.GRAY_STAINED_GLASS_PANE)
                .status(4)
                .info(13)
                .build();
    }

    /**
     * Status at top middle, inputs 10 and 11, magma at 13, output at 15 and a full-row bar 18–26.
     * The workshop machines below share this shape, with status at 4 and progress across row 2.
     */
    private static MachineLayout inductionFurnace() {
        return MachineLayout.builder("&6Induction Furnace", 27)
                .frame(Material.BLACK_STAINED_GLASS_PANE)
                .status(4)
                .input(10, "Copper ingot. Brass takes two copper and one zinc ingot.")
                .input(11, "Zinc ingot. Brass takes two copper and one zinc ingot.")
                .decor(Material.MAGMA_BLOCK, 13)
                .output(15, "Alloy ingot from the melt. Take it out with a click.")
                .progress(Material.ORANGE_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        18, 19, 20, 21, 22, 23, 24, 25, 26)
                .build();
    }

    /**
     * Three inputs 10–12, one per powder ingredient, lead through bars at 13–14 to the single
     * output 16.
     */
    private static MachineLayout powderMill() {
        return MachineLayout.builder("&eGunpowder Mill", 27)
                .frame(Material.GRAY_STAINED_GLASS_PANE)
                .status(4)
                .input(10, "Charcoal, one piece per pass.")
                .input(11, "Sulfur, one piece per pass.")
                .input(12, "High purity potassium nitrate, one piece per pass.")
                .decor(Material.IRON_BARS, 13, 14)
                .output(16, "High grade gunpowder. Take it out with a click.")
                .progress(Material.YELLOW_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE,
                        18, 19, 20, 21, 22, 23, 24, 25, 26)
                .build();
    }

    /**
     * Five rows. Status is at 4, and the middle row reads input 19, piston 20, input 21, iron
     * blocks 22–23 and output 24. Bars at 11, 13 and 15 sit above and iron blocks 30–32 below.
     * Progress 37–43 in row 4 leaves its corners 36 and 44 to the frame.
     */
    private static MachineLayout cartridgePress() {
        return MachineLayout.builder("&6Cartridge Press", 45)
                .frame(Material.BLACK_STAINED_GLASS_PANE)
                .status(4)
                .decor(Material.IRON_BARS, 11, 13, 15)
                .input(19, "Brass ingot. Two are used per run.")
                .decor(Material.PISTON, 20)
                .input(21, "Brass ingot. Two are used per run.")
                .decor(Material.IRON_BLOCK, 22, 23)
                .output(24, "Empty ammunition shell. Take it out with a click.")
                .decor(Material.IRON_BLOCK, 30, 31, 32)
                .progress(Material.LIME_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        37, 38, 39, 40, 41, 42, 43)
                .build();
    }

    /**
     * Lead at 10 and core at 12 have nothing placed between them at 11 in this chain. The anvil at
     * 13 and bars at 14–15 lead to output 16.
     */
    private static MachineLayout bulletSwagingMachine() {
        return MachineLayout.builder("&7Bullet Swaging Machine", 27)
                .frame(Material.GRAY_STAINED_GLASS_PANE)
                .status(4)
                .input(10, "Refined lead, one piece per pass.")
                .input(12, "Core: iron ingot, blaze powder or depleted uranium, by bullet.")
                .decor(Material.ANVIL, 13)
                .decor(Material.IRON_BARS, 14, 15)
                .output(16, "Bullet. Take it out with a click.")
                .progress(Material.LIGHT_BLUE_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        18, 19, 20, 21, 22, 23, 24, 25, 26)
                .build();
    }

    /**
     * Inputs begin at 9, the leftmost slot of the middle row, with one slot per round ingredient:
     * shell, bullet and powder.
     */
    private static MachineLayout ammunitionAssembly() {
        return MachineLayout.builder("&cAmmunition Assembly", 27)
                .frame(Material.LIGHT_GRAY_STAINED_GLASS_PANE)
                .status(4)
                .input(9, "Empty ammunition shell.")
                .input(10, "Bullet of the same kind as the round.")
                .input(11, "High grade gunpowder, one per round.")
                .decor(Material.IRON_BARS, 13)
                .output(15, "Round. Take it out with a click.")
                .progress(Material.LIME_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        18, 19, 20, 21, 22, 23, 24, 25, 26)
                .build();
    }

    /**
     * Same shape as the swaging machine: inputs at 10 and 12, bars at 13–14, and the output at 16.
     */
    private static MachineLayout metalLathe() {
        return MachineLayout.builder("&bPrecision Machining Station", 27)
                .frame(Material.LIGHT_GRAY_STAINED_GLASS_PANE)
                .status(4)
                .input(10, "Iron ingot, for the barrel.")
                .input(12, "Steel-grade iron, from zone refining.")
                .decor(Material.IRON_BARS, 13, 14)
                .output(16, "Precision barrel. Take it out with a click.")
                .progress(Material.CYAN_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        18, 19, 20, 21, 22, 23, 24, 25, 26)
                .build();
    }

    /**
     * Four part inputs 9–12 fill the left of the middle row, followed by bars at 13 and the output
     * at 15.
     */
    private static MachineLayout componentAssembly() {
        return MachineLayout.builder("&bMechanical Component Assembly", 27)
                .frame(Material.WHITE_STAINED_GLASS_PANE)
                .status(4)
                .input(9, "Part: iron ingot, or the part the recipe names.")
                .input(10, "Part: iron ingot, or the part the recipe names.")
                .input(11, "Part: a circuit or mechanism part, by recipe.")
                .input(12, "Part: a circuit or mechanism part, by recipe.")
                .decor(Material.IRON_BARS, 13)
                .output(15, "Assembled component. Take it out with a click.")
                .progress(Material.LIGHT_BLUE_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        18, 19, 20, 21, 22, 23, 24, 25, 26)
                .build();
    }

    /**
     * Six rows. Bars line the top row except the status at 4 and the frame corners 0 and 8, and
     * they also sit at 18 and 26, the ends of row 2. Magma at 21–23 sits in the middle of that
     * row.
     */
    private static MachineLayout heavyWeaponsAssembly() {
        MachineLayout.Builder builder = MachineLayout.builder("&4Heavy Weapons Assembly", 54)
                .frame(Material.BLACK_STAINED_GLASS_PANE)
                .status(4)
                .decor(Material.IRON_BARS, 1, 2, 3, 5, 6, 7, 18, 26)
                .decor(Material.MAGMA_BLOCK, 21, 22, 23);
        // i runs 0–5, giving slots 10–15, columns 1–6 of row 1; slot 16 is not set in this chain.
        for (int i = 0; i < 6; i++) {
            builder.input(10 + i, "Turret part: a steel frame, barrel, targeting unit, "
                    + "mechanism, feed, or brass ingot.");
        }
        // Progress spans all of row 3 (27–35), and the single output sits at the middle of row 4
        // (40).
        return builder
                .output(40, "Machine gun turret. Take it out with a click.")
                .progress(Material.RED_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
                        27, 28, 29, 30, 31, 32, 33, 34, 35)
                .build();
    }

    /** The panel for a drill. */
    public static MachineLayout drill(String title, DrillKind kind) {
        // Only DrillKind.ORE gets output slots and the grey frame with a lime bar. Every other
        // kind shares a black frame, an orange bar and the filler layout.
        boolean ore = kind == DrillKind.ORE;
        // One hint text shared by all nine ore output slots.
        String product = "Ore from the bit. Take it out with a click.";
        // Four rows. Info sits at top middle (4) and a button at 6, with a four-slot bar at 9–12
        // in row 1. Bars at 13 and 20–22 stand between that bar and columns 5–7.
        MachineLayout.Builder builder = MachineLayout.builder(title, 36)
                .frame(ore ? Material.GRAY_STAINED_GLASS_PANE : Material.BLACK_STAINED_GLASS_PANE)
                .info(4)
                // opens the survey of the ores this drill can reach and has mined
                .button(6, "Ores in range, what this drill mined, and which ores it mines.")
                .progress(ore ? Material.LIME_STAINED_GLASS_PANE : Material.ORANGE_STAINED_GLASS_PANE,
                        Material.GRAY_STAINED_GLASS_PANE, 9, 10, 11, 12)
                .decor(Material.IRON_BARS, 13, 20, 21, 22);
        // Nine outputs form a three-by-three block in columns 5–7 of rows 1 to 3: 14–16, 23–25 and
        // 32–34.
        if (ore) {
            return builder
                    .output(14, product)
                    .output(15, product)
                    .output(16, product)
                    .output(23, product)
                    .output(24, product)
                    .output(25, product)
                    .output(32, product)
                    .output(33, product)
                    .output(34, product)
                    .build();
        }
        // other drills get no output slots, only filler
        return builder.decor(Material.BLACK_STAINED_GLASS_PANE,
                14, 15, 16, 19, 23, 24, 25, 32, 33, 34).build();
    }

    // --- every other machine -----------------------------------------------

    /**
     * A machine without a drawn panel lays out its own inputs and outputs
     * plainly, so it still opens.
     */
    private static MachineLayout plain(Machine machine) {
        // More than nine slots in total moves the panel to six rows. Example: 3 inputs and 2
        // outputs give 5, so 27 slots, with inputs 9–11, outputs 18–19 and any fuel in the last
        // slot 26. 6 inputs and 4 outputs give 10, so 54 slots and fuel at 53.
        int size = machine.inputSlots() + machine.outputSlots() > 9 ? 54 : 27;
        // The machine's own name is used as the title, and no frame material is set, unlike the
        // drawn panels.
        MachineLayout.Builder builder = MachineLayout.builder(machine.name(), size);
        // Inputs start at the first slot of row 1, one per declared input slot, each with a hint
        // naming the machine id.
        int slot = 9;
        for (int i = 0; i < machine.inputSlots(); i++) {
            builder.input(slot++, "Input for " + machine.id() + ".");
        }
        // Outputs restart at row 2 however many inputs were placed.
        slot = 18;
        for (int i = 0; i < machine.outputSlots(); i++) {
            builder.output(slot++, "Output of " + machine.id() + ".");
        }
        // Only one fuel slot is drawn however large fuelSlots is, and it always takes the panel's
        // last index.
        if (machine.fuelSlots() > 0) {
            builder.fuel(size - 1, "Coal or charcoal.");
        }
        return builder.build();
    }
}

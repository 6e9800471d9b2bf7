package io.corefactory.paper.machine;

import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.process.ProcessDefinition;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The production machines that share the lab's visuals: each machine id maps
 * to the lab effect it plays.
 */
public final class ProcessFamily {
    private ProcessFamily() {}

    /**
     * One lab effect and its scale, shared by the machines that make the
     * same kind of item.
     */
    public record LabVisual(String effect, double scale) {}

    /**
     * Map.ofEntries rejects duplicate keys and nulls when the class initialises, so a repeated
     * machine id fails at once instead of silently replacing an earlier entry.
     */
    private static final Map<String, LabVisual> VISUALS = Map.ofEntries(
            Map.entry("crusher", new LabVisual("lab_crusher", 2.5)),
            Map.entry("roaster", new LabVisual("lab_roaster", 2.5)),
            Map.entry("separator", new LabVisual("lab_separator", 2.5)),
            Map.entry("purifier", new LabVisual("lab_purifier", 2.5)),
            Map.entry("converter", new LabVisual("lab_converter", 2.5)),
            Map.entry("enrichment_cascade", new LabVisual("lab_enrichment", 3.0)),
            Map.entry("transmuter", new LabVisual("lab_transmuter", 2.5)),
            Map.entry("spectrometer", new LabVisual("lab_spectrometer", 2.5)),
            Map.entry("particle_accelerator", new LabVisual("lab_accelerator", 6.0)),
            Map.entry("antimatter_condenser", new LabVisual("lab_condenser", 2.5)),
            // The refinery turns petroleum into diesel and borrows the purifier's look.
            Map.entry("crude_oil_refinery", new LabVisual("lab_purifier", 2.5)),
            Map.entry("induction_furnace", new LabVisual("lab_roaster", 2.5)),
            Map.entry("powder_mill", new LabVisual("lab_crusher", 2.5)),
            Map.entry("cartridge_press", new LabVisual("lab_crusher", 3.0)),
            Map.entry("bullet_swaging_machine", new LabVisual("lab_transmuter", 2.5)),
            Map.entry("ammunition_assembly", new LabVisual("lab_spectrometer", 2.5)),
            Map.entry("metal_lathe", new LabVisual("lab_separator", 2.5)),
            Map.entry("component_assembly", new LabVisual("lab_converter", 2.5)),
            Map.entry("heavy_weapons_assembly", new LabVisual("lab_enrichment", 3.0)));

    /**
     * The recipes this machine offers: every process the catalog files under it,
     * derived from the data rather than kept as a second, diverging list.
     */
    public static List<ProcessDefinition> recipes(ProcessCatalog catalog, String machineId) {
        return catalog.processesFor(machineId);
    }

    /**
     * The lab effect this machine plays when it completes a job, or nothing
     * when it has none.
     */
    public static Optional<LabVisual> labVisual(String machineId) {
        // Ids missing from the table, such as workshop devices, yield empty and play no completion
        // effect.
        return Optional.ofNullable(VISUALS.get(machineId));
    }
}

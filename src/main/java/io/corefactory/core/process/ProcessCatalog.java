/*
 * Builds a lookup of machine kinds and process kinds from an already parsed processes.yml map.
 * parse reads every machine first, then reads each process and checks it against those machines,
 * so a process can only point at a machine that survived parsing. Any entry that fails a check is
 * logged and left out, and the rest still load. The constructor then groups the processes by
 * machine and collects the set of input items each machine accepts, and the query methods answer
 * from those indexes.
 */
package io.corefactory.core.process;

import io.corefactory.core.config.ConfigValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The read-only content of processes.yml: machine kinds and process kinds.
 *
 * <p>Parsing is defensive. One broken entry is skipped with a warning naming it.
 */
public final class ProcessCatalog {

    private final Map<String, Machine> machines;
    private final Map<String, ProcessDefinition> processes;
    /**
     * Machine id to its processes, in the iteration order of the processes map, which parse fills
     * in section key order.
     */
    private final Map<String, List<ProcessDefinition>> byMachine = new LinkedHashMap<>();
    /**
     * Machine id to every item any of its processes lists as an input, with repeats merged by the
     * set.
     */
    private final Map<String, Set<ItemRef>> acceptedInputs = new LinkedHashMap<>();

    private ProcessCatalog(Map<String, Machine> machines, Map<String, ProcessDefinition> processes) {
        this.machines = Collections.unmodifiableMap(machines);
        this.processes = Collections.unmodifiableMap(processes);
        for (ProcessDefinition process : processes.values()) {
            byMachine.computeIfAbsent(process.machine(), machine -> new ArrayList<>()).add(process);
            // A machine with two processes that both take material:COAL ends up with one COAL
            // entry here.
            Set<ItemRef> accepted = acceptedInputs.computeIfAbsent(process.machine(), machine -> new HashSet<>());
            for (Portion input : process.inputs()) {
                accepted.add(input.ref());
            }
        }
        // Makes each grouped list unmodifiable, so callers of processesFor cannot reorder or
        // change the priority list.
        byMachine.replaceAll((machine, list) -> List.copyOf(list));
    }

    /**
     * Reads the machines and processes sections of an already parsed processes.yml.
     *
     * @param root the document root; sections missing entirely are an empty catalog, not an error.
     * @param log  where skipped entries are reported; may be null.
     */
    public static ProcessCatalog parse(Map<String, Object> root, Logger log) {
        Map<String, Machine> machines = new LinkedHashMap<>();
        Map<String, Object> machineSection = ConfigValues.optionalSection(root, "machines");
        if (machineSection != null) {
            for (String id : machineSection.keySet()) {
                // A section that comes back null is reported as not a section and skipped, and the
                // loop goes on with the next id.
                Machine machine = readMachine(id, ConfigValues.optionalSection(machineSection, id), log);
                if (machine != null) {
                    machines.put(id, machine);
                }
            }
        }

        Map<String, ProcessDefinition> processes = new LinkedHashMap<>();
        Map<String, Object> processSection = ConfigValues.optionalSection(root, "processes");
        if (processSection != null) {
            for (String id : processSection.keySet()) {
                // The machines map passed here is already complete, so a process naming a skipped
                // or absent machine is itself skipped.
                ProcessDefinition process = readProcess(
                        id, ConfigValues.optionalSection(processSection, id), machines, log);
                if (process != null) {
                    processes.put(id, process);
                }
            }
        }
        return new ProcessCatalog(machines, processes);
    }

    public Collection<Machine> machines() {
        return machines.values();
    }

    public Optional<Machine> machine(String id) {
        return Optional.ofNullable(machines.get(id));
    }

    public Collection<ProcessDefinition> processes() {
        return processes.values();
    }

    public Optional<ProcessDefinition> process(String id) {
        return Optional.ofNullable(processes.get(id));
    }

    /** The machine's processes in file order, which is also its priority order. */
    public List<ProcessDefinition> processesFor(String machineId) {
        // An unknown machine id gives an empty list rather than null.
        return byMachine.getOrDefault(machineId, List.of());
    }

    /** True when some configured process of the machine takes this item in a slot. */
    public boolean acceptsInput(String machineId, ItemRef ref) {
        // An unknown machine id looks up an empty set, so the answer is false.
        return acceptedInputs.getOrDefault(machineId, Set.of()).contains(ref);
    }

    /** The items some configured process of the machine takes in a slot. */
    public Set<ItemRef> inputsOf(String machineId) {
        // Wrapped because the stored sets are plain HashSets that callers must not change.
        return Collections.unmodifiableSet(acceptedInputs.getOrDefault(machineId, Set.of()));
    }

    // --- defensive parsing -------------------------------------------------------

    private static Machine readMachine(String id, Map<String, Object> section, Logger log) {
        if (section == null) {
            warn(log, "machine '" + id + "' is not a section and is skipped.");
            return null;
        }
        // A host of only spaces is trimmed to empty and treated as missing.
        String host = ConfigValues.string(section, "host", "").trim();
        if (host.isEmpty()) {
            warn(log, "machine '" + id + "' has no host block and is skipped.");
            return null;
        }
        Map<String, Object> slots = ConfigValues.optionalSection(section, "slots");
        // The Machine constructor throws on a negative slot count or power, and that message is
        // logged with the entry dropped.
        try {
            return new Machine(id,
                    ConfigValues.string(section, "name", id),
                    host,
                    ConfigValues.integer(slots, "input", 0),
                    ConfigValues.integer(slots, "output", 0),
                    ConfigValues.integer(slots, "fuel", 0),
                    ConfigValues.integer(section, "power", 0));
        } catch (IllegalArgumentException bad) {
            warn(log, bad.getMessage() + " It is skipped.");
            return null;
        }
    }

    private static ProcessDefinition readProcess(String id, Map<String, Object> section,
            Map<String, Machine> machines, Logger log) {
        if (section == null) {
            warn(log, "process '" + id + "' is not a section and is skipped.");
            return null;
        }
        String machineId = ConfigValues.string(section, "machine", "");
        Machine machine = machines.get(machineId);
        if (machine == null) {
            warn(log, "process '" + id + "' names the unknown machine '" + machineId + "' and is skipped.");
            return null;
        }
        // A missing ticks key defaults to 0, so it fails the check below just like an explicit 0.
        int ticks = ConfigValues.integer(section, "ticks", 0);
        if (ticks < 1) {
            warn(log, "process '" + id + "' needs ticks of at least 1 and is skipped.");
            return null;
        }
        boolean fuel = ConfigValues.bool(section, "fuel", false);
        // A fuel process must have somewhere to take fuel from, so its machine needs at least one
        // fuel slot.
        if (fuel && machine.fuelSlots() == 0) {
            warn(log, "process '" + id + "' burns fuel but machine '" + machineId
                    + "' has no fuel slot and it is skipped.");
            return null;
        }
        try {
            List<Portion> inputs = readInputs(ConfigValues.stringList(section, "inputs", List.of()));
            List<Product> outputs = readOutputs(ConfigValues.mapList(section, "outputs"));
            if (inputs.isEmpty() || outputs.isEmpty()) {
                warn(log, "process '" + id + "' needs at least one input and one output and is skipped.");
                return null;
            }
            // Slots are counted per distinct item, so "material:STONE:32" listed twice needs one
            // input slot, not two.
            long distinctInputs = inputs.stream().map(Portion::ref).distinct().count();
            long distinctOutputs = outputs.stream().map(Product::ref).distinct().count();
            if (distinctInputs > machine.inputSlots() || distinctOutputs > machine.outputSlots()) {
                warn(log, "process '" + id + "' needs more slots than machine '" + machineId
                        + "' has and is skipped.");
                return null;
            }
            return new ProcessDefinition(id, machineId, ticks, fuel, inputs, outputs);
        } catch (IllegalArgumentException bad) {
            warn(log, "process '" + id + "': " + bad.getMessage() + " It is skipped.");
            return null;
        }
    }

    /** "item:steel_ingot:1" or "material:STONE:64"; the amount is always explicit. */
    private static List<Portion> readInputs(List<String> entries) {
        List<Portion> inputs = new ArrayList<>();
        for (String entry : entries) {
            // The amount follows the last colon: "material:STONE:64" splits into "material:STONE"
            // and 64. "item:steel_ingot" without an amount splits into "item" and "steel_ingot",
            // and "item" does not parse, so it is rejected as a bad input.
            int split = entry.lastIndexOf(':');
            String refText = split < 0 ? entry : entry.substring(0, split);
            ItemRef ref = ItemRef.parse(refText).orElseThrow(
                    () -> new IllegalArgumentException("Bad input '" + entry + "'."));
            // A text amount such as "x" parses to 0 and is rejected by the check below.
            int amount = split < 0 ? 0 : parseInt(entry.substring(split + 1));
            if (amount < 1) {
                throw new IllegalArgumentException("Input '" + entry + "' needs an amount of at least 1.");
            }
            inputs.add(new Portion(ref, amount));
        }
        return inputs;
    }

    private static List<Product> readOutputs(List<Map<String, Object>> entries) {
        List<Product> outputs = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            Object itemText = entry.get("item");
            // Outputs are maps rather than strings, so each one needs a string under the item key.
            if (!(itemText instanceof String text)) {
                throw new IllegalArgumentException("An output has no item.");
            }
            ItemRef ref = ItemRef.parse(text).orElseThrow(
                    () -> new IllegalArgumentException("Bad output '" + text + "'."));
            // A missing or non-numeric amount becomes 1 and chance becomes 1.0. An amount of 2.7
            // is cut to 2, and the Product constructor rejects an amount below 1 or a chance
            // outside 0 to 1.
            int amount = entry.get("amount") instanceof Number number ? number.intValue() : 1;
            double chance = entry.get("chance") instanceof Number number ? number.doubleValue() : 1.0;
            outputs.add(new Product(ref, amount, chance));
        }
        return outputs;
    }

    /**
     * Returning 0 instead of throwing lets the caller report the bad amount together with the
     * whole entry.
     */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * With a null logger, skipped entries are dropped silently.
     */
    private static void warn(Logger log, String message) {
        if (log != null) {
            log.warning("processes.yml: " + message);
        }
    }
}

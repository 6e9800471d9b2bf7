package io.corefactory.core.process;

import java.util.List;

/**
 * The runtime state of one built machine: its slots and where it stands in the current process.
 *
 * <p>The slot lists hold the caller's slot objects, so changes the process makes to them are
 * seen by the caller.
 */
public final class MachineState {

    private final String machineId;
    private final List<Stack> inputs;
    private final List<Stack> outputs;
    private final List<Stack> fuel;

    private String processId;
    private int progress;
    /** A finished cycle waiting for room in the output slots. */
    private List<Portion> pending;

    public MachineState(String machineId, List<Stack> inputs, List<Stack> outputs, List<Stack> fuel) {
        this.machineId = machineId;
        // The slot lists are copied, so the set of slots a machine has is fixed and null slots
        // throw. The slot objects themselves stay shared.
        this.inputs = List.copyOf(inputs);
        this.outputs = List.copyOf(outputs);
        this.fuel = List.copyOf(fuel);
    }

    public String machineId() {
        return machineId;
    }

    public List<Stack> inputs() {
        return inputs;
    }

    public List<Stack> outputs() {
        return outputs;
    }

    public List<Stack> fuel() {
        return fuel;
    }

    /** The running process, or nothing when the machine stands idle. */
    public String processId() {
        return processId;
    }

    /** Finished ticks of the current process. */
    public int progress() {
        return progress;
    }

    /** The finished products waiting for room, or nothing when nothing is waiting. */
    public List<Portion> pending() {
        return pending;
    }

    /** Begins a fresh cycle. */
    public void start(String process) {
        this.processId = process;
        this.progress = 0;
        // Clearing pending means a new cycle never delivers the roll of an earlier one.
        this.pending = null;
    }

    /** Resumes a saved cycle, keeping its progress; negative progress counts as 0. */
    public void restore(String process, int ticksRun) {
        this.processId = process;
        this.progress = Math.max(0, ticksRun);
        // A restored cycle has no parked products, so a finished one rolls again on its next tick.
        this.pending = null;
    }

    /** Back to idle. */
    public void stop() {
        this.processId = null;
        this.progress = 0;
        this.pending = null;
    }

    /**
     * Package-private so only the engine moves progress.
     */
    void advance() {
        progress++;
    }

    void setPending(List<Portion> products) {
        // Copied so that a later change to the rolled list cannot alter the parked products.
        this.pending = List.copyOf(products);
    }
}

package io.corefactory.core.process;

/**
 * One kind of machine: how many slots it has and what kind of block hosts it.
 *
 * <p>Slot counts keep processes honest: a process can only use as many distinct inputs and
 * outputs as its machine has slots for.
 */
public record Machine(String id, String name, String host,
        int inputSlots, int outputSlots, int fuelSlots, int powerW) {

    /**
     * Zero slots are allowed here. The catalog then skips any process that needs an input or
     * output slot on this machine.
     */
    public Machine {
        if (inputSlots < 0 || outputSlots < 0 || fuelSlots < 0) {
            throw new IllegalArgumentException("Machine " + id + " has a negative slot count.");
        }
        if (powerW < 0) {
            throw new IllegalArgumentException("Machine " + id + " has a negative power demand.");
        }
    }

    /** A machine without a power demand. */
    public Machine(String id, String name, String host,
            int inputSlots, int outputSlots, int fuelSlots) {
        this(id, name, host, inputSlots, outputSlots, fuelSlots, 0);
    }
}

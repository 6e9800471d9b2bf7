package io.corefactory.paper.machine;

import io.corefactory.core.process.Machine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Where a machine's items live in its barrel: inputs from the front, then outputs, then fuel.
 */
public final class MachineSlots {

    /**
     * Declared in barrel order: start() and roleAt rely on inputs, outputs, fuel following each
     * other.
     */
    public enum Role {
        INPUT, OUTPUT, FUEL
    }

    /** The slots in one barrel. */
    public static final int BARREL_SIZE = 27;

    public static final String HOST = "BARREL";

    private final int inputs;
    private final int outputs;
    private final int fuel;

    public MachineSlots(int inputs, int outputs, int fuel) {
        if (inputs < 0 || outputs < 0 || fuel < 0) {
            throw new IllegalArgumentException("A machine cannot have a negative number of slots.");
        }
        // The three roles together must fit in one barrel, so every index stays below BARREL_SIZE.
        if (inputs + outputs + fuel > BARREL_SIZE) {
            throw new IllegalArgumentException("A machine needs " + (inputs + outputs + fuel)
                    + " barrel slots and a barrel has " + BARREL_SIZE + ".");
        }
        this.inputs = inputs;
        this.outputs = outputs;
        this.fuel = fuel;
    }

    public static MachineSlots of(Machine machine) {
        return new MachineSlots(machine.inputSlots(), machine.outputSlots(), machine.fuelSlots());
    }

    /** A drill: no inputs, no fuel, only outputs. */
    public static MachineSlots drill(int outputs) {
        return new MachineSlots(0, outputs, 0);
    }

    public int count(Role role) {
        return switch (role) {
            case INPUT -> inputs;
            case OUTPUT -> outputs;
            case FUEL -> fuel;
        };
    }

    /** The barrel slot of the role's pane. Inputs take the front, then outputs, then fuel. */
    public int barrelIndex(Role role, int index) {
        // The index counts within the role. With 2 inputs, 1 output and 1 fuel, OUTPUT 0 is barrel
        // slot 2 and FUEL 0 is slot 3.
        if (index < 0 || index >= count(role)) {
            throw new IndexOutOfBoundsException(role + " slot " + index + " of " + count(role));
        }
        return start(role) + index;
    }

    /** The barrel slots of the role, in pane order. */
    public List<Integer> indexes(Role role) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < count(role); i++) {
            indexes.add(barrelIndex(role, i));
        }
        return List.copyOf(indexes);
    }

    /** The role a barrel slot belongs to, if any. */
    public Optional<Role> roleAt(int barrelIndex) {
        if (barrelIndex < 0 || barrelIndex >= used()) {
            return Optional.empty();
        }
        for (Role role : Role.values()) {
            // A role with no slots has an empty range here, so its slot goes to the next role that
            // holds it.
            if (barrelIndex >= start(role) && barrelIndex < start(role) + count(role)) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }

    public int indexAt(int barrelIndex) {
        // -1 for a slot no role claims.
        return roleAt(barrelIndex).map(role -> barrelIndex - start(role)).orElse(-1);
    }

    /** The slots from the front that the machine claims. The rest belong to no pane. */
    public int used() {
        // With 2 inputs, 1 output and 1 fuel this is 4; slots 4 to 26 are left alone.
        return inputs + outputs + fuel;
    }

    /** Whether a container this size holds all of the machine's slots. */
    public boolean fits(int inventorySize) {
        return used() <= inventorySize;
    }

    private int start(Role role) {
        return switch (role) {
            case INPUT -> 0;
            case OUTPUT -> inputs;
            case FUEL -> inputs + outputs;
        };
    }
}

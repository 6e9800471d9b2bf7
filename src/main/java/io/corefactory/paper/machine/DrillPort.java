package io.corefactory.paper.machine;

import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.Port;
import io.corefactory.core.logistics.PortItems;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The drill as a port: the network takes the outputs out of the
 * drill's menu one item at a time, and nothing goes in this way.
 */
public final class DrillPort implements Port {

    private final List<Stack> outputs;

    public DrillPort(List<Stack> outputs) {
        // Only the list is copied; its stacks are the menu's own, so takeOutput draws items
        // straight out of the menu.
        this.outputs = List.copyOf(Objects.requireNonNull(outputs, "outputs"));
    }

    /**
     * A port over the machine, when it is a drill whose barrel
     * inventory is not empty and whose menu has nothing pending.
     */
    public static Optional<DrillPort> of(PlacedMachine machine) {
        if (machine.drill() == null) {
            return Optional.empty();
        }
        MachineMenu menu = machine.menu();
        // A drill with an empty barrel inventory or pending menu state gets no port, so the
        // network takes nothing then.
        if (menu.barrel().inventory().isEmpty() || menu.hasPending()) {
            return Optional.empty();
        }
        return Optional.of(new DrillPort(menu.outputs()));
    }

    @Override
    public boolean accepts(Item item) {
        return false;
    }

    @Override
    public void accept(Item item) {
        throw new IllegalStateException("a drill takes no items through a port: it has no input slots");
    }

    @Override
    public Item peekOutput() {
        Stack stack = firstOutput();
        return stack == null ? null : PortItems.itemOf(stack.ref());
    }

    @Override
    public Item takeOutput() {
        Stack stack = firstOutput();
        if (stack == null) {
            return null;
        }
        ItemRef ref = stack.ref();
        // firstOutput only returns stacks with count at least 1, so this never goes below zero.
        stack.set(ref, stack.count() - 1);
        return PortItems.itemOf(ref);
    }

    @Override
    public int storedCount() {
        int total = 0;
        for (Stack stack : outputs) {
            total += stack.count();
        }
        return total;
    }

    private Stack firstOutput() {
        for (Stack stack : outputs) {
            // A stack with a count but no ref is passed over, since it names no item to hand out.
            if (stack.count() > 0 && stack.ref() != null) {
                return stack;
            }
        }
        return null;
    }
}

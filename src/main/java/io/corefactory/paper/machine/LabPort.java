/*
 * Exposes a machine's input, fuel and output stacks as a logistics port that moves one item per
 * call. Each incoming item is classed as input or fuel by the two predicates.
 * HopperRules.insertionSlot then picks a slot in that class from its current refs and counts,
 * guided by the processes. Output drains one item at a time from the first non-empty output stack.
 */
package io.corefactory.paper.machine;

import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.Port;
import io.corefactory.core.logistics.PortItems;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.ProcessDefinition;
import io.corefactory.core.process.Stack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * A placed machine's slots as a logistics {@code Port}, taking one item at a time through the
 * placement rules of {@link HopperRules}.
 */
public final class LabPort implements Port {

    private final List<Stack> inputs;
    private final List<Stack> fuel;
    private final List<Stack> outputs;
    private final Predicate<ItemRef> takesInput;
    private final Predicate<ItemRef> takesFuel;
    private final ToIntFunction<ItemRef> limit;
    private final List<ProcessDefinition> processes;

    /** A port without fuel slots. */
    public LabPort(List<Stack> inputs, List<Stack> outputs, Predicate<ItemRef> takesInput,
            ToIntFunction<ItemRef> limit) {
        // With takesFuel always false, roleOf never yields FUEL, so the empty fuel list is never
        // chosen.
        this(inputs, List.of(), outputs, takesInput, ref -> false, limit);
    }

    /** A port with input and fuel slots and no processes to place by. */
    public LabPort(List<Stack> inputs, List<Stack> fuel, List<Stack> outputs,
            Predicate<ItemRef> takesInput, Predicate<ItemRef> takesFuel, ToIntFunction<ItemRef> limit) {
        // With no processes insertionSlot finds no ingredients, so a new item goes to a non-full
        // stack of the same item, else to the first slot with no ref.
        this(inputs, fuel, outputs, takesInput, takesFuel, limit, List.of());
    }

    /** A port whose slot placement follows the given processes. */
    public LabPort(List<Stack> inputs, List<Stack> fuel, List<Stack> outputs,
            Predicate<ItemRef> takesInput, Predicate<ItemRef> takesFuel, ToIntFunction<ItemRef> limit,
            Collection<ProcessDefinition> processes) {
        // List.copyOf fixes which stacks belong to each class and rejects null elements; the Stack
        // objects themselves are kept, so placements and takes write to the caller's stacks.
        this.inputs = List.copyOf(Objects.requireNonNull(inputs, "inputs"));
        this.fuel = List.copyOf(Objects.requireNonNull(fuel, "fuel"));
        this.outputs = List.copyOf(Objects.requireNonNull(outputs, "outputs"));
        this.takesInput = Objects.requireNonNull(takesInput, "takesInput");
        this.takesFuel = Objects.requireNonNull(takesFuel, "takesFuel");
        this.limit = Objects.requireNonNull(limit, "limit");
        this.processes = List.copyOf(Objects.requireNonNull(processes, "processes"));
    }

    /**
     * The port of a placed machine; empty for a drill, for a machine whose barrel inventory is
     * empty, and while the menu has a pending change.
     */
    public static Optional<LabPort> of(PlacedMachine placed, ItemRefs items) {
        if (placed.drill() != null) {
            return Optional.empty();
        }
        MachineMenu menu = placed.menu();
        if (menu.barrel().inventory().isEmpty() || menu.hasPending()) {
            return Optional.empty();
        }
        return Optional.of(new LabPort(menu.inputs(), menu.fuel(), menu.outputs(),
                ref -> menu.accepts(ref, MachineLayout.Kind.INPUT),
                ref -> menu.accepts(ref, MachineLayout.Kind.FUEL), items::limit, menu.recipes()));
    }

    @Override
    public boolean accepts(Item item) {
        return stackFor(PortItems.refOf(item)).isPresent();
    }

    @Override
    public void accept(Item item) {
        ItemRef ref = PortItems.refOf(item);
        Optional<Stack> slot = stackFor(ref);
        // accepts and accept share stackFor, so an item that fits nowhere, or that the chosen
        // stack refuses, ends in an exception rather than being dropped.
        if (slot.isEmpty()
                || !HopperTransfer.placeOne(1, slot.get(), ref, limit.applyAsInt(ref))) {
            throw new IllegalStateException("the lab tool does not take " + item.id());
        }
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
        ItemRef product = stack.ref();
        // Takes exactly one item: a stack of 3 becomes 2 and the product is returned; at 1 it
        // drops to 0, after which firstOutput skips this stack.
        stack.set(product, stack.count() - 1);
        return PortItems.itemOf(product);
    }

    @Override
    public int storedCount() {
        int total = 0;
        for (Stack stack : inputs) {
            total += stack.count();
        }
        for (Stack stack : fuel) {
            total += stack.count();
        }
        for (Stack stack : outputs) {
            total += stack.count();
        }
        return total;
    }

    private Optional<Stack> stackFor(ItemRef ref) {
        Optional<MachineSlots.Role> role = HopperRules.roleOf(takesInput, takesFuel, ref);
        if (role.isEmpty()) {
            return Optional.empty();
        }
        // Input outranks fuel in roleOf, so an item that both predicates accept only ever lands in
        // an input slot.
        List<Stack> slots = role.get() == MachineSlots.Role.FUEL ? fuel : inputs;
        OptionalInt at = positionIn(slots, ref);
        return at.isPresent() ? Optional.of(slots.get(at.getAsInt())) : Optional.empty();
    }

    private OptionalInt positionIn(List<Stack> slots, ItemRef ref) {
        // The ref and count lists mirror the slots in order, so the index insertionSlot returns
        // maps back to the same Stack.
        List<ItemRef> kinds = new ArrayList<>();
        List<Integer> amounts = new ArrayList<>();
        for (Stack stack : slots) {
            kinds.add(stack.ref());
            amounts.add(stack.count());
        }
        // The cap is the incoming ref's limit; a stack of the same item below it is reused before
        // any empty slot.
        return HopperRules.insertionSlot(kinds, amounts, ref, limit.applyAsInt(ref), processes);
    }

    private Stack firstOutput() {
        for (Stack stack : outputs) {
            // A stack counts as holding output only with both a positive count and a ref.
            if (stack.count() > 0 && stack.ref() != null) {
                return stack;
            }
        }
        return null;
    }

}

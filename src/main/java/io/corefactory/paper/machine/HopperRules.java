package io.corefactory.paper.machine;

import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Portion;
import io.corefactory.core.process.ProcessDefinition;
import io.corefactory.core.process.ProcessEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Hopper transfer rules as pure functions of plain {@code ItemRef}s. The inventory itself stays with
 * the caller; this only decides.
 */
public final class HopperRules {

    /** The outcome of a transfer decision. */
    public enum Action {
        /** Into an input slot. */
        PUT_INPUT,
        /** Into a fuel slot. */
        PUT_FUEL,
        /** Out of the output slot, into the container. */
        TAKE_OUTPUT,
        /** Leave the item alone. */
        REFUSE
    }

    private HopperRules() {}

    /** Which slot class an item fits into, or empty if the machine does not take it. */
    public static Optional<MachineSlots.Role> roleOf(Predicate<ItemRef> takesInput, boolean takesFuel,
            ItemRef item) {
        // With the boolean form, nothing counts as fuel when takesFuel is false, and the FUEL set
        // is only consulted when it is true.
        return roleOf(takesInput, ref -> takesFuel && ProcessEngine.FUEL.contains(ref), item);
    }

    /** Which slot class an item fits into. Input outranks fuel. */
    public static Optional<MachineSlots.Role> roleOf(Predicate<ItemRef> takesInput, Predicate<ItemRef> takesFuel,
            ItemRef item) {
        // Input is tested first, so an item that is both an input and a fuel always goes to an
        // input slot.
        if (takesInput.test(item)) {
            return Optional.of(MachineSlots.Role.INPUT);
        }
        if (takesFuel.test(item)) {
            return Optional.of(MachineSlots.Role.FUEL);
        }
        return Optional.empty();
    }

    /**
     * The slot an item lands in, given the held items and their stack sizes, or empty when it does
     * not fit. A non-full slot that already holds the item comes first. When the slots can hold every
     * ingredient, an empty slot whose position matches the item's ingredient position comes next,
     * then an empty slot past the ingredient positions. Otherwise the first empty slot is used, as
     * long as that still leaves room for the partners of a multi-input recipe.
     */
    public static OptionalInt insertionSlot(List<ItemRef> held, List<Integer> counts, ItemRef item,
            int maxStack, Collection<ProcessDefinition> processes) {
        // Topping up a non-full stack of the same item beats any empty slot, even one kept for
        // another ingredient. counts must run parallel to held.
        for (int slot = 0; slot < held.size(); slot++) {
            if (item.equals(held.get(slot)) && counts.get(slot) < maxStack) {
                return OptionalInt.of(slot);
            }
        }
        List<ItemRef> ingredients = ingredientsOf(processes);
        // When there are enough slots, each ingredient owns the slot at its own position.
        if (ingredients.size() > held.size()) {
            // More ingredients than slots: an item may only take an empty slot while its recipe
            // partners could still find one.
            return emptySlotKeptFor(held, item, processes) ? firstEmpty(held) : OptionalInt.empty();
        }
        for (int slot = 0; slot < held.size(); slot++) {
            // Example: ingredients [A, B] and three empty slots. A goes to slot 0, B to slot 1,
            // and anything else to slot 2. If A's slot holds something else, A falls through to
            // slot 2.
            if (held.get(slot) == null && slot < ingredients.size() && item.equals(ingredients.get(slot))) {
                return OptionalInt.of(slot);
            }
        }
        for (int slot = 0; slot < held.size(); slot++) {
            if (held.get(slot) == null && slot >= ingredients.size()) {
                return OptionalInt.of(slot);
            }
        }
        // This is reached when no empty slot is left past the ingredient positions.
        return OptionalInt.empty();
    }

    /** Every distinct ingredient the processes consume, in first-seen order. */
    private static List<ItemRef> ingredientsOf(Collection<ProcessDefinition> processes) {
        // LinkedHashSet drops duplicates and keeps first-seen order, which fixes the slot position
        // of each ingredient.
        Set<ItemRef> ingredients = new LinkedHashSet<>();
        for (ProcessDefinition process : processes) {
            for (Portion input : process.inputs()) {
                ingredients.add(input.ref());
            }
        }
        return new ArrayList<>(ingredients);
    }

    /**
     * Whether {@code item} may take an empty slot. True when the item is in no recipe with two or
     * more inputs, or when some such recipe could still fit all its missing partners into the empty
     * slots left after the item lands.
     */
    private static boolean emptySlotKeptFor(List<ItemRef> held, ItemRef item, Collection<ProcessDefinition> processes) {
        // Example: recipe {A, B}, nothing held. With two empty slots, one partner is missing and 1
        // < 2, so A may land. With one empty slot, 1 < 1 fails and A is refused, so B keeps the
        // slot.
        long empty = held.stream().filter(Objects::isNull).count();
        boolean pairsTogether = false;
        for (ProcessDefinition process : processes) {
            Set<ItemRef> ingredients = process.inputs().stream()
                    .map(Portion::ref)
                    .collect(Collectors.toSet());
            // Inputs are a set, so repeated portions of one item count once. A recipe with a
            // single distinct input reserves nothing.
            if (!ingredients.contains(item) || ingredients.size() < 2) {
                continue;
            }
            pairsTogether = true;
            long stillEmpty = ingredients.stream()
                    .filter(ref -> !item.equals(ref) && !held.contains(ref)).count();
            if (stillEmpty < empty) {
                return true;
            }
        }
        // False only when the item is in some multi-input recipe and none of them leaves room for
        // its partners.
        return !pairsTogether;
    }

    /** Placement without recipe knowledge: a non-full slot holding the item, else the first empty one. */
    public static OptionalInt insertionSlot(List<ItemRef> held, List<Integer> counts, ItemRef item, int maxStack) {
        for (int slot = 0; slot < held.size(); slot++) {
            if (item.equals(held.get(slot)) && counts.get(slot) < maxStack) {
                return OptionalInt.of(slot);
            }
        }
        return firstEmpty(held);
    }

    private static OptionalInt firstEmpty(List<ItemRef> held) {
        for (int slot = 0; slot < held.size(); slot++) {
            if (held.get(slot) == null) {
                return OptionalInt.of(slot);
            }
        }
        return OptionalInt.empty();
    }

    /** Inflow: the item goes to its slot class when it has one and a slot was found. */
    public static Action intake(Optional<MachineSlots.Role> role, boolean fits) {
        if (role.isEmpty() || !fits) {
            return Action.REFUSE;
        }
        // Any role other than FUEL is treated as input.
        return role.get() == MachineSlots.Role.FUEL ? Action.PUT_FUEL : Action.PUT_INPUT;
    }

    /** Whether an item is an output of any of the processes. */
    public static boolean isProduct(ItemRef item, Collection<ProcessDefinition> processes) {
        return processes.stream()
                .flatMap(process -> process.outputs().stream())
                .anyMatch(product -> product.ref().equals(item));
    }

    /** Outflow: the output leaves only when it holds an item and the destination takes it. */
    public static Action outflow(boolean hasProduct, boolean destinationFits) {
        return hasProduct && destinationFits ? Action.TAKE_OUTPUT : Action.REFUSE;
    }
}

package io.corefactory.core.logistics;

import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Stacking rules for a fixed slot inventory.
 * <p>
 * A slot either holds one ref up to its stack limit, or it is empty.
 */
public final class StorageRules {

    private StorageRules() {
    }

    /** How many more items of this ref fit, including empty slots. */
    public static int room(int itemLimit, List<Stack> stacks, ItemRef item) {
        requireLimit(itemLimit);
        Objects.requireNonNull(stacks, "stacks");
        Objects.requireNonNull(item, "item");
        int room = 0;
        for (var stack : stacks) {
            // An empty slot adds the full limit. Example with limit 10: slots holding 7 of this
            // ref, nothing, and 3 of another ref give 3 + 10 + 0 = 13.
            room += slotRoom(itemLimit, Objects.requireNonNull(stack, "stack"), item);
        }
        return room;
    }

    /** Whether one more item of this ref fits anywhere. */
    public static boolean accepts(int itemLimit, List<Stack> stacks, ItemRef item) {
        return slotFor(itemLimit, stacks, item).isPresent();
    }

    /**
     * The slot one item of this ref goes into: the first one already holding the ref if it has
     * room, otherwise the first empty slot.
     */
    public static OptionalInt slotFor(int itemLimit, List<Stack> stacks, ItemRef item) {
        requireLimit(itemLimit);
        Objects.requireNonNull(stacks, "stacks");
        Objects.requireNonNull(item, "item");

        // Topping up a partial stack of the same ref comes first, so one ref fills its existing
        // slots before opening a new one.
        for (int i = 0; i < stacks.size(); i++) {
            var stack = Objects.requireNonNull(stacks.get(i), "stack");
            if (stack.count() > 0 && item.equals(stack.ref()) && stack.count() < itemLimit) {
                return OptionalInt.of(i);
            }
        }
        // Nulls were already rejected by the first pass, which visits every slot before this one
        // runs. A count of zero or less means empty, whatever ref the slot still names.
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).count() <= 0) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /** Put one item of this ref into the stack; returns whether it fit. */
    public static boolean insertOne(Stack slot, ItemRef item, int limit) {
        var before = slot.ref();
        var count = slot.count();
        // An empty slot takes any ref, a non-empty one only the same ref, and never past the
        // limit.
        if (count < limit && (count <= 0 || item.equals(before))) {
            slot.set(item, count + 1);
            // The values are read back because the slot may not store them as given.
            if (slot.count() == count + 1 && item.equals(slot.ref())) {
                return true;
            }
            // The slot did not take the change; restore what it held.
            slot.set(before, count);
            return false;
        }
        return false;
    }

    /** Remove one item of this ref; returns whether one was there. */
    public static boolean takeOne(Stack slot, ItemRef item) {
        var before = slot.ref();
        var count = slot.count();
        if (count > 0 && item.equals(before)) {
            slot.set(item, count - 1);
            // At zero the ref is not compared, since a slot may drop its ref once empty.
            if (slot.count() == count - 1 && (count == 1 || item.equals(slot.ref()))) {
                return true;
            }
            // The slot did not take the change; restore what it held.
            slot.set(before, count);
            return false;
        }
        return false;
    }

    private static int slotRoom(int itemLimit, Stack stack, ItemRef item) {
        if (stack.count() <= 0) {
            return itemLimit;
        }
        // Clamped so that a count above the limit yields no room rather than negative room.
        return item.equals(stack.ref()) ? Math.max(0, itemLimit - stack.count()) : 0;
    }

    private static void requireLimit(int itemLimit) {
        // With a limit of at least 1, an empty slot always offers room.
        if (itemLimit < 1) {
            throw new IllegalArgumentException("the stack limit must be at least 1: " + itemLimit);
        }
    }
}

package io.corefactory.core.logistics;

import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.function.ToIntFunction;

/**
 * Item-port adapter for a crafter's 3x3 grid. Automation may put an input into an enabled slot
 * already holding that matching ref, preferring the least-filled partial stack below the item's
 * per-stack cap; otherwise it may fill one enabled empty grid slot. Automation may extract from
 * any enabled occupied grid slot.
 */
public final class CrafterGrid implements Port {

    public static final int SLOTS = 9;

    private final List<Stack> slots;
    private final boolean[] disabled;
    private final ToIntFunction<ItemRef> limit;

    /**
     * @param limit resolves a ref's per-stack capacity.
     *        Enabled occupied slots below their stack limit are strict fill targets before an
     *        empty grid slot is used. Disabled slots are neither input targets nor output sources.
     */
    public CrafterGrid(List<Stack> slots, boolean[] disabled, ToIntFunction<ItemRef> limit) {
        Objects.requireNonNull(slots, "slots");
        Objects.requireNonNull(disabled, "disabled");
        Objects.requireNonNull(limit, "limit");
        // Both the slot list and the flag array must have exactly nine entries, so any index valid
        // for one is valid for the other.
        if (slots.size() != SLOTS || disabled.length != SLOTS) {
            throw new IllegalArgumentException("a crafter has " + SLOTS
                + " slots, not " + slots.size() + " with " + disabled.length + " flags");
        }
        // Copies the list and the flag array, so later changes by the caller do not alter which
        // slots exist or are disabled. The Stack elements are the same objects, not copies.
        this.slots = List.copyOf(slots);
        this.disabled = disabled.clone();
        this.limit = limit;
    }

    @Override public boolean accepts(Item item) {
        return slotFor(PortItems.refOf(item)).isPresent();
    }

    @Override public void accept(Item item) {
        ItemRef ref = PortItems.refOf(item);
        OptionalInt index = slotFor(ref);
        // slotFor has already checked for room, so a refused insert here means the grid changed
        // between the two checks. It is thrown, not silently dropped.
        if (index.isEmpty() || !StorageRules.insertOne(
            slots.get(index.getAsInt()), ref, limit.applyAsInt(ref))) {
            throw new IllegalStateException("the crafter does not take " + item.id());
        }
    }

    @Override public Item peekOutput() {
        OptionalInt index = takeableSlot();
        return index.isEmpty() ? null : PortItems.itemOf(slots.get(index.getAsInt()).ref());
    }

    @Override public Item takeOutput() {
        OptionalInt index = takeableSlot();
        if (index.isEmpty()) return null;
        Stack stack = slots.get(index.getAsInt());
        ItemRef ref = stack.ref();
        if (!StorageRules.takeOne(stack, ref)) {
            throw new IllegalStateException("the crafter did not give " + ref.name());
        }
        return PortItems.itemOf(ref);
    }

    @Override public int storedCount() {
        int count = 0;
        for (Stack slot : slots) count += slot.count();
        return count;
    }

    /**
     * Output always comes from the lowest-index enabled slot with a positive count and a ref, so
     * extraction follows grid order.
     */
    private OptionalInt takeableSlot() {
        for (int index = 0; index < SLOTS; index++) {
            Stack slot = slots.get(index);
            if (!disabled[index] && slot.count() > 0 && slot.ref() != null) {
                return OptionalInt.of(index);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Example: with a cap of 64, matching slots holding 10 and 3, and a third matching slot at 64,
     * the slot with 3 wins and the full one is skipped. The first enabled empty slot is used only
     * when no partial match exists.
     */
    private OptionalInt slotFor(ItemRef ref) {
        int stackLimit = limit.applyAsInt(ref);
        int partial = -1;
        int partialCount = Integer.MAX_VALUE;
        for (int index = 0; index < SLOTS; index++) {
            Stack slot = slots.get(index);
            int count = slot.count();
            // The strict less-than means ties go to the lowest index.
            if (!disabled[index] && count > 0 && count < stackLimit
                && count < partialCount && ref.equals(slot.ref())) {
                partial = index;
                partialCount = count;
            }
        }
        if (partial >= 0) return OptionalInt.of(partial);

        for (int index = 0; index < SLOTS; index++) {
            // A count of zero or less counts as empty, whatever ref the slot still holds.
            if (!disabled[index] && slots.get(index).count() <= 0) {
                return OptionalInt.of(index);
            }
        }
        return OptionalInt.empty();
    }
}

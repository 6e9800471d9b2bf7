package io.corefactory.core.drill;

import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;

import java.util.List;

/**
 * The ore drill's output slots: an amount goes in whole or not at all.
 */
public final class DrillStorage {

    private DrillStorage() {
    }

    /**
     * The total amount of {@code ref} the slots can still take: the room of its open stacks plus one
     * full stack ({@code stackLimit}, at least 1) per empty slot.
     */
    public static int room(List<Stack> slots, ItemRef ref, int stackLimit) {
        // A stack limit of 0 or below counts as 1.
        int limit = Math.max(1, stackLimit);
        int room = 0;
        for (Stack slot : slots) {
            // A slot with a count of 0 counts as empty, whatever ref it still holds.
            ItemRef held = slot.count() > 0 ? slot.ref() : null;
            if (held == null) {
                room += limit;
            } else if (ref != null && ref.equals(held)) {
                room += Math.max(0, limit - slot.count());
            }
        }
        return room;
    }

    /**
     * Adds {@code amount} of {@code ref} whole — top up matching stacks first, fill the empty slots
     * second — or changes nothing and returns false when it does not fit.
     *
     * @return true when the whole amount went in, false when nothing did
     */
    public static boolean add(List<Stack> slots, ItemRef ref, int amount, int stackLimit) {
        // Room is checked before anything is written, so the two passes below never run short and
        // nothing goes in partway. An amount below 1 is refused.
        if (amount < 1 || room(slots, ref, stackLimit) < amount) {
            return false;
        }
        int limit = Math.max(1, stackLimit);
        int left = amount;
        for (Stack slot : slots) {
            ItemRef held = slot.count() > 0 ? slot.ref() : null;
            if (left > 0 && ref.equals(held) && slot.count() < limit) {
                int added = Math.min(limit - slot.count(), left);
                slot.set(ref, slot.count() + added);
                left -= added;
            }
        }
        // Empty slots are filled in slot order after all the top-ups. With a limit of 64, a stack
        // of 60 and an add of 10, the stack reaches 64 and the first empty slot takes 6.
        for (Stack slot : slots) {
            if (left > 0 && slot.count() == 0) {
                int added = Math.min(limit, left);
                slot.set(ref, added);
                left -= added;
            }
        }
        return true;
    }

    /** The total amount held across the slots. */
    public static int stored(List<Stack> slots) {
        int total = 0;
        for (Stack slot : slots) {
            // Negative counts add nothing to the total.
            total += Math.max(0, slot.count());
        }
        return total;
    }
}

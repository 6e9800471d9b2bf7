package io.corefactory.paper.machine;

import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;

import java.util.List;

/**
 * The pure decisions behind inventory moves into a machine's slots: whether a
 * hotbar swap is allowed, and how many items actually land on the stacks.
 */
final class SlotMoves {
    /** Hotbar keys are 0 through this many minus one. */
    private static final int HOTBAR_KEYS = 9;

    private SlotMoves() {}

    /** Whether a button is a hotbar key that can name a source stack. */
    static boolean isHotbarKey(int button) {
        // Any button outside 0 to 8, including negative ones, is not a hotbar key.
        return button >= 0 && button < HOTBAR_KEYS;
    }

    /**
     * Whether a hotbar swap into a slot is allowed: only into input and fuel
     * slots, only from a hotbar key, and only when the item is accepted.
     */
    static boolean hotbarSwapAllowed(MachineLayout.Kind kind, int hotbarButton, boolean accepted) {
        boolean takesItems = kind == MachineLayout.Kind.INPUT || kind == MachineLayout.Kind.FUEL;
        return takesItems && isHotbarKey(hotbarButton) && accepted;
    }

    /**
     * Spreads up to {@code amount} items of a ref over the stacks and returns
     * how many landed; the caller returns the rest. Merging over empty slots
     * is two passes so a half-full stack fills before a fresh one is opened.
     */
    static int insert(List<Stack> targets, ItemRef ref, int amount, int limit) {
        int added = 0;
        for (Stack slot : targets) {
            // Slots holding another item or already at the limit are passed over in the first
            // pass.
            if (added >= amount || !ref.equals(slot.ref()) || slot.count() >= limit) {
                continue;
            }
            added += fill(slot, ref, Math.min(limit - slot.count(), amount - added));
        }
        for (Stack slot : targets) {
            if (added >= amount || slot.ref() != null) {
                continue;
            }
            // Example: limit 64, amount 10, stacks holding 60 of the ref, empty, empty. The first
            // pass adds 4, the second puts 6 into the first empty slot, the last stays empty, and
            // 10 is returned.
            added += fill(slot, ref, Math.min(limit, amount - added));
        }
        return added;
    }

    /** Sets a stack to whatever it now holds and reports the portion that took. */
    private static int fill(Stack slot, ItemRef ref, int room) {
        int before = slot.count();
        slot.set(ref, before + room);
        // Counts what the stack holds after set, so a stack that keeps less than asked reports
        // only the part that took.
        return slot.count() - before;
    }
}

package io.corefactory.paper.machine;

import io.corefactory.core.logistics.StorageRules;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;

/**
 * Hopper transfer as pure moves: one item enters or leaves a slot.
 */
final class HopperTransfer {
    private HopperTransfer() {}

    /**
     * Places one item, but only when exactly one was moved.
     *
     * @param accepted items moved by the transfer
     * @param slot the slot the item goes into
     * @param item the item that was offered
     * @param maxStack the slot's cap
     * @return true when the item was placed
     */
    static boolean placeOne(int accepted, Stack slot, ItemRef item, int maxStack) {
        // The && short-circuits, so with any other accepted count the slot is never touched.
        return accepted == 1 && insertOne(slot, item, maxStack);
    }

    /**
     * Put one item into a slot.
     *
     * @return true when the slot accepted it
     */
    static boolean insertOne(Stack slot, ItemRef item, int maxStack) {
        // The result is whatever StorageRules reports for the slot and cap.
        return StorageRules.insertOne(slot, item, maxStack);
    }

    /**
     * Take one item out of a slot.
     *
     * @return true when an item came out
     */
    static boolean takeOne(Stack slot, ItemRef item) {
        return StorageRules.takeOne(slot, item);
    }
}

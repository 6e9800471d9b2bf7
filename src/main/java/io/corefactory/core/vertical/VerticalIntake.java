package io.corefactory.core.vertical;

import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.Port;

import java.util.List;
import java.util.Objects;

/**
 * Feeds a tower: moves the item a source offers into the tower's input end.
 */
public final class VerticalIntake {

    private VerticalIntake() {
    }

    /**
     * Moves the item offered by {@code source} into the tower's first block, if the block
     * has room.
     *
     * @param carry            the tower's vertical carry
     * @param items            the item stored at each list index, kept in step
     *                         with {@code carry}
     * @param capacityPerBlock the tower's per-block capacity
     * @param source           the port the item is taken from
     * @return the taken item, or {@code null} when nothing entered
     */
    public static Item pull(VerticalCarry carry, List<Item> items, int capacityPerBlock, Port source) {
        Objects.requireNonNull(source, "source");
        // Room is checked before taking, so an item is never taken from the source without a slot
        // waiting for it.
        if (carry.slotFor(0, capacityPerBlock) < 0 || source.peekOutput() == null) {
            return null;
        }
        Item taken = source.takeOutput();
        if (taken == null) {
            // The source gave nothing despite the peek.
            return null;
        }
        // place finds the same slot the check just found. The item is inserted at that index, so
        // items stays index-aligned with the carry.
        items.add(carry.place(0, capacityPerBlock), taken);
        return taken;
    }
}

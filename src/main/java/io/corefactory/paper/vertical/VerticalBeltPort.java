/*
 * Exposes one belt's share of a tower as a Port. Inserting asks the carry for a slot inside this
 * block, then puts the item into the shared list at that same index. Output reads this block's
 * index from the carry, checks it against PickRule and the permission supplier, and then returns
 * or removes the item.
 */
package io.corefactory.paper.vertical;

import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.PickRule;
import io.corefactory.core.logistics.Port;
import io.corefactory.core.vertical.VerticalCarry;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * One belt's view of the shared tower, bounded to its own cell.
 *
 * <p>The carry tracks slot positions and the list holds the items at the same
 * indices; every operation is limited to the slots of this belt's block.
 */
final class VerticalBeltPort implements Port {
    private final VerticalCarry carry;
    private final List<Item> items;
    private final int block;
    private final int capacity;
    /**
     * Checked again on every peek and take, so a change in permission applies at once, not only
     * when the port is built.
     */
    private final BooleanSupplier takePermitted;

    VerticalBeltPort(VerticalCarry carry, List<Item> items, int block, int capacity,
            BooleanSupplier takePermitted) {
        this.carry = carry;
        this.items = items;
        this.block = block;
        this.capacity = capacity;
        this.takePermitted = takePermitted;
    }

    @Override
    public boolean accepts(Item item) {
        // The item itself is ignored; only free room in this block decides. Nothing is reserved
        // here, so accept can still throw if the carry changes between the two calls.
        return carry.slotFor(block, capacity) >= 0;
    }

    @Override
    public void accept(Item item) {
        int slot = carry.place(block, capacity);
        if (slot < 0) {
            throw new IllegalStateException("the tower has no room at this cell for " + item.id());
        }
        // Inserting rather than setting shifts every later item up one place, the same way the new
        // slot sits among the carry's positions.
        items.add(slot, item);
    }

    @Override
    public Item peekOutput() {
        int index = carry.indexIn(block);
        if (index < 0) {
            return null;
        }
        Item item = items.get(index);
        // An item refused by a claim gives null, the same answer as an empty block.
        return PickRule.decide(item, takePermitted.getAsBoolean()) == PickRule.Verdict.TAKE ? item : null;
    }

    @Override
    public Item takeOutput() {
        int index = carry.indexIn(block);
        if (index < 0) {
            return null;
        }
        Item item = items.get(index);
        if (PickRule.decide(item, takePermitted.getAsBoolean()) != PickRule.Verdict.TAKE) {
            throw new IllegalStateException("a claim protects the vertical belt of " + item.id());
        }
        // Both structures lose the same index. Removing from only one would shift every later
        // index and pair items with the wrong slots.
        carry.remove(index);
        return items.remove(index);
    }

    @Override
    public int storedCount() {
        return carry.countIn(block);
    }
}

/*
 * Presents one slot of a machine's host container as a Stack. Each read or write fetches the
 * inventory again through the supplier. It acts as empty, with a null ref and a count of 0, while
 * the inventory is unavailable or lacks the slot.
 */
package io.corefactory.paper.machine;

import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;

import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A stack addressed by (barrel inventory, slot). */
final class BarrelSlot implements Stack {

    /**
     * Asked on every access, so an unloaded chunk or a missing container is seen at once.
     */
    private final Supplier<Optional<Inventory>> held;
    private final ItemRefs refs;
    private final int index;

    BarrelSlot(Supplier<Optional<Inventory>> held, ItemRefs refs, int index) {
        this.held = held;
        this.refs = refs;
        this.index = index;
    }

    @Override
    public ItemRef ref() {
        return slot()
                .flatMap(inventory -> refs.of(inventory.getItem(index)))
                .orElse(null);
    }

    @Override
    public int count() {
        return slot()
                .map(inventory -> {
                    ItemStack item = inventory.getItem(index);
                    return ItemRefs.isEmpty(item) ? 0 : item.getAmount();
                })
                .orElse(0);
    }

    @Override
    public void set(ItemRef ref, int count) {
        slot().ifPresent(inventory -> {
            // A null ref or a count of zero or less empties the slot.
            if (ref == null || count <= 0) {
                inventory.setItem(index, null);
                return;
            }
            ItemStack current = inventory.getItem(index);
            // With the same ref already present, only the amount changes and the existing stack's
            // meta is kept. Otherwise refs.create makes a new stack.
            if (!ItemRefs.isEmpty(current) && ref.equals(refs.of(current).orElse(null))) {
                current.setAmount(count);
                inventory.setItem(index, current);
            } else {
                inventory.setItem(index, refs.create(ref, count));
            }
        });
    }

    /** The inventory, only when it still has this slot: see {@link Barrel#has}. */
    private Optional<Inventory> slot() {
        return held.get().filter(inventory -> Barrel.has(inventory, index));
    }
}

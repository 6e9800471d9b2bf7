package io.corefactory.paper.machine;

import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;

import java.util.function.BooleanSupplier;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The {@link Stack} behind one slot of a container inventory, reached by index. */
final class StorageSlot implements Stack {
    private final Inventory inventory;
    private final ItemRefs refs;
    private final int index;

    StorageSlot(Inventory inventory, ItemRefs refs, int index) {
        this.inventory = inventory;
        this.refs = refs;
        this.index = index;
    }

    @Override
    public ItemRef ref() {
        ItemStack item = inventory.getItem(index);
        // An empty slot and an item that has no ref both read as no ref.
        if (ItemRefs.isEmpty(item)) return null;
        ItemRef ref = refs.of(item).orElse(null);
        if (ref == null) return null;
        // A non-ITEM ref only counts when the stack matches a one-item stack built from that ref.
        return identify(ref, () -> { // lazy: only built when the ref is not a plain item kind
            ItemStack plain = refs.create(ref, 1);
            return plain != null && item.isSimilar(plain);
        });
    }

    /** An {@code ITEM} ref identifies the stack by itself; any other kind counts only when the stack matches the
     * plain item the ref creates. */
    static ItemRef identify(ItemRef ref, BooleanSupplier isPlain) {
        if (ref.kind() == ItemRef.Kind.ITEM) return ref;
        return isPlain.getAsBoolean() ? ref : null;
    }

    @Override
    public int count() {
        ItemStack item = inventory.getItem(index);
        return ItemRefs.isEmpty(item) ? 0 : item.getAmount();
    }

    @Override
    public void set(ItemRef ref, int count) {
        // A null ref or a count of zero or less clears the slot.
        if (ref == null || count <= 0) {
            if (!ItemRefs.isEmpty(inventory.getItem(index))) inventory.setItem(index, null); // only when occupied
            return;
        }
        ItemStack current = inventory.getItem(index);
        if (!ItemRefs.isEmpty(current)) {
            // ref() reads the slot again; a stack that is not the plain item of its ref reads as
            // null, so it never matches and stays as it is.
            if (!ref.equals(ref())) return; // a slot holds one kind — never overwrite another
            current.setAmount(count);
            inventory.setItem(index, current);
            return;
        }
        ItemStack created = refs.create(ref, count);
        // When the ref cannot create a stack, the slot stays empty.
        if (created != null) inventory.setItem(index, created);
    }
}

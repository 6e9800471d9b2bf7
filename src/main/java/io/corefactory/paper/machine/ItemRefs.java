package io.corefactory.paper.machine;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.process.ItemRef;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Converts between live Paper stacks and Core item references. A stack maps to its component id
 * when it is a component item, otherwise to its material name, and both convert back into a stack.
 */
public final class ItemRefs {

    /** Marks a display stack shown in a slot as a hint; such a stack counts as empty. */
    private static final NamespacedKey HINT = new NamespacedKey("corefactory", "slot_hint");

    private final CoreFactoryCore items;

    public ItemRefs(CoreFactoryCore items) {
        this.items = items;
    }

    /** The reference of a live stack, empty for null, air and hint stacks. */
    public Optional<ItemRef> of(ItemStack stack) {
        // Hint stacks are filtered here, so a display stack never turns into a reference.
        if (stack == null || stack.getType().isAir() || isHint(stack)) {
            return Optional.empty();
        }
        // The component id wins over the material, so a component item maps to its id, not its
        // base material name.
        Optional<String> component = items.items().componentId(stack);
        if (component.isPresent()) {
            return Optional.of(ItemRef.item(component.get()));
        }
        return Optional.of(ItemRef.material(stack.getType().name()));
    }

    /** A live stack of the given reference, or null when it cannot be created. */
    public ItemStack create(ItemRef ref, int count) {
        if (ref.kind() == ItemRef.Kind.ITEM) {
            // Null when the component item cannot be built. Callers must handle a null stack.
            return items.createComponentItem(ref.name(), count).orElse(null);
        }
        Material material = Material.matchMaterial(ref.name());
        return material == null ? null : new ItemStack(material, count);
    }

    /** The stack limit of a reference, 1 when it cannot be resolved. */
    public int limit(ItemRef ref) {
        if (ref.kind() == ItemRef.Kind.ITEM) {
            // Builds a throwaway one-item stack only to read its stack size.
            return items.createComponentItem(ref.name(), 1).map(ItemStack::getMaxStackSize).orElse(1);
        }
        Material material = Material.matchMaterial(ref.name());
        return material == null ? 1 : material.getMaxStackSize();
    }

    /** Whether a stack is a hint display stack. */
    public static boolean isHint(ItemStack stack) {
        // hasItemMeta is checked first, so plain stacks are never given a new meta just to be
        // inspected.
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        // The BYTE type must match the one markHint writes, or has() does not find the key.
        return meta != null && meta.getPersistentDataContainer().has(HINT, PersistentDataType.BYTE);
    }

    /** Whether the slot holds nothing, a hint counts as empty. */
    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || isHint(stack);
    }

    /** Marks a display stack so {@link #isEmpty} and {@link #isHint} see it. */
    static ItemStack markHint(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        // A stack with no meta (such as air) is returned unmarked.
        if (meta != null) {
            meta.getPersistentDataContainer().set(HINT, PersistentDataType.BYTE, (byte) 1);
            stack.setItemMeta(meta);
        }
        return stack;
    }
}

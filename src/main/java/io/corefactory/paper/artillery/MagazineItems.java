package io.corefactory.paper.artillery;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.item.ComponentDefinition;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Counts, removes and creates component items for magazines. */
final class MagazineItems {

    private final CoreFactoryCore core;

    MagazineItems(CoreFactoryCore core) {
        this.core = core;
    }

    /** The amount of a component an inventory holds, counted stack by stack. */
    int count(Player player, String componentId) {
        int count = 0;
        // Checks every slot getContents returns. Empty slots are null and never match.
        for (ItemStack item : player.getInventory().getContents()) {
            if (isComponent(item, componentId)) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /** Removes up to an amount of a component, returning how many actually came out. */
    int take(Player player, String componentId, int amount) {
        int left = amount;
        ItemStack[] contents = player.getInventory().getContents();
        // Stops as soon as the amount is met, so the earliest slots are used up first.
        for (int slot = 0; slot < contents.length && left > 0; slot++) {
            ItemStack item = contents[slot];
            if (!isComponent(item, componentId)) {
                continue;
            }
            int taken = Math.min(left, item.getAmount());
            left -= taken;
            int remaining = item.getAmount() - taken;
            // An emptied slot is cleared to null instead of holding a stack of 0.
            if (remaining == 0) {
                player.getInventory().setItem(slot, null);
            } else {
                // The reduced stack is written back through setItem rather than left on the array
                // entry.
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                player.getInventory().setItem(slot, rest);
            }
        }
        // Can be less than requested. Asking for 10 with 7 held removes 7 and returns 7.
        return amount - left;
    }

    /** Full stacks of a component adding up to an amount; empty for an unknown component. */
    List<ItemStack> stacks(String componentId, int amount) {
        List<ItemStack> stacks = new ArrayList<>();
        ComponentDefinition definition = core.componentDefinitions().get(componentId);
        // An amount of zero or less also gives an empty list.
        if (definition == null || amount <= 0) {
            return stacks;
        }
        // Stacks are sized from a one-item stack's maximum. With 64, an amount of 150 gives stacks
        // of 64, 64 and 22.
        int stackSize = core.items().component(definition, 1).getMaxStackSize();
        int left = amount;
        while (left > 0) {
            int size = Math.min(left, stackSize);
            stacks.add(core.items().component(definition, size));
            left -= size;
        }
        return stacks;
    }

    private boolean isComponent(ItemStack item, String componentId) {
        // Items that are not a component map to null and never equal componentId, which must not
        // be null.
        return item != null && componentId.equals(core.items().componentId(item).orElse(null));
    }
}

package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code InventoryDragEvent}: a player drags the cursor over several slots. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final DragType type;
    private final Map<Integer, ItemStack> addedItems;
    private final ItemStack oldCursor;
    private final ItemStack newCursor;

    /** {@code slots} maps raw slots to the items they would hold after the drag. */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
            Map<Integer, ItemStack> slots) {
        super(what);
        this.type = right ? DragType.SINGLE : DragType.EVEN;
        this.newCursor = newCursor;
        // A null old cursor passes here and fails only in getOldCursor; Bukkit rejects it here.
        this.oldCursor = oldCursor;
        this.addedItems = new TreeMap<>(slots);
    }

    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }

    public ItemStack getCursor() {
        return newCursor;
    }

    /** The cursor as it was before the drag. */
    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }

    public DragType getType() {
        return type;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

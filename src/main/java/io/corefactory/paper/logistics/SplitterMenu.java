/*
 * Shows a splitter device's two filter lists in a 54-slot chest menu and changes them through
 * clicks and drags. Every event is cancelled, so no item really moves. A change takes the filter
 * from device.filter(), changes it, hands it to service.setFilter and tells the player. refresh
 * then repaints the whole menu from the device. Clicks on list slots add the cursor's item type or
 * remove an entry. Shift-clicks from the player's own inventory and drags over list slots add a
 * type, and all three routes share one add path.
 */
package io.corefactory.paper.logistics;

import static io.corefactory.paper.gui.MoveDecision.decide;

import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.PortItems;
import io.corefactory.core.text.Text;
import io.corefactory.paper.gui.MoveDecision.Holder;
import io.corefactory.paper.gui.MoveDecision.Slot;
import io.corefactory.paper.gui.MoveDecision.Verdict;
import io.corefactory.paper.gui.SlotMenu;
import io.corefactory.paper.logistics.LogisticsIds.Kind;
import io.corefactory.paper.logistics.SplitterFilter.Outcome;
import io.corefactory.paper.logistics.SplitterFilter.Side;
import io.corefactory.paper.machine.ItemRefs;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Two item lists on one screen, the left list and the right list, with the
 * splitter itself marked at the top.
 *
 * <p>An empty cursor takes an entry off its list. The cursor carries the item
 * to add, otherwise.
 */
public final class SplitterMenu implements SlotMenu {

    /**
     * Six chest rows of nine. It is used both for the inventory size and as the bound of the
     * repaint loop in refresh.
     */
    public static final int SIZE = 54;

    /**
     * Slot 9 starts the second row and slot 27 starts the fourth row. Slot 4 is the middle of the
     * top row.
     */
    private static final int LEFT_LABEL = 9;
    private static final int RIGHT_LABEL = 27;
    private static final int INFO = 4;

    private final LogisticsDevice device;
    private final LogisticsService service;
    private final ItemRefs refs;
    private final Inventory inventory;

    public SplitterMenu(LogisticsDevice device, LogisticsService service, ItemRefs refs) {
        this.device = device;
        this.service = service;
        this.refs = refs;
        // The menu is filled here, so it already shows both lists before open is first called.
        this.inventory = Bukkit.createInventory(this, SIZE,
                Text.parse("&6" + LogisticsText.name(Kind.SPLITTER, device.level()) + " filter"));
        refresh();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    @Override
    public void slotClick(InventoryClickEvent event, Player player) {
        // Cancelling first means the menu's contents only ever change through refresh, never by
        // the player's own click.
        event.setCancelled(true);
        int raw = event.getRawSlot();

        // Raw slots at or past the menu's size belong to the player's inventory below it. Only a
        // shift-click there does anything.
        if (raw >= inventory.getSize()) {
            if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                shiftAdd(event.getCurrentItem(), event.isRightClick(), player);
            }
            return;
        }
        // SplitterFilter.indexOf gives the list position of a raw slot on that side, or a negative
        // value. A click on a label or filler pane matches neither side and is ignored.
        for (Side side : Side.values()) {
            int index = SplitterFilter.indexOf(side, raw);
            if (index >= 0) {
                listClick(side, index, event.getCursor(), player);
                return;
            }
        }
    }

    @Override
    public void slotDrag(InventoryDragEvent event, Player player) {
        event.setCancelled(true);
        // The old cursor is the stack held before the drag started, which is the item whose type
        // gets added.
        Optional<Item> item = itemOf(event.getOldCursor());
        if (item.isEmpty()) {
            return;
        }
        for (Side side : Side.values()) {
            // The first side, in Side.values() order, with any allowed dragged slot gets the item.
            // The break means a drag over both lists adds it to one list only.
            if (event.getRawSlots().stream().anyMatch(slot -> covers(side, slot))) {
                add(side, item.get(), player);
                break;
            }
        }
        refresh();
    }

    /** Empty cursor takes an entry off the list; an item on the cursor adds it. */
    private void listClick(Side side, int index, ItemStack cursor, Player player) {
        SplitterFilter filter = device.filter();
        // An empty cursor means removal. When filter.remove finds nothing at that index, nothing
        // is saved and no message is sent, but the menu is still repainted.
        if (cursor == null || cursor.getType().isAir()) {
            Optional<Item> removed = filter.remove(side, index);
            if (removed.isPresent()) {
                service.setFilter(device, filter);
                player.sendMessage(Text.parse(
                        "&7Removed from the " + name(side) + " list: &f" + describe(removed.get())));
            }
            refresh();
            return;
        }
        Optional<Item> item = itemOf(cursor);
        // A cursor stack that refs does not recognise changes nothing and returns without a
        // repaint.
        if (item.isEmpty()) {
            return;
        }
        add(side, item.get(), player);
        refresh();
    }

    /** Shift-click sorts by side: right clicks prefer the right list. */
    private void shiftAdd(ItemStack stack, boolean right, Player player) {
        Optional<Item> item = itemOf(stack);
        // The shared MoveDecision rules decide whether this shift-click may reach the splitter
        // list, given whether the stack is a known item.
        if (decide(Holder.SPLITTER_PANEL, Slot.SPLITTER_LIST, item.isPresent()) == Verdict.DENY) {
            return;
        }
        // A right shift-click tries the right list first. Any other click tries the left list
        // first.
        List<Side> order = right ? List.of(Side.RIGHT, Side.LEFT) : List.of(Side.LEFT, Side.RIGHT);
        for (Side side : order) {
            // Only FULL falls through to the other side. For example, a left shift-click with a
            // full left list adds to the right list, while ALREADY_HERE stops at once.
            if (add(side, item.get(), player) != Outcome.FULL) {
                break;
            }
        }
        refresh();
    }

    /**
     * Only ADDED and MOVED save the filter. ALREADY_HERE and FULL leave it untouched and only send
     * a message, and the outcome is returned so shiftAdd can pick the next side.
     */
    private Outcome add(Side side, Item item, Player player) {
        SplitterFilter filter = device.filter();
        Outcome outcome = filter.add(side, item);
        switch (outcome) {
            case ADDED, MOVED -> {
                service.setFilter(device, filter);
                player.sendMessage(Text.parse(outcome == Outcome.MOVED
                        ? "&7Moved to the " + name(side) + " list: &f" + describe(item)
                        : "&7Added to the " + name(side) + " list: &f" + describe(item)));
            }
            case ALREADY_HERE -> player.sendMessage(
                    Text.parse("&7That type is already on the " + name(side) + " list."));
            case FULL -> player.sendMessage(
                    Text.parse("&cThe " + name(side) + " list is full: at most 9 types."));
        }
        return outcome;
    }

    private static boolean covers(Side side, int slot) {
        // Dragged slots inside a side's list count as SPLITTER_LIST and all others as
        // SPLITTER_OTHER. The slot counts only when MoveDecision allows that kind.
        Slot kind = SplitterFilter.indexOf(side, slot) >= 0 ? Slot.SPLITTER_LIST : Slot.SPLITTER_OTHER;
        return decide(Holder.SPLITTER_PANEL, kind, true) == Verdict.ALLOW;
    }

    void refresh() {
        // One grey pane fills every slot first. The labels, info item and list slots are then
        // written over it, so the lists must be drawn last.
        ItemStack pane = item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, pane);
        }
        inventory.setItem(LEFT_LABEL, item(Material.LIME_STAINED_GLASS_PANE, "&aLeft list", List.of(
                "&7Items on this list go left.",
                "&7Click a slot with an item on the cursor to add its type.")));
        inventory.setItem(RIGHT_LABEL, item(Material.ORANGE_STAINED_GLASS_PANE, "&6Right list", List.of(
                "&7Items on this list go right.",
                "&7Items on neither list go straight.")));
        inventory.setItem(INFO, item(Material.HOPPER,
                "&6" + LogisticsText.name(Kind.SPLITTER, device.level()),
                List.of("&7Click an entry with an empty cursor to take it off its list.")));

        showList(Side.LEFT);
        showList(Side.RIGHT);
    }

    private void showList(Side side) {
        int[] slots = SplitterFilter.slots(side);
        List<Item> items = device.filter().items(side);
        for (int i = 0; i < slots.length; i++) {
            if (i < items.size()) {
                // Each entry is shown as a one-item stack built from its stored ref. When
                // refs.create returns null, a barrier named with the item id is shown instead.
                ItemStack ghost = refs.create(PortItems.refOf(items.get(i)), 1);
                inventory.setItem(slots[i], ghost == null
                        ? item(Material.BARRIER, "&c" + describe(items.get(i)), List.of())
                        : ghost);
            } else {
                // List slots past the last entry are cleared to empty, so free places in a list
                // read as empty slots rather than panes.
                inventory.setItem(slots[i], null);
            }
        }
    }

    private Optional<Item> itemOf(ItemStack stack) {
        // Empty when refs cannot identify the stack. Otherwise the ref is converted to a logistics
        // Item.
        return refs.of(stack).map(PortItems::itemOf);
    }

    private static String name(Side side) {
        return side == Side.LEFT ? "left" : "right";
    }

    private static String describe(Item item) {
        return item.id();
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        // When the stack has no meta, it is returned without a name or lore.
        if (meta != null) {
            meta.displayName(Text.item(name));
            meta.lore(Text.lore(lore));
            item.setItemMeta(meta);
        }
        return item;
    }
}

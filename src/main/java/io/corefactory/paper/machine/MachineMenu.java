/*
 * Shows a machine's item slots as panes in a menu screen and keeps them in step with the front
 * slots of the barrel at the machine's site. Each barrel index maps to one layout slot, and the
 * synced array holds the last contents both sides agreed on. push writes pane edits to the barrel,
 * merging them when the barrel changed too, and pull copies changes made elsewhere onto panes that
 * hold no edit. The click and drag handlers sync first, then either let an accepted client action
 * through for the next push to write, or cancel it and move the items themselves. The progress,
 * status, info and firebox cells remember what they last drew and are set only when that changes.
 */
package io.corefactory.paper.machine;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Machine;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.process.ProcessDefinition;
import io.corefactory.core.process.ProcessEngine;
import io.corefactory.core.process.Stack;
import io.corefactory.core.text.Text;
import io.corefactory.paper.gui.MoveDecision;
import io.corefactory.paper.gui.SlotMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A machine's inventory screen.
 *
 * <p>The item panes are a view over the slots of the barrel at the machine's site; edits on the
 * panes are written to the barrel and changes in the barrel are shown on the panes.
 */
public class MachineMenu implements SlotMenu {

    /** Click actions that take from a slot, and those that put into one. */
    private static final Set<InventoryAction> TAKE = Set.of(InventoryAction.PICKUP_ALL,
            InventoryAction.PICKUP_HALF, InventoryAction.PICKUP_ONE, InventoryAction.PICKUP_SOME,
            InventoryAction.MOVE_TO_OTHER_INVENTORY, InventoryAction.DROP_ONE_SLOT,
            InventoryAction.DROP_ALL_SLOT);
    /**
     * putClick lets these actions reach the client only once the cursor item is accepted; on a
     * hint icon it cancels them and places the item itself.
     */
    private static final Set<InventoryAction> PUT = Set.of(InventoryAction.PLACE_ALL,
            InventoryAction.PLACE_SOME, InventoryAction.PLACE_ONE, InventoryAction.SWAP_WITH_CURSOR);

    private final ProcessCatalog catalog;
    /**
     * Resolves item stacks to ItemRef and gives the stack limit used by every merge, split and
     * insert below.
     */
    private final ItemRefs refs;
    private final Machine machine;
    private final MachineLayout layout;
    /**
     * Given slots.used(), the count of front barrel slots the machine claims.
     */
    private final Barrel barrel;
    private final Set<ItemRef> fuels;
    /**
     * Maps role and pane index to barrel index; every loop over barrel slots runs from 0 to
     * used().
     */
    private final MachineSlots slots;

    private final Inventory inventory;
    /** Barrel index -> layout slot, -1 for indexes without a pane. */
    private final int[] viewSlot = new int[MachineSlots.BARREL_SIZE];
    /** What each barrel slot held when it was last synced with its pane. */
    private final ItemStack[] synced = new ItemStack[MachineSlots.BARREL_SIZE];
    /** The barrel seen by the last push, so its edits can still be written once it is forgotten. */
    private Inventory lastBarrel;
    /**
     * Each view reads and writes the barrel directly, so shiftIn changes the barrel and then needs
     * a pull to show on the panes.
     */
    private final List<Stack> inputViews;
    private final List<Stack> outputViews;
    private final List<Stack> fuelViews;

    /**
     * -1, the empty key and the null fields never equal a real state, so the first refresh,
     * showInfo and showFirebox always draw.
     */
    private int shownFilled = -1;
    private String shownStatus = "";
    private ItemStack shownInfo;
    /**
     * Boxed so that null, before the first draw, differs from both true and false.
     */
    private Boolean shownLit;

    /** A machine with the slot counts of its layout and the standard fuels. */
    public MachineMenu(CoreFactoryCore core, ProcessCatalog catalog, Machine machine,
            MachineLayout layout, Location site) {
        // Slot counts come from the layout's pane lists, so each pane of each role gets a barrel
        // slot.
        this(core, catalog, machine, layout, site,
                new MachineSlots(layout.inputSlots().size(), layout.outputSlots().size(),
                        layout.fuelSlots().size()),
                ProcessEngine.FUEL);
    }

    /** A machine showing the barrel at {@code site}. */
    public MachineMenu(CoreFactoryCore core, ProcessCatalog catalog, Machine machine,
            MachineLayout layout, Location site, MachineSlots slots, Set<ItemRef> fuels) {
        this.catalog = catalog;
        this.refs = new ItemRefs(core);
        this.machine = machine;
        this.layout = layout;
        this.barrel = new Barrel(site, slots.used());
        // Copied, so later changes to the caller's set do not change what counts as fuel.
        this.fuels = Set.copyOf(fuels);
        this.slots = slots;
        // The menu is the holder, so its own inventories are told from anyone else's.
        this.inventory = Bukkit.createInventory(this, layout.size(), layout.title());
        // Decorated first; resetView then puts hint icons over every item pane.
        layout.decorate(inventory);
        // Barrel indexes that no layout slot claims keep -1.
        Arrays.fill(viewSlot, -1);
        // The i-th layout slot of a role shows barrel index start(role) + i. With 2 inputs, 1
        // output and 1 fuel, the input panes show 0 and 1, the output 2 and the fuel 3;
        // barrelIndex throws if a layout lists more slots of a role than the slot counts allow.
        for (MachineSlots.Role role : MachineSlots.Role.values()) {
            List<Integer> layoutSlots = layoutSlots(role);
            for (int i = 0; i < layoutSlots.size(); i++) {
                viewSlot[slots.barrelIndex(role, i)] = layoutSlots.get(i);
            }
        }
        this.inputViews = stacks(MachineSlots.Role.INPUT);
        this.outputViews = stacks(MachineSlots.Role.OUTPUT);
        this.fuelViews = stacks(MachineSlots.Role.FUEL);
        // All panes start as hints with synced null, so the first pull treats every barrel item as
        // a change to show.
        resetView();
        // Draws empty progress, the idle status and an unlit firebox.
        refresh(0, 0, false);
        showFirebox(false);
    }

    private List<Integer> layoutSlots(MachineSlots.Role role) {
        return switch (role) {
            case INPUT -> layout.inputSlots();
            case OUTPUT -> layout.outputSlots();
            case FUEL -> layout.fuelSlots();
        };
    }

    private List<Stack> stacks(MachineSlots.Role role) {
        List<Stack> views = new ArrayList<>();
        for (int index : slots.indexes(role)) {
            // The barrel's inventory is looked up on each use, not held, so the view follows the
            // barrel being loaded or forgotten.
            views.add(new BarrelSlot(barrel::inventory, refs, index));
        }
        // One view per barrel index of the role, in pane order, in a list that cannot be changed.
        return List.copyOf(views);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The block the barrel is at. */
    protected Location site() {
        return barrel.site();
    }

    public Machine machine() {
        return machine;
    }

    public MachineLayout layout() {
        return layout;
    }

    public List<Stack> inputs() {
        return inputViews;
    }

    public List<Stack> outputs() {
        return outputViews;
    }

    public List<Stack> fuel() {
        return fuelViews;
    }

    protected ItemRefs refs() {
        return refs;
    }

    Barrel barrel() {
        return barrel;
    }

    MachineSlots slots() {
        return slots;
    }

    /** The barrel slot a layout slot shows, or -1. */
    int barrelIndexOf(int layoutSlot) {
        // Buttons, the firebox and decoration map to no role and give -1.
        MachineLayout.Kind kind = layout.kindAt(layoutSlot);
        MachineSlots.Role role = kind == MachineLayout.Kind.INPUT ? MachineSlots.Role.INPUT
                : kind == MachineLayout.Kind.OUTPUT ? MachineSlots.Role.OUTPUT
                : kind == MachineLayout.Kind.FUEL ? MachineSlots.Role.FUEL : null;
        if (role == null) {
            return -1;
        }
        int index = layout.indexAt(layoutSlot);
        // A pane index past the role's count also gives -1: with 2 inputs, input pane 3 has no
        // barrel slot.
        return index >= 0 && index < slots.count(role) ? slots.barrelIndex(role, index) : -1;
    }

    public void onButton(Consumer<Player> handler) {
        // Replaces any earlier handler; there is only one.
        this.handler = handler;
    }

    /**
     * A no-op until onButton is called, so a button click never fails.
     */
    private Consumer<Player> handler = player -> {};

    /** Syncs the panes with the barrel, then shows the screen. */
    public void open(Player player) {
        // Writes pending edits and shows the barrel's state before the viewer sees the screen.
        sync();
        player.openInventory(inventory);
    }

    public boolean isOpen() {
        return !inventory.getViewers().isEmpty();
    }

    public void closeViewers() {
        // Copied, because each closeInventory removes that viewer from the list being walked.
        for (HumanEntity viewer : List.copyOf(inventory.getViewers())) {
            viewer.closeInventory();
        }
    }

    /** Whether a pane was edited but not yet written to its barrel. */
    public boolean hasPending() {
        Optional<Inventory> held = barrel.inventory();
        // With the barrel loaded, slots it does not have are skipped; with no barrel, every pane
        // is compared with what was last synced.
        for (int b = 0; b < slots.used(); b++) {
            if (held.isPresent() && !Barrel.has(held.get(), b)) {
                continue;
            }
            if (!Objects.equals(shown(viewSlot[b]), synced[b])) {
                return true;
            }
        }
        return false;
    }

    /** The recipes this machine runs. */
    public List<ProcessDefinition> recipes() {
        return catalog.processesFor(machine.id());
    }

    public boolean accepts(ItemRef ref, MachineLayout.Kind kind) {
        return switch (kind) {
            // Output panes and every other kind fall to the default and accept nothing, so items
            // can only be taken from outputs.
            case INPUT -> catalog.acceptsInput(machine.id(), ref);
            // A machine without fuel panes refuses fuel even for items in the fuel set.
            case FUEL -> !fuelViews.isEmpty() && fuels.contains(ref);
            default -> false;
        };
    }

    /** Writes the pane edits to the barrel, then shows the barrel's changes on the panes. */
    public void sync() {
        // Push comes first because pull skips panes with unwritten edits; once they are written,
        // pull can show the barrel's changes on them too.
        push();
        pull();
    }

    /** Barrel to screen. Our own last writes are disregarded; only changes from elsewhere land. */
    public void pull() {
        Optional<Inventory> held = barrel.inventory();
        if (held.isEmpty()) {
            // With no barrel loaded the panes keep what they show.
            return;
        }
        for (int b = 0; b < slots.used(); b++) {
            int slot = viewSlot[b];
            // A pane with an edit not yet written is left as it is.
            if (!Barrel.has(held.get(), b) || !Objects.equals(shown(slot), synced[b])) {
                continue;
            }
            ItemStack actual = normalized(Barrel.itemAt(held.get(), b));
            // Only a barrel change since the last sync updates the pane, and an empty slot shows
            // its hint again; synced and the pane get separate copies.
            if (!Objects.equals(actual, synced[b])) {
                synced[b] = actual;
                inventory.setItem(slot, actual == null ? hint(b) : actual.clone());
            }
        }
    }

    /** Screen to barrel. */
    public void push() {
        Optional<Inventory> held = barrel.inventory();
        // Set even to null, so forgetBarrel writes only to the barrel this push saw.
        lastBarrel = held.orElse(null);
        held.ifPresent(this::writeEdits);
    }

    private void writeEdits(Inventory held) {
        for (int b = 0; b < slots.used(); b++) {
            int slot = viewSlot[b];
            ItemStack shown = shown(slot);
            // Unedited panes and slots the barrel lacks are left alone.
            if (!Barrel.has(held, b) || Objects.equals(shown, synced[b])) {
                continue;
            }
            ItemStack current = normalized(Barrel.itemAt(held, b));
            // If the barrel still holds what was last synced, the pane's item is written as it is;
            // if both sides changed, reconcile merges them.
            ItemStack target = Objects.equals(current, synced[b])
                    ? shown : reconcile(synced[b], shown, current);
            Barrel.setItemAt(held, b, target);
            // Afterwards synced, the barrel and the pane agree, so this edit is not written again.
            synced[b] = target;
            inventory.setItem(slot, target == null ? hint(b) : target.clone());
        }
    }

    /**
     * The barrel slot changed since the last sync as well as the pane. The pane's change in
     * amount is applied to the barrel's item; a barrel item of a different kind is dropped.
     */
    private ItemStack reconcile(ItemStack base, ItemStack shown, ItemStack current) {
        // A cleared pane is judged by what it held before.
        ItemStack edit = shown != null ? shown : base;
        // Unknown items give a null ref and are never treated as a different kind.
        ItemRef editRef = refs.of(edit).orElse(null);
        // The barrel now holds another kind of item than the pane edited: the barrel's item is
        // dropped and the pane wins.
        if (current != null && editRef != null && !editRef.equals(refs.of(current).orElse(null))) {
            barrel.drop(current);
            return shown;
        }
        ItemStack template = current != null ? current : edit;
        if (template == null) {
            return null;
        }
        // Both changes are added together. Base 10 coal, pane 4 after taking 6, barrel 12 after
        // the machine added 2, gives 12 + 4 - 10 = 6.
        int total = count(current) + count(shown) - count(base);
        // Items with no ref are limited to 1.
        int limit = refs.of(template).map(refs::limit).orElse(1);
        // With limit 64, base 10, pane 64 and barrel 20, the total is 74: 10 are dropped and the
        // slot gets 64.
        if (total > limit) {
            ItemStack overflow = template.clone();
            overflow.setAmount(total - limit);
            barrel.drop(overflow);
            total = limit;
        }
        // A take larger than what is left empties the slot: base 10, pane empty and barrel 8 give
        // -2.
        if (total <= 0) {
            return null;
        }
        ItemStack result = template.clone();
        result.setAmount(total);
        return result;
    }

    /**
     * Puts a hint on every machine pane and forgets the synced contents; the barrel is not
     * touched.
     */
    private void resetView() {
        for (int b = 0; b < slots.used(); b++) {
            inventory.setItem(viewSlot[b], hint(b));
            synced[b] = null;
        }
    }

    /** Updates the progress cells and the status icon, only where they changed. */
    public void refresh(int progress, int total, boolean blocked) {
        List<Integer> cells = layout.progressSlots();
        // Cells filled in proportion, capped at the cell count: 8 cells at progress 30 of 100 give
        // 240 / 100 = 2.
        int filled = total <= 0 ? 0 : Math.min(cells.size(), progress * cells.size() / total);
        if (filled != shownFilled) {
            for (int i = 0; i < cells.size(); i++) {
                inventory.setItem(cells.get(i), layout.progressCell(i < filled));
            }
            shownFilled = filled;
        }
        // A negative status slot means the layout has no status icon.
        if (layout.statusSlot() >= 0) {
            int percent = total <= 0 ? 0 : progress * 100 / total;
            // Blocked outranks running; the running key holds the percent, so the icon is redrawn
            // at each whole percent.
            String key = blocked ? "blocked" : total > 0 ? "run" + percent : "idle";
            if (!key.equals(shownStatus)) {
                inventory.setItem(layout.statusSlot(), status(blocked, total > 0, percent));
                shownStatus = key;
            }
        }
    }

    public void showInfo(ItemStack item) {
        int slot = layout.infoSlot();
        // item must not be null. A copy is kept, so later changes to the caller's item do not hide
        // a real change.
        if (slot >= 0 && !item.equals(shownInfo)) {
            inventory.setItem(slot, item);
            shownInfo = item.clone();
        }
    }

    public void showFirebox(boolean lit) {
        int slot = layout.fireboxSlot();
        // A negative firebox slot means the layout has none.
        if (slot >= 0 && !Objects.equals(shownLit, lit)) {
            inventory.setItem(slot, layout.firebox(lit));
            shownLit = lit;
        }
    }

    /**
     * Copies of the items in the machine's barrel slots; empty when no barrel is loaded, and the
     * barrel is left as it is.
     */
    public List<ItemStack> drops() {
        List<ItemStack> items = new ArrayList<>();
        Optional<Inventory> held = barrel.inventory();
        if (held.isEmpty()) {
            return items;
        }
        for (int b = 0; b < slots.used(); b++) {
            ItemStack item = normalized(Barrel.itemAt(held.get(), b));
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /** Empties the machine's barrel slots and resets their panes. */
    public void clearBarrel() {
        // With no barrel loaded nothing is cleared, not even the panes.
        Optional<Inventory> held = barrel.inventory();
        if (held.isEmpty()) {
            return;
        }
        for (int b = 0; b < slots.used(); b++) {
            Barrel.setItemAt(held.get(), b, null);
            synced[b] = null;
            inventory.setItem(viewSlot[b], hint(b));
        }
    }

    /** Writes pending edits to the last barrel seen, then lets go of the barrel. */
    void forgetBarrel() {
        // Edits go to the barrel the last push saw, even if it can no longer be looked up, before
        // the barrel is let go.
        if (lastBarrel != null) {
            writeEdits(lastBarrel);
        }
        lastBarrel = null;
        barrel.forget();
    }

    @Override
    public void slotClick(InventoryClickEvent event, Player player) {
        int raw = event.getRawSlot();
        // A negative raw slot is a click outside the window and is ignored.
        if (raw < 0) {
            return;
        }
        // Synced before deciding, so the pane and the barrel agree on what the click acts on.
        sync();
        InventoryAction action = event.getAction();
        // A double-click gather could pull matching items out of any pane, so it is refused.
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }
        // Clicks in the player's own inventory go through, except a shift-click, which is done
        // here into the barrel and then pulled onto the panes.
        if (raw >= inventory.getSize()) {
            if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                event.setCancelled(true);
                shiftIn(event, player);
                pull();
            }
            return;
        }
        MachineLayout.Kind kind = layout.kindAt(raw);
        if (kind == MachineLayout.Kind.BUTTON) {
            event.setCancelled(true);
            handler.accept(player);
            return;
        }
        if (kind != MachineLayout.Kind.INPUT && kind != MachineLayout.Kind.OUTPUT
                && kind != MachineLayout.Kind.FUEL) {
            event.setCancelled(true);
            return;
        }
        if (!Objects.equals(normalized(event.getCurrentItem()), shown(raw))) {
            // The pane changed under the client; its idea of the slot cannot be trusted.
            event.setCancelled(true);
            return;
        }
        // Output panes only allow taking; input and fuel panes also allow putting.
        if (kind == MachineLayout.Kind.OUTPUT) {
            takeClick(event, raw);
        } else {
            putClick(event, player, raw);
        }
    }

    @Override
    public void slotDrag(InventoryDragEvent event, Player player) {
        int size = inventory.getSize();
        // Only slots of this screen, in order; a drag wholly in the player's inventory is left to
        // the client.
        List<Integer> covered = event.getRawSlots().stream()
                .filter(raw -> raw < size).sorted().toList();
        if (covered.isEmpty()) {
            return;
        }
        // The drag is always done here, not by the client; a refused slot leaves the cursor as it
        // was.
        event.setCancelled(true);
        ItemStack cursor = event.getOldCursor();
        ItemRef ref = refs.of(cursor).orElse(null);
        for (int raw : covered) {
            MachineLayout.Kind kind = layout.kindAt(raw);
            boolean accepted = ref != null
                    && (kind == MachineLayout.Kind.INPUT || kind == MachineLayout.Kind.FUEL)
                    && accepts(ref, kind);
            // One refused slot refuses the whole drag.
            if (!allowed(moveSlot(kind), accepted)) {
                return;
            }
        }
        sync();
        // A single drag gives one item per slot; an even drag splits the cursor: 10 items over 3
        // slots give 3 each, with 1 left on the cursor.
        int share = event.getType() == DragType.SINGLE ? 1 : cursor.getAmount() / covered.size();
        int left = cursor.getAmount();
        for (int raw : covered) {
            ItemStack existing = inventory.getItem(raw);
            ItemRef inSlot = refs.of(existing).orElse(null);
            if (inSlot != null && !inSlot.equals(ref)) {
                continue; // never displace a different item
            }
            int have = inSlot == null ? 0 : existing.getAmount();
            // Each slot also takes no more than its limit minus what it holds.
            int add = Math.min(Math.min(share, left), refs.limit(ref) - have);
            if (add <= 0) {
                continue;
            }
            ItemStack placed = cursor.clone();
            placed.setAmount(have + add);
            // Only the pane changes here; the next push writes it to the barrel.
            inventory.setItem(raw, placed);
            left -= add;
        }
        if (left > 0) {
            ItemStack rest = cursor.clone();
            rest.setAmount(left);
            player.setItemOnCursor(rest);
        } else {
            player.setItemOnCursor(null);
        }
    }

    private void putClick(InventoryClickEvent event, Player player, int slot) {
        MachineLayout.Kind kind = layout.kindAt(slot);
        // Read before the action is handled, since hint icons decide whether taking and putting
        // are allowed.
        boolean hint = ItemRefs.isHint(inventory.getItem(slot));
        InventoryAction action = event.getAction();
        if (action == InventoryAction.HOTBAR_SWAP) {
            hotbarSwap(event, player, slot, kind);
            return;
        }
        if (TAKE.contains(action)) {
            // Hint icons cannot be taken.
            if (hint) {
                event.setCancelled(true);
            }
            return;
        }
        if (!PUT.contains(action)) {
            // Anything that is neither a take, a put nor a hotbar swap is cancelled.
            event.setCancelled(true); // any other action is refused
            return;
        }
        ItemRef cursor = refs.of(event.getCursor()).orElse(null);
        if (cursor == null || !accepts(cursor, kind)) {
            event.setCancelled(true);
            return;
        }
        // On a real item the client places the item and the next push writes it; on a hint the
        // client would act on the icon, so the place is done here.
        if (hint) {
            event.setCancelled(true);
            placeOnHint(event, player, slot, cursor, action);
        }
    }

    private void takeClick(InventoryClickEvent event, int slot) {
        // Output panes give up real items to take actions only.
        if (ItemRefs.isHint(inventory.getItem(slot)) || !TAKE.contains(event.getAction())) {
            event.setCancelled(true);
        }
    }

    private void placeOnHint(InventoryClickEvent event, Player player, int slot, ItemRef ref,
            InventoryAction action) {
        ItemStack cursor = event.getCursor();
        // PLACE_ONE puts 1; otherwise as many as the limit lets: a cursor of 64 with limit 16
        // places 16 and keeps 48.
        int amount = action == InventoryAction.PLACE_ONE ? 1 : Math.min(cursor.getAmount(), refs.limit(ref));
        ItemStack placed = cursor.clone();
        placed.setAmount(amount);
        inventory.setItem(slot, placed);
        int left = cursor.getAmount() - amount;
        if (left > 0) {
            ItemStack rest = cursor.clone();
            rest.setAmount(left);
            player.setItemOnCursor(rest);
        } else {
            player.setItemOnCursor(null);
        }
    }

    private void hotbarSwap(InventoryClickEvent event, Player player, int slot, MachineLayout.Kind kind) {
        int button = event.getHotbarButton();
        // A button that is not a hotbar key leaves nothing held.
        ItemStack held = SlotMoves.isHotbarKey(button) ? player.getInventory().getItem(button) : null;
        ItemRef ref = refs.of(held).orElse(null);
        // A held stack larger than the limit is refused even if the item is accepted.
        boolean accepted = ref != null && accepts(ref, kind) && held.getAmount() <= refs.limit(ref);
        event.setCancelled(true); // the swap is done here, not by the client
        if (!SlotMoves.hotbarSwapAllowed(kind, button, accepted)) {
            return;
        }
        // The pane's old item goes to the hotbar slot, or nothing if the pane was empty.
        ItemStack old = normalized(inventory.getItem(slot));
        inventory.setItem(slot, held.clone());
        player.getInventory().setItem(button, old == null ? null : old.clone());
    }

    private void shiftIn(InventoryClickEvent event, Player player) {
        // The slot index inside the player's inventory that was clicked.
        int slot = event.getSlot();
        ItemStack moving = player.getInventory().getItem(slot);
        ItemRef ref = refs.of(moving).orElse(null);
        if (ref == null) {
            return;
        }
        int limit = refs.limit(ref);
        int added;
        // Inputs are tried before fuel, so an item both accept goes to the inputs.
        if (allowed(MoveDecision.Slot.INPUT, accepts(ref, MachineLayout.Kind.INPUT))) {
            // insert returns how many of the items it placed across the views.
            added = SlotMoves.insert(inputViews, ref, moving.getAmount(), limit);
        } else if (allowed(MoveDecision.Slot.FUEL, accepts(ref, MachineLayout.Kind.FUEL))) {
            added = SlotMoves.insert(fuelViews, ref, moving.getAmount(), limit);
        } else {
            return;
        }
        if (added == 0) {
            return;
        }
        int left = moving.getAmount() - added;
        // Whatever did not fit stays in the player's slot.
        if (left == 0) {
            player.getInventory().setItem(slot, null);
        } else {
            ItemStack rest = moving.clone();
            rest.setAmount(left);
            player.getInventory().setItem(slot, rest);
        }
    }

    private ItemStack shown(int slot) {
        // A copy of the pane's item, or null when it is empty.
        return normalized(inventory.getItem(slot));
    }

    private ItemStack hint(int b) {
        // b must be a machine slot below used(), or orElseThrow throws.
        MachineSlots.Role role = slots.roleAt(b).orElseThrow();
        return layout.hint(kindOf(role), slots.indexAt(b));
    }

    private static MachineLayout.Kind kindOf(MachineSlots.Role role) {
        return switch (role) {
            case INPUT -> MachineLayout.Kind.INPUT;
            case OUTPUT -> MachineLayout.Kind.OUTPUT;
            case FUEL -> MachineLayout.Kind.FUEL;
        };
    }

    private static boolean allowed(MoveDecision.Slot slot, boolean accepted) {
        // Any verdict other than ALLOW refuses the move.
        return MoveDecision.decide(MoveDecision.Holder.MACHINE, slot, accepted) == MoveDecision.Verdict.ALLOW;
    }

    private static MoveDecision.Slot moveSlot(MachineLayout.Kind kind) {
        return switch (kind) {
            case INPUT -> MoveDecision.Slot.INPUT;
            case FUEL -> MoveDecision.Slot.FUEL;
            case OUTPUT -> MoveDecision.Slot.OUTPUT;
            // Buttons, decoration and other kinds map to OTHER.
            default -> MoveDecision.Slot.OTHER;
        };
    }

    private static ItemStack normalized(ItemStack item) {
        // Turns every empty form into null and copies the rest, so Objects.equals compares
        // contents and null means empty.
        return ItemRefs.isEmpty(item) ? null : item.clone();
    }

    private static int count(ItemStack item) {
        // A null stack counts as 0, which lets reconcile add up empty slots.
        return item == null ? 0 : item.getAmount();
    }

    private ItemStack status(boolean blocked, boolean running, int percent) {
        Material material;
        String name;
        String lore;
        if (blocked) {
            material = Material.RED_DYE;
            name = "&cOutput full";
            lore = "&7Take the products out to let the machine go on.";
        } else if (running) {
            material = Material.CLOCK;
            name = "&aRunning " + percent + "%";
            lore = "&7The machine works while you watch it.";
        } else {
            material = Material.GRAY_DYE;
            name = "&7Idle";
            lore = "&7Fill the inputs with a recipe to start.";
        }
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        // The name and lore keep their & colour codes for Text to turn into components; without
        // meta the icon stays plain.
        if (meta != null) {
            meta.displayName(Text.item(name));
            meta.lore(Text.lore(List.of(lore)));
            item.setItemMeta(meta);
        }
        return item;
    }
}

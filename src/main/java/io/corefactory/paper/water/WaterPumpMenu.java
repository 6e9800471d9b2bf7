/*
 * Shows a pump's status on three stacks and, for a pump that neither runs on power nor draws
 * fluid, leaves one slot open for fuel; every other slot holds a glass pane and every click there
 * is cancelled. slotClick lets only the listed take and put actions through in the fuel slot, and
 * refuses a put unless PumpFuel accepts the cursor item for the pump's level. Shift-clicks from
 * the player's inventory are merged by hand in shiftIn. Fuel stays in the slot until absorb
 * empties it into the pump and returns what does not fit.
 */
package io.corefactory.paper.water;

import io.corefactory.core.text.Text;
import io.corefactory.core.water.PumpFuel;
import io.corefactory.core.water.PumpLevels;
import io.corefactory.paper.gui.SlotMenu;
import io.corefactory.paper.machine.ItemRefs;

import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A pump's menu: its status, and for a pump that burns items a fuel slot. Only what
 * {@link PumpFuel} accepts may be put in; on close the pump takes what it has room for and the
 * player gets the rest back.
 */
public final class WaterPumpMenu implements SlotMenu {

    public static final int SIZE = 27;
    public static final int FUEL_SLOT = 11;
    private static final int FLOW_SLOT = 13;
    private static final int SUPPLY_SLOT = 15;
    private static final int STATUS_SLOT = 16;

    /**
     * Actions in the fuel slot that may go ahead; any other one there, such as a hotbar swap or a
     * double-click collect, is cancelled.
     */
    private static final Set<InventoryAction> TAKE = Set.of(InventoryAction.PICKUP_ALL, InventoryAction.PICKUP_HALF,
            InventoryAction.PICKUP_ONE, InventoryAction.PICKUP_SOME, InventoryAction.MOVE_TO_OTHER_INVENTORY,
            InventoryAction.DROP_ONE_SLOT, InventoryAction.DROP_ALL_SLOT);
    /**
     * Put actions are allowed only after the cursor item is checked against PumpFuel.
     */
    private static final Set<InventoryAction> PUT = Set.of(InventoryAction.PLACE_ALL, InventoryAction.PLACE_SOME,
            InventoryAction.PLACE_ONE, InventoryAction.SWAP_WITH_CURSOR);

    private final WaterService service;
    private final WaterDevice pump;
    private final ItemRefs refs;
    private final Inventory inventory;
    /** Whether the pump burnt items when the menu was made. */
    private final boolean fuelSlot;

    WaterPumpMenu(WaterService service, WaterDevice pump, ItemRefs refs) {
        this.service = service;
        this.pump = pump;
        this.refs = refs;
        // Fixed when the menu is made; an upgrade while it is open does not add or remove the fuel
        // slot.
        this.fuelSlot = !PumpLevels.powered(pump.level()) && !PumpFuel.drawsFluid(pump.level());
        // The title is the first status line at creation and does not change with refresh.
        this.inventory = Bukkit.createInventory(this, SIZE, Text.parse(service.status(pump).get(0)));
        ItemStack pane = item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        for (int slot = 0; slot < SIZE; slot++) {
            // The fuel slot is left empty only when the pump burns items; otherwise it is a pane
            // like the rest.
            inventory.setItem(slot, slot == FUEL_SLOT && fuelSlot ? null : pane);
        }
        refresh();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    WaterDevice pump() {
        return pump;
    }

    void open(Player player) {
        // Refreshing before opening makes a reused menu show the pump's current reading.
        refresh();
        player.openInventory(inventory);
    }

    boolean isOpen() {
        return !inventory.getViewers().isEmpty();
    }

    void closeViewers() {
        for (HumanEntity viewer : List.copyOf(inventory.getViewers())) {
            viewer.closeInventory();
        }
    }

    /** Moves the fuel slot into the pump, as much as it has room for, and gives the rest back. */
    void absorb(Player player) {
        // Without a fuel slot the slot reads as null, so nothing is absorbed.
        ItemStack slot = fuelSlot ? inventory.getItem(FUEL_SLOT) : null;
        if (ItemRefs.isEmpty(slot)) {
            return;
        }
        // The slot is cleared before the pump and the player are credited, so the stack is counted
        // once.
        inventory.setItem(FUEL_SLOT, null);
        // An item the pump does not accept gives 0 and goes back whole; otherwise PumpFuel says
        // how many fit beside the pump's current items, e.g. 40 taken from 64 returns 24.
        int taken = accepts(slot) ? PumpFuel.accept(pump.burn().items(), slot.getAmount()) : 0;
        if (taken > 0) {
            service.addFuel(pump, taken);
        }
        if (taken < slot.getAmount()) {
            ItemStack rest = slot.clone();
            rest.setAmount(slot.getAmount() - taken);
            // What the player's inventory cannot hold drops at the player's feet.
            for (ItemStack left : player.getInventory().addItem(rest).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
    }

    /** Rewrites the status stacks from the pump's last reading. */
    void refresh() {
        WaterService.PumpReading reading = service.reading(pump);
        // Relies on the status list having at least five lines: index 1 is the state, 2 and 3 the
        // flow, 4 the supply.
        List<String> lines = service.status(pump);
        inventory.setItem(FLOW_SLOT, item(Material.WATER_BUCKET, lines.get(2), List.of(lines.get(3))));
        // Powered pumps show redstone and the rest coal.
        inventory.setItem(SUPPLY_SLOT, item(PumpLevels.powered(pump.level()) ? Material.REDSTONE : Material.COAL,
                lines.get(4), List.of()));
        inventory.setItem(STATUS_SLOT, item(reading.running() ? Material.LIME_DYE : Material.RED_DYE,
                lines.get(1), List.of()));
    }

    @Override
    public void slotClick(InventoryClickEvent click, Player player) {
        int raw = click.getRawSlot();
        if (raw < 0) {
            return;
        }
        InventoryAction action = click.getAction();
        // Raw slots from SIZE up are the player's own inventory, which stays usable apart from the
        // two actions below.
        if (raw >= SIZE) {
            // The player's own inventory: a shift-click moves accepted fuel into the fuel slot.
            if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                click.setCancelled(true);
                shiftIn(click);
            } else if (action == InventoryAction.COLLECT_TO_CURSOR) {
                // A double-click collect is cancelled so it cannot gather stacks out of the menu.
                click.setCancelled(true);
            }
            return;
        }
        if (raw == FUEL_SLOT && fuelSlot && (TAKE.contains(action) || PUT.contains(action))) {
            // Take actions pass unchecked; a put of an unaccepted cursor item is cancelled and the
            // player told why.
            if (PUT.contains(action) && !accepts(click.getCursor())) {
                click.setCancelled(true);
                player.sendMessage(Text.parse("&cThis pump burns coal or charcoal only."));
            }
            return;
        }
        // Every other slot, and any other action on the fuel slot, is cancelled.
        click.setCancelled(true);
    }

    private boolean accepts(ItemStack item) {
        // An item ItemRefs does not recognise is passed on as null.
        return PumpFuel.accepts(pump.level(), refs.of(item).orElse(null));
    }

    /** Merges a shift-clicked fuel stack into the fuel slot, up to the pump's capacity. */
    private void shiftIn(InventoryClickEvent click) {
        ItemStack moving = click.getCurrentItem();
        if (!fuelSlot || !accepts(moving)) {
            return;
        }
        ItemStack slot = inventory.getItem(FUEL_SLOT);
        // A different item already in the slot blocks the merge; the click stays cancelled and
        // nothing moves.
        if (!ItemRefs.isEmpty(slot) && !slot.isSimilar(moving)) {
            return;
        }
        int have = ItemRefs.isEmpty(slot) ? 0 : slot.getAmount();
        // Only room up to PumpFuel.CAPACITY is filled: with room for 14 and 32 moving, 14 go in
        // and 18 stay behind.
        int added = Math.min(PumpFuel.CAPACITY - have, moving.getAmount());
        if (added <= 0) {
            return;
        }
        ItemStack next = moving.clone();
        next.setAmount(have + added);
        inventory.setItem(FUEL_SLOT, next);
        ItemStack rest = moving.clone();
        rest.setAmount(moving.getAmount() - added);
        // A fully moved stack empties the clicked slot instead of leaving a zero-sized one.
        click.setCurrentItem(rest.getAmount() == 0 ? null : rest);
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(name));
            meta.lore(Text.lore(lore));
            item.setItemMeta(meta);
        }
        return item;
    }
}

/*
 * Builds a 27-slot menu of the deposits near the viewer, fetched through DepositScanner.nearby
 * with the player's current filter and capped at MAP_LIMIT. Entries fill the top two rows, and the
 * bottom row holds the controls. click routes by slot. Paging, filter and clear controls each open
 * a new DepositMap, so every action re-runs the scan from the player's current position and
 * filter. The origin captured at construction is what each entry's place text is measured from.
 */
package io.corefactory.paper.scanner;

import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DepositText;
import io.corefactory.core.deposit.RichnessTier;
import io.corefactory.core.drill.DrillText;
import io.corefactory.core.text.Text;
import io.corefactory.paper.gui.MenuHolder;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Paginated list of the deposits nearest the viewer, 18 per page.
 * Clicking an entry sets a waypoint to it.
 */
public final class DepositMap implements MenuHolder {
    /**
     * Equals slots 0 to 17, the top two rows; click treats any slot below this as an entry slot.
     */
    static final int PER_PAGE = 18;
    private static final int SIZE = 27;

    /**
     * Control slots sit in the bottom row (18 to 26). EMPTY is only filled when there are no
     * entries, so it never collides with one.
     */
    private static final int PREVIOUS = 18;
    private static final int FILTER = 20;
    private static final int SUMMARY = 22;
    private static final int CLEAR = 24;
    private static final int NEXT = 26;
    private static final int EMPTY = 13;

    private final DepositScanner scanner;
    /**
     * Captured once when the menu is built, so entry positions stay relative to where the viewer
     * stood when it opened, not where they are now.
     */
    private final int originX;
    private final int originZ;
    private final List<Deposit> shown;
    private final int page;
    private final int pages;
    private final int total;
    private final Inventory inventory;

    private DepositMap(DepositScanner scanner, Player viewer, int requested) {
        this.scanner = scanner;
        Location at = viewer.getLocation();
        this.originX = at.getBlockX();
        this.originZ = at.getBlockZ();

        String filter = scanner.filterOf(viewer.getUniqueId());
        List<Deposit> all = scanner.nearby(viewer, filter, DepositScanner.MAP_LIMIT);
        this.total = all.size();
        // Ceiling division with a floor of one page, so an empty list still titles as 1/1; e.g. 54
        // deposits give (54+17)/18 = 3 pages, 19 give 2.
        this.pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps the request into 0 to pages-1, e.g. page 5 with 2 pages shows page 1; reopening
        // after the list shrank cannot land past the end.
        this.page = Math.max(0, Math.min(requested, pages - 1));

        // Clamped to the list size so the subList bounds stay valid even when the list is empty.
        int from = Math.min(page * PER_PAGE, all.size());
        // A view of the fetched list; click indexes it by slot, so slot i is shown.get(i).
        this.shown = all.subList(from, Math.min(from + PER_PAGE, all.size()));

        this.inventory = Bukkit.createInventory(this, SIZE, Text.parse("&8Deposits " + (page + 1) + "/" + pages));
        for (int i = 0; i < shown.size(); i++) {
            inventory.setItem(i, entry(shown.get(i)));
        }
        if (all.isEmpty()) {
            inventory.setItem(EMPTY, labelled(Material.PAPER, "&7No deposits within " + scanner.radius() + " blocks"));
        }

        if (page > 0) {
            inventory.setItem(PREVIOUS, labelled(Material.ARROW, "&7Previous page"));
        }
        if (page < pages - 1) {
            inventory.setItem(NEXT, labelled(Material.ARROW, "&7Next page"));
        }
        inventory.setItem(FILTER, labelled(Material.COMPASS,
                "&7Filter: &f" + scanner.filterLabel(filter), "&8Click to move to the next ore"));
        inventory.setItem(SUMMARY, labelled(Material.BOOK,
                "&6" + total + " &7deposits within &f" + scanner.radius() + " &7blocks",
                "&7Each page lists " + PER_PAGE + ", nearest first."));

        // The clear slot is always filled. The click handler re-checks the waypoint before acting,
        // so the grey pane does nothing.
        if (scanner.waypoints().get(viewer.getUniqueId()).isPresent()) {
            inventory.setItem(CLEAR, labelled(Material.BARRIER, "&cClear waypoint"));
        } else {
            inventory.setItem(CLEAR, labelled(Material.GRAY_STAINED_GLASS_PANE, "&7No waypoint set"));
        }
    }

    /**
     * Every open builds a fresh instance, so deposits, page count and controls reflect the scan at
     * that moment.
     */
    static void open(DepositScanner scanner, Player viewer, int page) {
        viewer.openInventory(new DepositMap(scanner, viewer, page).inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void click(InventoryClickEvent event, Player player) {
        int slot = event.getSlot();
        // Entry slots past the end of this page's list still swallow the click without doing
        // anything.
        if (slot >= 0 && slot < PER_PAGE) {
            if (slot < shown.size()) {
                scanner.setWaypoint(player, shown.get(slot));
                player.closeInventory();
            }
            return;
        }
        if (slot == PREVIOUS && page > 0) {
            open(scanner, player, page - 1);
        } else if (slot == NEXT && page < pages - 1) {
            open(scanner, player, page + 1);
        } else if (slot == FILTER) {
            scanner.cycleFilter(player);
            // A new filter changes the list, so the map restarts at the first page.
            open(scanner, player, 0);
        } else if (slot == CLEAR && scanner.waypoints().get(player.getUniqueId()).isPresent()) {
            scanner.clearWaypoint(player);
            // Reopening on the same page redraws the clear slot as the grey placeholder; the page
            // is re-clamped if the list changed.
            open(scanner, player, page);
        }
    }

    private ItemStack entry(Deposit deposit) {
        // Falls back to a stone icon when the core yields no item for the ore id.
        ItemStack item = scanner.core().createOreItem(deposit.ore(), 1).orElseGet(() -> new ItemStack(Material.STONE));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(scanner.oreName(deposit.ore())));
            meta.lore(Text.lore(List.of(
                    "&7Where &f" + DepositText.place(deposit, originX, originZ),
                    "&7Tier " + RichnessTier.of(deposit.remaining()).coloured(),
                    "&7Left &f" + DrillText.amount(deposit.remaining())
                            + " &7of &f" + DrillText.amount(deposit.initialAmount())
                            + " &8(" + DrillText.share(deposit) + ")",
                    "",
                    "&eClick for a waypoint to this deposit")));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * With no lore arguments, the item's lore is left untouched.
     */
    private static ItemStack labelled(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(name));
            if (lore.length > 0) {
                meta.lore(Text.lore(List.of(lore)));
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}

package io.corefactory.paper.machine;

import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.text.Text;
import io.corefactory.paper.gui.MenuHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One drill's resources menu: a paginated inventory of the
 * deposits the drill's last range search listed, each ore row an
 * icon plus a toggle, so a player picks the ores this drill mines
 * and ignores the rest in every deposit at once. Each toggle is
 * saved at once.
 *
 * <p>Layout: six ore rows occupy the top two lines - each row an
 * icon at column 0, 3 or 6 with the toggle beside it at 1, 4 or 7.
 * The bottom row carries the page arrows and the back button.
 */
public final class DrillResourcesMenu implements MenuHolder {

    /**
     * 27 slots: three lines of nine. The top two hold ore rows and the bottom one the controls.
     */
    static final int SIZE = 27;

    /** Three ore rows on each of the top two lines. */
    static final int ENTRIES_PER_ROW = 3;
    static final int ROWS_PER_PAGE = 2;
    static final int ENTRIES_PER_PAGE = ENTRIES_PER_ROW * ROWS_PER_PAGE;
    static final int ROW_WIDTH = 9;
    static final int ENTRY_WIDTH = 3;

    /** Bottom-row controls: previous, back to the drill, next. */
    static final int PREVIOUS = 18;
    /**
     * BACK sits mid bottom row, with PREVIOUS and NEXT at its two ends.
     */
    static final int BACK = 22;
    static final int NEXT = 26;

    private final Inventory inventory;
    private final PlacedMachine placed;
    private final Map<String, DrillResourceRows.OreLabel> labels = new HashMap<>();
    private final Runnable save;
    private int page;

    DrillResourcesMenu(PlacedMachine placed, Map<String, OreDefinition> ores,
            Runnable save) {
        this.placed = placed;
        this.save = save;
        for (OreDefinition ore : ores.values()) {
            labels.put(ore.id(), new DrillResourceRows.OreLabel(ore.name(), ore.host()));
        }
        this.inventory = Bukkit.createInventory(this, SIZE,
                Text.parse("&8Drill resources"));
        render();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Fills the menu with the drill's current deposits. */
    void render() {
        List<DrillResourceRows.Line> lines = lines();
        int pages = pageCount(lines);
        // The listing may have shrunk since the last render, so the page is pulled back. pages is
        // at least 1, so page never drops below 0.
        page = Math.min(page, pages - 1);
        ItemStack filler = MachineLayout.decorItem(Material.BLACK_STAINED_GLASS_PANE);
        // Every slot in the top two lines is reset, so rows left over from a longer listing or
        // another page disappear.
        for (int slot = 0; slot < PREVIOUS; slot++) {
            inventory.setItem(slot, filler);
        }
        if (lines.isEmpty()) {
            inventory.setItem(0, named(Material.PAPER,
                    "&7No deposits in range",
                    "&7No deposit this drill may mine touches its square."));
        }
        for (int entry = 0; entry < ENTRIES_PER_PAGE; entry++) {
            int index = page * ENTRIES_PER_PAGE + entry;
            if (index >= lines.size()) {
                continue;
            }
            DrillResourceRows.Line line = lines.get(index);
            inventory.setItem(iconSlot(entry), icon(line));
            inventory.setItem(iconSlot(entry) + 1, toggle(line));
        }
        ItemStack divider = MachineLayout.decorItem(Material.GRAY_STAINED_GLASS_PANE);
        // BACK - 4 is 18, so the whole bottom row gets the divider. A missing arrow on the first
        // or last page leaves the divider showing.
        for (int slot = BACK - 4; slot <= NEXT; slot++) {
            inventory.setItem(slot, divider);
        }
        if (page > 0) {
            inventory.setItem(PREVIOUS, named(Material.ARROW,
                    "&7Previous page", "&7Show the deposits before these."));
        }
        inventory.setItem(BACK, named(Material.OAK_DOOR,
                "&eBack to the drill", "&7Return to the drill's menu."));
        if (page < pages - 1) {
            inventory.setItem(NEXT, named(Material.ARROW,
                    "&7Next page", "&7Show the deposits after these."));
        }
    }

    @Override
    public void click(InventoryClickEvent event, Player player) {
        int slot = event.getSlot();
        if (slot == BACK) {
            placed.menu().open(player);
            return;
        }
        // The lines are rebuilt at click time so the clicked index refers to the current listing,
        // not the rendered one.
        List<DrillResourceRows.Line> lines = lines();
        if (slot == PREVIOUS && page > 0) {
            page--;
            render();
            return;
        }
        if (slot == NEXT && page < pageCount(lines) - 1) {
            page++;
            render();
            return;
        }
        // Only a toggle changes anything; clicking an icon does nothing.
        if (slot < 0 || slot >= PREVIOUS || !isToggleSlot(slot)) {
            return;
        }
        int index = page * ENTRIES_PER_PAGE + entryOf(slot);
        // On a partly filled last page, a toggle slot may sit past the end of the listing.
        if (index >= lines.size()) {
            return;
        }
        // The toggle is saved at once, then the menu re-renders to show the new state.
        placed.selection().toggle(lines.get(index).oreId());
        save.run();
        render();
    }

    private static int pageCount(List<DrillResourceRows.Line> lines) {
        // Ceiling division, never below one page: 0 or 6 lines give 1 page, 7 give 2.
        return Math.max(1, (lines.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
    }

    /** The icon slot of the i-th ore row on a page. */
    static int iconSlot(int entry) {
        return (entry / ENTRIES_PER_ROW) * ROW_WIDTH + (entry % ENTRIES_PER_ROW) * ENTRY_WIDTH;
    }

    /** True when a top-two-line slot holds an ore row's toggle. */
    static boolean isToggleSlot(int slot) {
        // Toggles sit in columns 1, 4 and 7 of the top two lines. Slot 13 gives 13 % 9 = 4 and 4 %
        // 3 = 1.
        return slot < ROWS_PER_PAGE * ROW_WIDTH && slot % ROW_WIDTH % ENTRY_WIDTH == 1;
    }

    /** The page entry behind a toggle slot. */
    static int entryOf(int toggleSlot) {
        // This inverts iconSlot for toggle slots: slot 13 gives 1 * 3 + 4 / 3 = 4.
        return (toggleSlot / ROW_WIDTH) * ENTRIES_PER_ROW
                + (toggleSlot % ROW_WIDTH) / ENTRY_WIDTH;
    }

    private List<DrillResourceRows.Line> lines() {
        // A placed machine without mining state lists nothing, so the menu shows the empty notice.
        if (placed.mining() == null) {
            return List.of();
        }
        List<Deposit> deposits = placed.mining().listed();
        return DrillResourceRows.of(deposits, labels, placed.selection());
    }

    /** An ore row's icon: its material, STONE when that is not a block. */
    private static ItemStack icon(DrillResourceRows.Line line) {
        // An unknown name gives null, and an item that is not a block is replaced too. Both fall
        // back to STONE.
        Material material = Material.matchMaterial(line.icon());
        if (material == null || !material.isBlock()) {
            material = Material.STONE;
        }
        ItemStack stack = new ItemStack(material, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(line.name()));
            meta.lore(Text.lore(line.lore()));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /** The toggle beside an ore row, showing its state and what a click does. */
    private static ItemStack toggle(DrillResourceRows.Line line) {
        boolean mining = line.toggle() == DrillResourceRows.Toggle.MINING;
        return mining
                ? named(Material.GREEN_DYE, "&aMining",
                        "&7Click to ignore this ore in every deposit.")
                : named(Material.GRAY_DYE, "&7Ignoring",
                        "&7Click to mine this ore again.");
    }

    private static ItemStack named(Material material, String name, String line) {
        ItemStack stack = new ItemStack(material, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(name));
            meta.lore(Text.lore(List.of(line)));
            stack.setItemMeta(meta);
        }
        return stack;
    }
}

/*
 * Shows every configured item in a 54-slot window, grouped into categories that CatalogModel
 * builds from the core's definitions, component ids, machines, ores and item component ids. One
 * instance is kept across clicks: category, page and firstTab hold the view, and each click
 * updates them and redraws the same inventory through render. Row 0 is a tab bar, rows 1-4 hold 36
 * entries of the open category, and row 5 is a footer with close, paging and a page indicator. A
 * right click on an entry opens its recipe; a left click hands one over only with the give
 * permission and when no research still locks it.
 */
package io.corefactory.paper.gui;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.text.Text;
import io.corefactory.paper.gui.catalog.CatalogCategory;
import io.corefactory.paper.gui.catalog.CatalogEntry;
import io.corefactory.paper.gui.catalog.CatalogModel;
import io.corefactory.paper.gui.catalog.MechanicFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Browse every configured item, grouped into category tabs.
 *
 * <p>Right clicking an entry opens its {@link RecipeGui}; left clicking gives one to players with
 * the give permission.
 */
public final class CatalogGui implements MenuHolder {

    /** Inventory title. */
    public static final Component TITLE = Text.parse("&8CoreFactory Catalogue");

    /**
     * Six rows of nine; the footer and entry ranges below are derived from it.
     */
    private static final int SIZE = 6 * 9;

    /** Permission required to be handed an item from this screen. */
    private static final String PERMISSION_GIVE =
        "corefactory.give";

    /** Slots in the tab bar. */
    private static final int TABS = 9;
    
    /**
     * Only act as scroll arrows when the bar is paged; otherwise they are ordinary tab slots.
     */
    private static final int TAB_PREVIOUS = 0;
    
    private static final int TAB_NEXT = 8;
    
    private static final int FIRST_ENTRY = 9;
    
    /**
     * Four rows between the tab bar and the footer: slots 9 to 44.
     */
    private static final int PER_PAGE = 36;

    /**
     * Row 6: the footer. Close on the left, then previous page, a non-interactive page indicator and
     * next page.
     */
    private static final int CLOSE = SIZE - 9;
    
    /**
     * With CLOSE at 45 these land on 47, 49 and 51.
     */
    private static final int PREVIOUS = CLOSE + 2;
    private static final int INDICATOR = CLOSE + 4;
    private static final int NEXT = CLOSE + 6;
    private final CoreFactoryCore core;
    
    private final List<CatalogCategory> categories;
    private final Inventory inventory;

    /** The tab the screen is open on. */
    private int category;

    /** The page of {@link #category} that is on screen. */
    private int page;

    /** The tab shown at the bar's first displayable slot; only moves when the bar is paged. */
    private int firstTab;

    /**
     * The category list is computed once here and kept for the life of this screen.
     */
    private CatalogGui(CoreFactoryCore core) {
        this.core = core;

        List<String> machines = core.processes().machines().stream()
            .map(io.corefactory.core.process.Machine::id)
            .toList();
        List<String> ores = core.ores().stream()
            .map(io.corefactory.core.geology.OreDefinition::id)
            .toList();

        this.categories = CatalogModel.build(
            core.definitions(), core.componentDefinitions().keySet(), machines, ores, core.itemComponentIds());
        this.inventory = Bukkit.createInventory(this, SIZE, TITLE);
    }

    public static CatalogGui create(CoreFactoryCore core) {
        return new CatalogGui(core);
    }

    /** Render the current tab and page and show it to {@code player}. */
    public void open(Player player) {
        // Drawn before opening because item lore depends on the viewer's permission and research.
        render(player);
        player.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void click(InventoryClickEvent event, Player player) {
        int slot = event.getSlot();
        // A click outside the window reports a negative slot.
        if (slot < 0) {
            return;
        }
        // Slots 0-8 are the tab bar, handled separately.
        if (slot < FIRST_ENTRY) {
            clickTab(slot, player);
            return;
        }
        if (slot == CLOSE) {
            GuiSounds.back(player);
            player.closeInventory();
        } else if (slot == PREVIOUS && page > 0) {
            show(category, page - 1, player);
            GuiSounds.page(player);
        } else if (slot == NEXT && page < pages() - 1) {
            show(category, page + 1, player);
            GuiSounds.page(player);
        } else if (slot >= FIRST_ENTRY && slot < CLOSE) {
            // Slot to entry index, e.g. page 1 and slot 12 give 36 + 3 = 39.
            int index = page * PER_PAGE + (slot - FIRST_ENTRY);
            // A short last page leaves trailing slots empty; this guard ignores clicks on them.
            if (index < entries().size()) {
                entryClick(entries().get(index), event.getClick(), player);
            }
        }
    }

    private void clickTab(int slot, Player player) {
        // Scrolling moves the bar by one tab and keeps the open category and page.
        if (tabsPaged() && slot == TAB_PREVIOUS) {
            if (firstTab > 0) {
                firstTab--;
                render(player);
                GuiSounds.page(player);
            }
        } else if (tabsPaged() && slot == TAB_NEXT) {
            if (firstTab < lastFirstTab()) {
                firstTab++;
                render(player);
                GuiSounds.page(player);
            }
        } else if (slot >= firstTabSlot() && slot - firstTabSlot() < tabsPerBar()) {
            // E.g. firstTab 3 and slot 2 on a paged bar give tab 3 + (2 - 1) = 4.
            int tab = firstTab + (slot - firstTabSlot());
            // With fewer than nine categories the trailing bar slots are empty and ignored here.
            if (tab < categories.size()) {
                // Opening a tab always starts at its first page.
                show(tab, 0, player);
                GuiSounds.click(player);
            }
        }
    }

    // The bar fits nine tabs. With more categories than that it is paged, and the two edge slots
    // scroll the bar instead of opening a tab.

    private boolean tabsPaged() {
        return categories.size() > TABS;
    }

    private int tabsPerBar() {
        // Paged bars give up the two edge slots to arrows, leaving 7 tabs.
        return tabsPaged() ? TABS - 2 : TABS;
    }

    private int firstTabSlot() {
        return tabsPaged() ? 1 : 0;
    }

    /**
     * Highest useful scroll offset, e.g. 12 categories with 7 per bar give 5, so the bar ends on
     * tab 11.
     */
    private int lastFirstTab() {
        return Math.max(0, categories.size() - tabsPerBar());
    }

    private void show(int nextCategory, int nextPage, Player player) {
        category = nextCategory;
        page = nextPage;
        render(player);
    }

    private void render(Player viewer) {
        // Cleared first so items from the previous tab or page do not linger in slots this render
        // leaves empty.
        inventory.clear();
        // Keeps page within the current category's page count before slicing.
        page = Math.min(page, pages() - 1);
        for (int i = 0; i < tabsPerBar() && firstTab + i < categories.size(); i++) {
            inventory.setItem(firstTabSlot() + i, tab(firstTab + i));
        }
        if (tabsPaged() && firstTab > 0) {
            inventory.setItem(TAB_PREVIOUS, labelled(Material.ARROW, "&7Previous categories"));
        }
        if (tabsPaged() && firstTab < lastFirstTab()) {
            inventory.setItem(TAB_NEXT, labelled(Material.ARROW, "&7Next categories"));
        }

        List<CatalogEntry> entries = entries();
        int from = page * PER_PAGE;
        for (int i = 0; i < PER_PAGE && from + i < entries.size(); i++) {
            inventory.setItem(FIRST_ENTRY + i, item(entries.get(from + i), viewer));
        }
        // Fill the footer row, then place its controls over the filler.
        ItemStack filler = filler();
        // Slots 45-53; the controls below overwrite the filler where they apply.
        for (int slot = CLOSE; slot < SIZE; slot++) {
            inventory.setItem(slot, filler);
        }
        inventory.setItem(CLOSE, labelled(Material.BARRIER, "&cClose"));
        if (page > 0) {
            inventory.setItem(PREVIOUS, labelled(Material.ARROW, "&7Previous page"));
        }
        inventory.setItem(INDICATOR, indicator());
        if (page < pages() - 1) {
            inventory.setItem(NEXT, labelled(Material.ARROW, "&7Next page"));
        }
    }

    private List<CatalogEntry> entries() {
        return categories.get(category).entries();
    }

    private int pages() {
        return Math.max(1, (entries().size() + PER_PAGE - 1) / PER_PAGE);
    }

    private ItemStack tab(int index) {
        CatalogCategory tab = categories.get(index);
        boolean open = index == category;
        // The tab icon is a catalogue entry turned into a stack; if it is absent or cannot be
        // created, paper is shown.
        ItemStack item = tab.icon().flatMap(this::stackOf).orElseGet(() -> new ItemStack(Material.PAPER));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.displayName(Text.item((open ? "&a&l" : "&f") + tab.title()));
        meta.lore(Text.lore(List.of(
            "&7" + tab.entries().size() + " items",
            open ? "&aShowing now" : "&eClick to open")));
        if (open) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack indicator() {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item("&fPage " + (page + 1) + " of " + pages()));
            meta.lore(Text.lore(List.of(
                "&7" + entries().size() + " items in " + categories.get(category).title())));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack item(CatalogEntry entry, Player viewer) {
        Optional<ItemStack> stack = stackOf(entry);
        // An id the core cannot build is shown as a barrier rather than skipped, so the grid keeps
        // its positions.
        if (stack.isEmpty()) {
            return labelled(Material.BARRIER, "&c" + entry.id() + " is not defined");
        }

        ItemStack item = stack.get();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        // Keep the item's own lore and append only what the bare item does not say.
        List<net.kyori.adventure.text.Component> lore = new ArrayList<>(meta.lore() == null ? List.of() : meta.lore());
        lore.add(Text.item(""));
        lore.add(Text.item("&8Kind: &7" + kindLabel(entry.kind())));

        // TNT additionally gets its family and its mechanic's summary.
        if (entry.kind() == CatalogEntry.Kind.TNT) {
            addTntLines(entry.id(), lore);
        }
        // Shown to everyone: the research that locks the entry, or the one that unlocked it.
        addResearchLine(entry.id(), viewer, lore);

        // What each click does for this viewer; giving is permission-gated.
        lore.add(clickLine(entry.kind(), viewer));

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private static net.kyori.adventure.text.Component clickLine(CatalogEntry.Kind kind, Player viewer) {
        // Ores have no recipe, so their left-click line omits the right-click hint.
        String take = kind == CatalogEntry.Kind.ORE ? "get one" : "get one. &eRight click: &7recipe";
        if (viewer.hasPermission(PERMISSION_GIVE)) {
            return Text.item("&eLeft click: &7" + take + ".");
        }
        // Ores have no recipe, so the right click hint is left out for them.
        return Text.item("&8Left click is for administrators."
            + (kind == CatalogEntry.Kind.ORE ? "" : " Right click shows the recipe."));
    }

    private void addTntLines(String id, List<net.kyori.adventure.text.Component> lore) {
        // TNT lines are added only when the core holds a definition for the id; the mechanic
        // summary also needs a resolved mechanic.
        core.definition(id).ifPresent(definition -> {
            lore.add(Text.item("&8Family: &7" + MechanicFamily.of(definition.mechanic()).title()));
            core.mechanicOf(definition)
                .ifPresent(mechanic -> lore.add(Text.item("&8Mechanic: &7" + mechanic.summary())));
        });
    }

    private void addResearchLine(String id, Player viewer, List<net.kyori.adventure.text.Component> lore) {
        io.corefactory.core.research.ResearchService research = core.research();
        Optional<io.corefactory.core.research.ResearchTree.Node> locked =
            research.nodeFor(viewer.getUniqueId(), id);
        // A present node means the item is still gated for this viewer, so the locking node is
        // shown and the unlocked line is skipped.
        if (locked.isPresent()) {
            lore.add(Text.item("&cRequires research: &f" + locked.get().name()));
            return;
        }
        io.corefactory.core.research.ResearchTree tree = research.tree();
        // Otherwise the first gating node this viewer has finished is named; with none, no
        // research line is added.
        tree.gatesOf(id).stream()
            .flatMap(node -> tree.node(node).stream())
            .filter(node -> research.isFinished(viewer.getUniqueId(), node.id()))
            .findFirst()
            .ifPresent(node -> lore.add(Text.item("&aResearched: &f" + node.name())));
    }

    private void entryClick(CatalogEntry entry, ClickType click, Player player) {
        // Only a plain right click; shift or other variants fall through to the LEFT check and are
        // ignored.
        if (click == ClickType.RIGHT) {
            // An ore is dug, not crafted, so it has no recipe to show.
            if (entry.kind() != CatalogEntry.Kind.ORE && RecipeGui.open(core, player, entry.id())) {
                GuiSounds.click(player);
            } else {
                player.sendMessage(Text.parse("&7No recipe for &f" + entry.id() + "&7."));
            }
            return;
        }
        if (click != ClickType.LEFT) {
            return;
        }
        if (!player.hasPermission(PERMISSION_GIVE)) {
            // Explain the restriction instead of silently doing nothing.
            player.sendMessage(Text.parse("&cOnly administrators can take items from the catalogue. &7Right-click an entry to see its recipe."));
            return;
        }
        // Research gates taking the item too, not only its recipe.
        java.util.Optional<io.corefactory.core.research.ResearchTree.Node> locked =
            core.research().nodeFor(player.getUniqueId(), entry.id());
        if (locked.isPresent()) {
            player.sendMessage(io.corefactory.paper.research.ResearchHints.requires(locked.get()));
            return;
        }
        Optional<ItemStack> item = stackOf(entry);
        if (item.isEmpty()) {
            return;
        }
        // Whatever does not fit in the inventory is dropped at the player's feet.
        player.getInventory().addItem(item.get())
            .values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        GuiSounds.take(player);
    }

    private Optional<ItemStack> stackOf(CatalogEntry entry) {
        // Exhaustive over the kinds with no default, so a new kind must be mapped here and in
        // kindLabel to compile.
        return switch (entry.kind()) {
            case TNT -> core.createTntItem(entry.id(), 1);
            case COMPONENT, MACHINE, RESEARCH_PACK -> core.createComponentItem(entry.id(), 1);
            case ORE -> core.createOreItem(entry.id(), 1);
        };
    }

    private static String kindLabel(CatalogEntry.Kind kind) {
        return switch (kind) {
            case TNT -> "TNT";
            case COMPONENT -> "Component";
            case MACHINE -> "Machine";
            case RESEARCH_PACK -> "Research pack";
            case ORE -> "Ore";
        };
    }

    private static ItemStack filler() {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(" "));
            pane.setItemMeta(meta);
        }
        return pane;
    }

    private static ItemStack labelled(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(name));
            item.setItemMeta(meta);
        }
        return item;
    }
}

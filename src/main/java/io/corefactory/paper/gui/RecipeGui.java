package io.corefactory.paper.gui;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Machine;
import io.corefactory.core.process.Portion;
import io.corefactory.core.process.ProcessDefinition;
import io.corefactory.core.text.Text;
import io.corefactory.paper.machine.ItemRefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shows how one item or component is made: the ingredients, the output and
 * what kind of recipe or process it is. Ingredients that have a recipe of their
 * own open it when clicked.
 *
 * <p>{@code parent} is non-null only when this screen was reached from another
 * recipe; the back button then returns to that recipe instead of the catalogue.</p>
 */
public final class RecipeGui implements MenuHolder {

    /**
     * Where each of the nine ingredients sits, row by row in a 3x3 block.
     */
    private static final int[] GRID = {11, 12, 13, 20, 21, 22, 29, 30, 31};
    /**
     * ARROW and RESULT sit on the middle grid row to the right of the 3x3 block, INFO is centred
     * on the top row and BACK on the bottom row.
     */
    private static final int ARROW = 23;
    private static final int RESULT = 25;
    private static final int INFO = 4;
    private static final int BACK = 40;
    /**
     * Five rows of nine slots; every slot constant above must stay below 45.
     */
    private static final int SIZE = 45;

    private final CoreFactoryCore core;
    private final RecipeGui parent;
    private final String id;

    /**
     * Kept so a screen opened from this one can redraw it on back without looking the recipe up
     * again.
     */
    private View view;
    private Inventory inventory;

    private RecipeGui(CoreFactoryCore core, RecipeGui parent, String id) {
        this.core = core;
        this.parent = parent;
        this.id = id;
    }

    /** Opens the recipe for {@code id} from the top of the navigation stack. */
    public static boolean open(CoreFactoryCore core, Player player, String id) {
        return show(core, player, id, null);
    }

    /**
     * Returns false and opens nothing when nothing produces the id.
     */
    private static boolean show(CoreFactoryCore core, Player player, String id,
                                RecipeGui parent) {
        View shown = viewFor(core, id);
        if (shown == null) {
            return false;
        }
        RecipeGui gui = new RecipeGui(core, parent, id);
        gui.render(shown, player);
        return true;
    }

    /**
     * What the screen shows: the produced item, its ingredients and an info line.
     */
    private record View(ItemStack result, List<ItemStack> ingredients, String info) {}

    private void render(View shown, Player player) {
        this.view = shown;
        ItemStack result = shown.result();
        // The title falls back to the raw id when the result has no display name.
        Component name = result.getItemMeta() != null && result.getItemMeta().hasDisplayName()
                ? result.getItemMeta().displayName() : Component.text(id);
        inventory = Bukkit.createInventory(this, SIZE,
                Text.parse("&8Recipe: ").append(name));

        ItemStack filler = pane();
        // Every slot gets the filler first; the later setItem calls overwrite it.
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, filler);
        }

        List<ItemStack> ingredients = shown.ingredients();
        // Only the first nine ingredients fit the grid. A null ingredient, such as an empty shaped
        // cell, clears the pane and leaves a gap.
        for (int i = 0; i < Math.min(GRID.length, ingredients.size()); i++) {
            inventory.setItem(GRID[i], linked(ingredients.get(i)));
        }
        inventory.setItem(ARROW, labelled(Material.ARROW, "&7Crafts into"));
        // The screen gets a clone, not the recipe's own result stack.
        inventory.setItem(RESULT, result.clone());
        inventory.setItem(INFO, labelled(Material.BOOK, shown.info()));
        inventory.setItem(BACK, labelled(Material.SPECTRAL_ARROW,
                parent == null ? "&c« Catalogue" : "&c« Back"));
        player.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void click(InventoryClickEvent event, Player player) {
        int slot = event.getSlot();
        if (slot == BACK) {
            back(player);
            return;
        }
        if (!isGridSlot(slot)) {
            return;
        }
        ItemStack ingredient = inventory.getItem(slot);
        if (ingredient == null) {
            return;
        }
        // Same lookup as linked: TNT id first, then component id, so a clickable ingredient
        // resolves to the recipe it advertised.
        Optional<String> ingredientId = core.tntIdOf(ingredient)
                .or(() -> core.items().componentId(ingredient));
        // The sound plays only when the ingredient's own recipe actually opened.
        if (ingredientId.isPresent() && show(core, player, ingredientId.get(), this)) {
            GuiSounds.click(player);
        }
    }

    private void back(Player player) {
        GuiSounds.back(player);
        if (parent != null) {
            // Redraws the parent with its stored view and opens a new inventory. The parent keeps
            // its own parent, so repeated backs walk up the chain to the catalogue.
            parent.render(parent.view, player);
        } else {
            CatalogGui.create(core).open(player);
        }
    }

    private static boolean isGridSlot(int slot) {
        for (int gridSlot : GRID) {
            if (gridSlot == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * The recipe behind an id: the TNT recipe if there is one, otherwise the
     * component recipe.
     */
    private static Recipe recipeFor(String id) {
        // When both a TNT and a component recipe exist for one id, the TNT recipe wins.
        Recipe tnt = Bukkit.getRecipe(new NamespacedKey("corefactory", "tnt_" + id));
        if (tnt != null) {
            return tnt;
        }
        return Bukkit.getRecipe(new NamespacedKey("corefactory", "component_" + id));
    }

    /**
     * What produces an id: a crafting recipe if one is registered, otherwise the
     * first machine process that outputs it. Null when nothing produces it.
     */
    private static View viewFor(CoreFactoryCore core, String id) {
        Recipe recipe = recipeFor(id);
        if (recipe != null) {
            return new View(recipe.getResult(), ingredients(recipe), kind(recipe));
        }
        Optional<ProcessDefinition> process = producerOf(core, id);
        if (process.isEmpty()) {
            return null;
        }
        ItemRefs refs = new ItemRefs(core);
        // Even with a producing process, the view is null when no item can be created for the id.
        ItemStack result = refs.create(ItemRef.item(id), 1);
        if (result == null) {
            return null;
        }
        List<ItemStack> ingredients = new ArrayList<>();
        for (Portion portion : process.get().inputs()) {
            // Inputs that cannot be created are dropped rather than left as gaps.
            ItemStack stack = refs.create(portion.ref(), portion.amount());
            if (stack != null) {
                ingredients.add(stack);
            }
        }
        return new View(result, ingredients, madeIn(core, process.get()));
    }

    private static Optional<ProcessDefinition> producerOf(CoreFactoryCore core, String id) {
        ItemRef item = ItemRef.item(id);
        // When several processes output the id, the first one in the registry's order is shown.
        return core.processes().processes().stream()
                .filter(process -> process.outputs().stream()
                        .anyMatch(output -> output.ref().equals(item)))
                .findFirst();
    }

    /** Whether an item is worth linking, which it only is if something makes it. */
    private static boolean hasRecipe(CoreFactoryCore core, String id) {
        // Uses the same lookups as viewFor, so only ingredients that could open a screen get
        // marked.
        return recipeFor(id) != null || producerOf(core, id).isPresent();
    }

    /**
     * The process line: which machine runs it and how long a pass takes.
     */
    private static String madeIn(CoreFactoryCore core, ProcessDefinition process) {
        String machine = core.processes().machine(process.machine())
                .map(Machine::name)
                .orElse(process.machine());
        // Ticks are divided by 20 to give seconds, e.g. 50 ticks shows as "2.5 s a pass".
        return "&8Made in: &f" + machine + " &7("
                + String.format("%.1f", process.ticks() / 20.0) + " s a pass)";
    }

    /**
     * Shaped recipes are laid out as a 3x3 grid, shapeless ones in list order.
     * ExactChoice ingredients keep their full ItemMeta, so a TNT shows as itself
     * rather than as the material it is made of.
     */
    private static List<ItemStack> ingredients(Recipe recipe) {
        List<ItemStack> out = new ArrayList<>();
        if (recipe instanceof ShapedRecipe shaped) {
            String[] rows = shaped.getShape();
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            // Always yields nine entries in row-major order to match GRID. Short shapes are padded
            // with null, e.g. rows "AB","CD" give A, B, null, C, D, null, null, null, null.
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    ItemStack item = null;
                    if (row < rows.length && col < rows[row].length()) {
                        RecipeChoice choice = choices.get(rows[row].charAt(col));
                        if (choice != null) {
                            item = shown(choice);
                        }
                    }
                    out.add(item);
                }
            }
        } else if (recipe instanceof ShapelessRecipe shapeless) {
            // A shapeless recipe can list more than nine choices; render shows only the first
            // nine.
            for (RecipeChoice choice : shapeless.getChoiceList()) {
                out.add(shown(choice));
            }
        }
        return out;
    }

    /**
     * Only the first alternative of a choice is shown. The result is null when the choice is empty
     * or of another type.
     */
    private static ItemStack shown(RecipeChoice choice) {
        if (choice instanceof RecipeChoice.ExactChoice exact) {
            return exact.getChoices().isEmpty() ? null : exact.getChoices().get(0);
        }
        if (choice instanceof RecipeChoice.MaterialChoice material) {
            return material.getChoices().isEmpty() ? null
                    : new ItemStack(material.getChoices().get(0));
        }
        if (choice instanceof RecipeChoice.ItemTypeChoice types) {
            return types.itemTypes().resolve(Registry.ITEM).stream()
                    .findFirst()
                    .map(ItemType::createItemStack)
                    .orElse(null);
        }
        return null;
    }

    /**
     * Marks an ingredient whose own recipe opens on click. Only ingredients that
     * have a recipe are marked.
     */
    private ItemStack linked(ItemStack ingredient) {
        // A null ingredient passes straight through, so empty cells stay empty.
        if (ingredient == null) {
            return null;
        }
        Optional<String> ingredientId = core.tntIdOf(ingredient)
                .or(() -> core.items().componentId(ingredient));
        if (ingredientId.isEmpty() || !hasRecipe(core, ingredientId.get())) {
            return ingredient;
        }
        // The lore line goes on a clone so the stack from the recipe is left unmarked.
        ItemStack copy = ingredient.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta != null) {
            List<Component> lore = new ArrayList<>(
                    meta.lore() == null ? List.of() : meta.lore());
            lore.add(Text.item("&eClick: &7open this item's recipe"));
            meta.lore(lore);
            copy.setItemMeta(meta);
        }
        return copy;
    }

    private static String kind(Recipe recipe) {
        return recipe instanceof ShapedRecipe
                ? "&8Shaped: &7the grid matters" : "&8Shapeless: &7any arrangement";
    }

    private static ItemStack pane() {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            // A single-space name so the filler shows no item name.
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

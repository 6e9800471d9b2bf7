package io.corefactory.core.recipe;

import io.corefactory.api.TntDefinition;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.item.ItemFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;

/**
 * Registers the recipes for CoreFactory TNT and components. All keys are namespaced
 * {@code corefactory} and deterministic, so a reregistration removes exactly what this
 * instance added before adding again, and never touches another plugin's recipe key.
 *
 * <p>An invalid recipe is skipped with a log and the rest still register. Removal is
 * by exactly the keys this instance added.
 */
public final class RecipeRegistrar {

    private final Plugin plugin;
    private final ItemFactory items;
    private final Logger log;
    private final Set<NamespacedKey> registered = new HashSet<>();
    private Map<String, TntDefinition> lastTnts;
    private Map<String, RecipeSpec> lastTntRecipes;
    private Map<String, ComponentDefinition> lastComponents;

    /**
     * @param plugin the owning plugin.
     * @param items  item factory producing the components/TNTs to register.
     */
    public RecipeRegistrar(Plugin plugin, ItemFactory items) {
        this.plugin = plugin;
        this.items = items;
        this.log = plugin.getLogger();
    }

    /** Removes exactly the recipes this instance registered before. Never touches other keys. */
    public void unregisterAll() {
        for (NamespacedKey key : registered) {
            Bukkit.removeRecipe(key);
        }
        registered.clear();
    }

    /**
     * Re-adds the last-registered recipes if any of their keys are missing from the
     * server. A no-op while everything is intact. Keys are checked, not contents.
     *
     * @return {@code true} if anything was restored.
     */
    public boolean restoreIfMissing() {
        if (lastTnts == null || registered.isEmpty()) {
            return false;
        }
        boolean missing = registered.stream().anyMatch(key -> Bukkit.getRecipe(key) == null);
        if (!missing) {
            return false;
        }
        registerAll(lastTnts, lastTntRecipes, lastComponents);
        return true;
    }

    /**
     * Registers every recipe: components at their own recipe and TNT types from the
     * per-TNT spec map. Replaces any previously registered set.
     *
     * @param tnts          the registered TNT definitions, keyed by id.
     * @param tntRecipes    per-TNT recipe specs keyed by TNT id.
     * @param components    the registered component definitions, keyed by id.
     * @return how many recipes registered.
     */
    public int registerAll(Map<String, TntDefinition> tnts,
            Map<String, RecipeSpec> tntRecipes, Map<String, ComponentDefinition> components) {
        // Remember the inputs so restoreIfMissing can register them again later.
        lastTnts = tnts;
        lastTntRecipes = tntRecipes;
        lastComponents = components;
        unregisterAll();
        int count = 0;

        for (ComponentDefinition component : components.values()) {
            RecipeSpec recipe = component.recipe();
            if (recipe == null) {
                continue;
            }
            if (register("component_" + component.id(), recipe,
                    () -> items.component(component, recipe.amount()), components, tnts)) {
                count++;
            }
        }

        for (Map.Entry<String, RecipeSpec> entry : tntRecipes.entrySet()) {
            TntDefinition tnt = tnts.get(entry.getKey());
            if (tnt == null) {
                continue;
            }
            Supplier<ItemStack> output = () -> items.tnt(tnt, entry.getValue().amount());
            if (register("tnt_" + entry.getKey(), entry.getValue(), output, components, tnts)) {
                count++;
            }
        }
        return count;
    }

    private boolean register(String keyName, RecipeSpec spec, Supplier<ItemStack> output,
            Map<String, ComponentDefinition> components, Map<String, TntDefinition> tnts) {
        try {
            NamespacedKey key = new NamespacedKey("corefactory", keyName);
            Recipe recipe = spec.shaped()
                    ? shaped(key, spec, output.get(), components, tnts)
                    : shapeless(key, spec, output.get(), components, tnts);
            if (recipe == null) {
                return false;
            }
            Bukkit.addRecipe(recipe);
            registered.add(key);
            return true;
        } catch (IllegalArgumentException | IllegalStateException e) {
            // One invalid recipe must not abort the whole registration pass.
            log.log(Level.WARNING, "Recipe " + keyName + " is invalid and was skipped: " + e.getMessage());
            return false;
        }
    }

    private Recipe shaped(NamespacedKey key, RecipeSpec spec, ItemStack output,
            Map<String, ComponentDefinition> components, Map<String, TntDefinition> tnts) {
        if (spec.pattern().isEmpty() || spec.pattern().size() > 3) {
            log.warning("Shaped recipe " + key.getKey() + " needs 1 to 3 pattern rows.");
            return null;
        }
        ShapedRecipe recipe = new ShapedRecipe(key, output);
        recipe.shape(spec.pattern().toArray(String[]::new));
        for (Map.Entry<Character, String> entry : spec.ingredients().entrySet()) {
            RecipeChoice choice = choice(entry.getValue(), components, tnts);
            if (choice == null) {
                log.warning("Recipe " + key.getKey() + " has an unknown ingredient: " + entry.getValue());
                return null;
            }
            recipe.setIngredient(entry.getKey(), choice);
        }
        return recipe;
    }

    private Recipe shapeless(NamespacedKey key, RecipeSpec spec, ItemStack output,
            Map<String, ComponentDefinition> components, Map<String, TntDefinition> tnts) {
        if (spec.ingredientList().isEmpty() || spec.ingredientList().size() > 9) {
            log.warning("Shapeless recipe " + key.getKey() + " needs 1 to 9 ingredients.");
            return null;
        }
        ShapelessRecipe recipe = new ShapelessRecipe(key, output);
        List<RecipeChoice> choices = new ArrayList<>();
        for (String ingredient : spec.ingredientList()) {
            RecipeChoice choice = choice(ingredient, components, tnts);
            if (choice == null) {
                log.warning("Recipe " + key.getKey() + " has an unknown ingredient: " + ingredient);
                return null;
            }
            choices.add(choice);
        }
        choices.forEach(recipe::addIngredient);
        return recipe;
    }

    private RecipeChoice choice(String ingredient, Map<String, ComponentDefinition> components,
            Map<String, TntDefinition> tnts) {
        String value = ingredient.trim();
        if (value.startsWith("item:")) {
            ComponentDefinition component = components.get(value.substring("item:".length()));
            return component == null ? null : RecipeChoice.exactChoice(items.component(component, 1));
        }
        if (value.startsWith("tnt:")) {
            TntDefinition tnt = tnts.get(value.substring("tnt:".length()));
            return tnt == null ? null : RecipeChoice.exactChoice(items.tnt(tnt, 1));
        }
        String materialName = value.startsWith("material:") ? value.substring("material:".length()) : value;
        Material material = Material.matchMaterial(materialName);
        return material == null ? null : new RecipeChoice.MaterialChoice(material);
    }

    public Plugin plugin() {
        return plugin;
    }
}

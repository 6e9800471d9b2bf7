package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.NamespacedKey;

/** Stand-in for Paper's {@code ShapelessRecipe}: up to nine choices in any order. */
public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    /**
     * An AIR result is accepted here, unlike Bukkit, which throws IllegalArgumentException for a
     * recipe with an AIR result.
     */
    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
        if (ingredients.size() >= 9) {
            throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        }
        ingredients.add(ingredient);
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(ingredients);
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public NamespacedKey getKey() {
        return key;
    }
}

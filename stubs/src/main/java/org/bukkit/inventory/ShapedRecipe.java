package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** Stand-in for Paper's {@code ShapedRecipe}: rows of key characters and a choice for each key. */
public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows;
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /** Sets 1 to 3 rows of equal length, up to 3 characters each; a space is an empty cell. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not " + (shape == null ? 0 : shape.length));
        }
        int width = shape[0].length();
        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3 || row.length() != width) {
                throw new IllegalArgumentException("Crafting rows should be 1, 2 or 3 characters, all the same length");
            }
        }
        this.rows = shape.clone();
        // Reshaping drops every choice set before, unlike Bukkit, which keeps the choice of each
        // key that still appears in the new shape.
        ingredients.clear();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (c != ' ') {
                    ingredients.put(c, null);
                }
            }
        }
        return this;
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        return new HashMap<>(ingredients);
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public NamespacedKey getKey() {
        return key;
    }
}

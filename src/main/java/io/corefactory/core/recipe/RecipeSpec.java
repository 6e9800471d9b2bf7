package io.corefactory.core.recipe;

import java.util.List;
import java.util.Map;

/**
 * A crafting recipe spec from YAML: shaped patterns map characters to item
 * references ({@code item:<component-id>}, {@code tnt:<type-id>}, or a vanilla
 * material); shapeless recipes list them in order. {@code amount} is the output
 * stack size.
 *
 * @param shaped     {@code true} for a shaped recipe.
 * @param pattern    the pattern rows (shaped).
 * @param ingredients pattern-character to item reference map (shaped).
 * @param ingredientList ordered item references (shapeless).
 * @param amount     output stack size.
 */
public record RecipeSpec(
        boolean shaped,
        List<String> pattern,
        Map<Character, String> ingredients,
        List<String> ingredientList,
        int amount) {

    /** Canonical constructor: defensive copies. */
    public RecipeSpec {
        // Each copy is unmodifiable. A null list or map, or a null element, key or value, throws
        // here.
        pattern = List.copyOf(pattern);
        ingredients = Map.copyOf(ingredients);
        ingredientList = List.copyOf(ingredientList);
    }
}

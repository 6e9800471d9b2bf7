/*
 * Immutable blueprint for a crafted component; its lore is copied into an unmodifiable list on
 * construction.
 */
package io.corefactory.core.item;

import io.corefactory.core.recipe.RecipeSpec;

import java.util.List;

import org.bukkit.Material;

/** Blueprint for one crafted component. */
public record ComponentDefinition(String id, String displayName, List<String> lore, Material material, RecipeSpec recipe) {
    public ComponentDefinition {
        lore = List.copyOf(lore);
    }
}

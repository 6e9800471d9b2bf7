package org.bukkit.inventory;

import io.papermc.paper.registry.set.RegistryKeySet;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Material;

/** Stand-in for Paper's {@code RecipeChoice}: what a recipe slot accepts. */
public interface RecipeChoice extends Predicate<ItemStack> {

    static RecipeChoice exactChoice(ItemStack... stacks) {
        return new ExactChoice(stacks);
    }

    /** Any of the given materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            // Air is accepted here, unlike Bukkit, which refuses an air or null choice.
            if (choices.length == 0) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() {
            return choices;
        }

        @Override
        public boolean test(ItemStack item) {
            return choices.contains(item.getType());
        }
    }

    /** Any stack similar to one of the given ones (meta included). */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) {
            // Air stacks are accepted too, where Bukkit refuses them.
            if (choices.length == 0) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = List.of(choices).stream().map(ItemStack::clone).toList();
        }

        public List<ItemStack> getChoices() {
            return choices.stream().map(ItemStack::clone).toList();
        }

        @Override
        public boolean test(ItemStack item) {
            return choices.stream().anyMatch(choice -> choice.isSimilar(item));
        }
    }

    /** Any of a set of item types. */
    interface ItemTypeChoice extends RecipeChoice {
        RegistryKeySet<ItemType> itemTypes();
    }
}

package io.corefactory.paper.energy;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.GeneratorFuel;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.item.PlaceableItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Builds the items a generator needs and decides which items count as its fuel.
 */
public final class GeneratorItems {
    private final CoreFactoryCore core;

    public GeneratorItems(CoreFactoryCore core) {
        this.core = core;
    }

    /** The item that places `kind`, or empty if no component definition exists for it. */
    public Optional<ItemStack> component(GeneratorKind kind) {
        return componentNamed(GeneratorIds.componentId(kind), 1);
    }

    /**
     * The fuel item, or empty when the kind takes no fuel item, the amount is below one, or
     * the item is not defined.
     */
    public Optional<ItemStack> fuel(GeneratorKind kind, int amount) {
        // Zero or negative amounts give no item.
        if (amount < 1) {
            return Optional.empty();
        }
        return switch (kind) {
            case WIND, SOLAR, PETROLEUM, DIESEL -> Optional.empty();
            // Charcoal fuel is the plain material, not a component item.
            case CHARCOAL -> Optional.of(new ItemStack(Material.CHARCOAL, amount));
            // This is empty when the kind has no fuel item id or the id has no definition.
            case NUCLEAR -> GeneratorFuel.itemIdOf(kind).flatMap(id -> componentNamed(id, amount));
        };
    }

    /**
     * Splits a fuel count into item stacks.
     */
    public List<ItemStack> fuelStacks(GeneratorKind kind, int fuelItems) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int amount : GeneratorFuel.stacks(fuelItems)) {
            // Amounts that build no item are skipped, so kinds without fuel get an empty list.
            fuel(kind, amount).ifPresent(stacks::add);
        }
        return stacks;
    }

    /**
     * Whether `item` is fuel `kind` takes.
     */
    public boolean accepts(GeneratorKind kind, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        Optional<PlaceableItems.Identity> identity = PlaceableItems.identityOf(core.items(), item);
        // Items with no placeable identity are judged by their material name.
        if (identity.isEmpty()) {
            return GeneratorFuel.accepts(kind, GeneratorFuel.Source.MATERIAL, item.getType().name());
        }
        // An identity that is not a component is never fuel.
        if (identity.get().kind() != PlaceableItems.Kind.COMPONENT) {
            return false;
        }
        return GeneratorFuel.accepts(kind, GeneratorFuel.Source.COMPONENT, identity.get().id());
    }

    private Optional<ItemStack> componentNamed(String id, int amount) {
        ComponentDefinition definition = core.componentDefinitions().get(id);
        return definition == null
                ? Optional.empty()
                : Optional.of(core.items().component(definition, amount));
    }
}

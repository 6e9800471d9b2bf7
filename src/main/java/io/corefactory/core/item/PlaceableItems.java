package io.corefactory.core.item;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.inventory.ItemStack;

/**
 * Which of our items may be placed as blocks.
 */
public final class PlaceableItems {

    public static final String SOLAR_PANEL = "solar_panel";

    /** Energy components that may be placed. */
    public static final Set<String> ENERGY_DEVICES = Set.of(
            "pylon_1", "pylon_2", "pylon_3", "pylon_4", "pylon_5",
            "accumulator_1", "accumulator_2", "accumulator_3", "accumulator_4", "accumulator_5",
            SOLAR_PANEL, "wind_generator", "charcoal_generator", "petroleum_generator",
            "diesel_generator", "nuclear_generator");

    /** The conveyor network's items. */
    public static final Set<String> LOGISTICS_DEVICES = Set.of(
            "belt_1", "belt_2", "belt_3", "belt_duplex_1", "belt_duplex_2", "belt_duplex_3",
            "picker_1", "picker_2", "picker_3", "picker_4", "picker_5",
            "splitter_1", "splitter_2", "splitter_3");

    /** The vertical belt tiers. */
    public static final Set<String> VERTICAL_DEVICES =
            Set.of("vertical_belt_1", "vertical_belt_2", "vertical_belt_3");

    private PlaceableItems() {
    }

    /**
     * A null id throws, because Set.of collections reject null lookups.
     */
    public static boolean isDevice(String id) {
        return ENERGY_DEVICES.contains(id)
                || LOGISTICS_DEVICES.contains(id)
                || VERTICAL_DEVICES.contains(id);
    }

    /** Which of our item families an item belongs to. */
    public enum Kind {
        TNT,
        ORE,
        COMPONENT
    }

    /** The stable identity of one of our items: its family and id. */
    public record Identity(Kind kind, String id) {
    }

    /**
     * Resolve an item to its stable Core identity. The TNT id is checked first, then the
     * ore id, then the component id.
     */
    public static Optional<Identity> identityOf(ItemFactory items, ItemStack item) {
        // Order decides the result: an item carrying more than one of our ids resolves to TNT
        // first, then ore, and only then component.
        Optional<String> tnt = items.tntId(item);
        if (tnt.isPresent()) {
            return Optional.of(new Identity(Kind.TNT, tnt.get()));
        }
        Optional<String> ore = items.oreId(item);
        if (ore.isPresent()) {
            return Optional.of(new Identity(Kind.ORE, ore.get()));
        }
        return items.componentId(item).map(id -> new Identity(Kind.COMPONENT, id));
    }

    /**
     * The placement-policy predicate. TNT and ore are always allowed; a component only when
     * it is a known device or the given predicate accepts it as a machine.
     */
    public static boolean allowed(Kind kind, String id, Predicate<String> machine) {
        // A null kind means the item is not one of ours, so this policy does not restrict it.
        if (kind == null) {
            return true;
        }
        return switch (kind) {
            case TNT, ORE -> true;
            // The machine predicate is consulted only for ids that are not listed devices.
            case COMPONENT -> isDevice(id) || machine.test(id);
        };
    }

    /**
     * Whether a block stack is placed as a plain block: true only for a block stack that
     * is none of our identified items.
     */
    public static boolean placedByHand(boolean block, Kind kind) {
        // Our identified items never count as hand-placed, even when they are block stacks.
        return block && kind == null;
    }
}

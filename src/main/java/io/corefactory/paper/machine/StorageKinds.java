package io.corefactory.paper.machine;

import io.corefactory.core.process.ItemRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Which containers count as storage, which is a crafter, and which are
 * shulker boxes, as material names.
 */
public final class StorageKinds {
    // Box and chest names as the Material enum spells them.
    /** Block colours for the shulker box names derived below. */
    private static final List<String> COLOURS = List.of(
            "WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK", "GRAY",
            "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK");

    /**
     * Declared before STORAGE because static fields initialise in order and storage() reads this
     * set; COLOURS precedes it for the same reason.
     */
    private static final Set<String> SHULKER_BOXES = shulkerBoxes();

    private static final String CRAFTER = "CRAFTER";

    private static final Set<String> STORAGE = storage();

    private StorageKinds() {}

    public static boolean isStorage(String material) {
        return STORAGE.contains(material);
    }

    /** Whether the material is a crafter. */
    public static boolean isCrafter(String material) {
        return CRAFTER.equals(material);
    }

    public static boolean isShulkerBox(String material) {
        return SHULKER_BOXES.contains(material);
    }

    /**
     * Whether a storage box must decline this item: a shulker box never takes
     * another shulker box. Only material refs can be a shulker box.
     */
    public static boolean refuses(String container, ItemRef item) {
        // Non-material refs are never refused, and nothing is refused by a chest or barrel.
        return item.kind() == ItemRef.Kind.MATERIAL && isShulkerBox(container) && isShulkerBox(item.name());
    }

    private static Set<String> shulkerBoxes() {
        List<String> names = new ArrayList<>();
        names.add("SHULKER_BOX");
        for (String colour : COLOURS) {
            // Gives 16 coloured names, 17 with the plain SHULKER_BOX.
            names.add(colour + "_SHULKER_BOX");
        }
        return Set.copyOf(names);
    }

    private static Set<String> storage() {
        List<String> names = new ArrayList<>(List.of(
                "CHEST", "TRAPPED_CHEST", "BARREL",
                "COPPER_CHEST", "EXPOSED_COPPER_CHEST", "WEATHERED_COPPER_CHEST",
                "OXIDIZED_COPPER_CHEST", "WAXED_COPPER_CHEST", "WAXED_EXPOSED_COPPER_CHEST",
                "WAXED_WEATHERED_COPPER_CHEST", "WAXED_OXIDIZED_COPPER_CHEST"));
        // Every shulker box also counts as storage.
        names.addAll(SHULKER_BOXES);
        return Set.copyOf(names);
    }
}

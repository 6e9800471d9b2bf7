package io.corefactory.paper.machine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;

/**
 * The rules for carrying a save made before barrels existed into one where
 * machines live on containers.
 */
public final class BarrelMigration {

    private BarrelMigration() {
    }

    /** Machine ids from before barrels, mapped to the host block they are expected on. */
    private static final Map<String, String> LEGACY_HOSTS = Map.ofEntries(

            Map.entry("crusher", "DISPENSER"),
            Map.entry("roaster", "FURNACE"),
            Map.entry("separator", "CAULDRON"),

            Map.entry("purifier", "BREWING_STAND"),
            Map.entry("converter", "BLAST_FURNACE"),
            Map.entry("enrichment_cascade", "IRON_BLOCK"),
            Map.entry("transmuter", "LODESTONE"),
            Map.entry("spectrometer", "LECTERN"),
            Map.entry("particle_accelerator", "DEEPSLATE"),
            Map.entry("antimatter_condenser", "RESPAWN_ANCHOR"),
            Map.entry("research_console", "BOOKSHELF"),

            Map.entry("crude_oil_refinery", "BARREL"),

            Map.entry("ore_drill_1", "DROPPER"),
            Map.entry("ore_drill_2", "DROPPER"),
            Map.entry("ore_drill_3", "DROPPER"),
            Map.entry("ore_drill_4", "DROPPER"),
            Map.entry("ore_drill_5", "DROPPER")
    );

    /** Machines added after barrels, so an old save cannot contain them. */
    private static final Set<String> ADDED_LATER = Set.of(
            "induction_furnace",
            "powder_mill",
            "cartridge_press",
            "bullet_swaging_machine",
            "ammunition_assembly",
            "metal_lathe",
            "component_assembly",
            "heavy_weapons_assembly"
    );

    /** The host a pre-barrel machine is expected to be found on, empty when unknown. */
    public static Optional<String> legacyHost(String machineId) {
        // An id not in the table, including those added later, gives empty.
        return Optional.ofNullable(LEGACY_HOSTS.get(machineId));
    }

    /** Whether a machine can only exist in a save made after barrels. */
    public static boolean addedLater(String machineId) {
        return ADDED_LATER.contains(machineId);
    }

    /**
     * One machine's buffers, settled against its barrel.
     *
     * @param moved the buffers that found a slot, by the slot they found
     * @param kept the buffers that did not
     */
    public record Plan<K, V>(Map<Integer, V> moved, Map<K, V> kept) {
    }

    /**
     * Assigns each stored buffer to its barrel slot when that slot is valid,
     * empty and not already taken; the rest are kept.
     *
     * @param stored the buffers as stored
     * @param barrelIndex which barrel slot a key maps to, or negative when it maps to none
     * @param empty whether a barrel slot currently holds nothing at all
     */
    public static <K, V> Plan<K, V> plan(
            Map<K, V> stored,
            ToIntFunction<K> barrelIndex,
            IntPredicate empty) {

        // Insertion order is kept, so the order of stored decides which key wins a contested slot.
        Map<Integer, V> moved = new LinkedHashMap<>();
        Map<K, V> kept = new LinkedHashMap<>();

        for (Map.Entry<K, V> entry : stored.entrySet()) {
            int index = barrelIndex.applyAsInt(entry.getKey());
            // The first key to claim a slot wins; empty is checked against the barrel only, not
            // against this plan. Keys a and b both mapping to an empty slot 2 give a moved to slot
            // 2, b kept.
            if (index >= 0 && !moved.containsKey(index) && empty.test(index)) {
                moved.put(index, entry.getValue());
            } else {
                kept.put(entry.getKey(), entry.getValue());
            }
        }

        return new Plan<>(moved, kept);
    }
}

package org.bukkit;

import java.util.Set;
import java.util.function.Predicate;

/** Stand-in for Bukkit's {@code Tag}: the vanilla block tags the plug-in reads, decided by material name. */
public class Tag<T> {
    /**
     * Membership is decided by material name here, unlike Bukkit, whose tags come from the
     * server's tag data and datapacks.
     */
    public static final Tag<Material> LOGS = new Tag<>(m -> !m.name().equals("MUSHROOM_STEM")
            && (m.name().endsWith("_LOG") || m.name().endsWith("_WOOD") || m.name().endsWith("_STEM")
            || m.name().endsWith("_HYPHAE")));
    public static final Tag<Material> LEAVES = new Tag<>(m -> m.name().endsWith("_LEAVES"));
    public static final Tag<Material> REPLACEABLE = new Tag<>(m -> Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER",
            "LAVA", "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "BUSH", "SHORT_DRY_GRASS",
            "TALL_DRY_GRASS", "VINE", "GLOW_LICHEN", "RESIN_CLUMP", "LIGHT", "SNOW", "FIRE", "SOUL_FIRE", "SEAGRASS",
            "TALL_SEAGRASS", "STRUCTURE_VOID", "CRIMSON_ROOTS", "WARPED_ROOTS", "NETHER_SPROUTS", "HANGING_ROOTS",
            "LEAF_LITTER").contains(m.name()));

    private final Predicate<T> members;

    public Tag(Predicate<T> members) {
        this.members = members;
    }

    public boolean isTagged(T item) {
        return item != null && members.test(item);
    }
}

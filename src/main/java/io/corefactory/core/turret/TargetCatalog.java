package io.corefactory.core.turret;

import java.util.List;

/**
 * The finite universe of things a turret can be set to engage: one toggle per
 * category and one override per listed entity type.
 */
public final class TargetCatalog {

    /** A config option: the entity type it covers, and the category that turns it on. */
    public record Entry(String entity, TargetKind kind) {}

    /** One toggle per category a turret can engage — the config keys. */
    public static final List<TargetKind> CATEGORIES = List.of(
            TargetKind.MONSTER, TargetKind.PHANTOM, TargetKind.SLIME, TargetKind.GHAST);

    /** One override per hostile entity type, in config order. */
    public static final List<Entry> ENTITIES = List.of(
            new Entry("ZOMBIE", TargetKind.MONSTER),
            new Entry("HUSK", TargetKind.MONSTER),
            new Entry("DROWNED", TargetKind.MONSTER),
            new Entry("SKELETON", TargetKind.MONSTER),
            new Entry("STRAY", TargetKind.MONSTER),
            new Entry("WITHER_SKELETON", TargetKind.MONSTER),
            new Entry("CREEPER", TargetKind.MONSTER),
            new Entry("SPIDER", TargetKind.MONSTER),
            new Entry("ENDERMAN", TargetKind.MONSTER),
            new Entry("WITCH", TargetKind.MONSTER),
            new Entry("BLAZE", TargetKind.MONSTER),
            new Entry("PILLAGER", TargetKind.MONSTER),
            new Entry("VINDICATOR", TargetKind.MONSTER),
            new Entry("RAVAGER", TargetKind.MONSTER),
            new Entry("PHANTOM", TargetKind.PHANTOM),
            new Entry("SLIME", TargetKind.SLIME),
            new Entry("MAGMA_CUBE", TargetKind.SLIME),
            new Entry("GHAST", TargetKind.GHAST));

    /**
     * This class only holds constants and is never instantiated. CATEGORIES leaves out
     * TargetKind.OTHER, so it never gets a toggle. Entity names are upper-case and are looked up
     * as they stand by TargetPolicy.allows, so an override key must match that spelling exactly.
     */
    private TargetCatalog() {}
}

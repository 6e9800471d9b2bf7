package io.corefactory.core.energy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Which item each burning kind takes as fuel, and from which source.
 * Renewables and the fluid kinds take no items.
 */
public final class GeneratorFuel {
    /**
     * Static helpers only; it is never instantiated.
     */
    private GeneratorFuel() {}

    /** Where the fuel item is. */
    public enum Source { MATERIAL, COMPONENT }

    /** The usual stack size in Minecraft. */
    public static final int CAP = 64;

    /**
     * True only when both the source and the item id match. Kinds with no fuel item never accept
     * anything.
     */
    public static boolean accepts(GeneratorKind kind, Source source, String itemId) {
        return sourceOf(kind).filter(s -> s.equals(source)).isPresent()
            && itemIdOf(kind).filter(id -> id.equals(itemId)).isPresent();
    }

    public static Optional<Source> sourceOf(GeneratorKind kind) {
        return switch (kind) {
            case CHARCOAL -> Optional.of(Source.MATERIAL);
            case NUCLEAR -> Optional.of(Source.COMPONENT);
            case WIND, SOLAR, PETROLEUM, DIESEL -> Optional.empty();
        };
    }

    public static Optional<String> itemIdOf(GeneratorKind kind) {
        return switch (kind) {
            case CHARCOAL -> Optional.of("CHARCOAL");
            case NUCLEAR -> Optional.of("nuclear_fuel_rod");
            case WIND, SOLAR, PETROLEUM, DIESEL -> Optional.empty();
        };
    }

    /** A count kept within the stack limit. */
    public static int countOf(int amount) {
        // Clamps into 0 to 64: -5 gives 0, and 100 gives 64.
        return Math.min(CAP, Math.max(0, amount));
    }

    /** The room the inventory still has. */
    public static int room(int count) {
        // This is never negative: room(100) is 0, and room(-3) is 64.
        return CAP - countOf(count);
    }

    /** Splits the capped count into stacks of at most {@link #CAP}. */
    public static List<Integer> stacks(int count) {
        List<Integer> stacks = new ArrayList<>();
        int left = countOf(count);
        while (left > 0) {
            int size = Math.min(CAP, left);
            stacks.add(size);
            left -= size;
        }
        // The result is unmodifiable. A count of 0 or less gives an empty list.
        return List.copyOf(stacks);
    }
}

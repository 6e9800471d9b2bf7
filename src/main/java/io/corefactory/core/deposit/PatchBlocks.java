package io.corefactory.core.deposit;

import io.corefactory.core.geology.OreDefinition;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Which positions of a deposit carry an ore block.
 *
 * <p>A position qualifies when the ore is the deposit's ore, the block there is that ore's host, the
 * position lies on the disc, the height is inside the ore's band, and the block's hash shows ore at
 * the given density.
 */
public final class PatchBlocks {

    private PatchBlocks() {}

    /** Whether this block of {@code material} at this spot is an ore site of the deposit. */
    public static boolean isSite(
            Deposit deposit,
            OreDefinition ore,
            String material,
            int x,
            int y,
            int z,
            double density) {
        Objects.requireNonNull(deposit, "deposit");
        Objects.requireNonNull(ore, "ore");
        // The cheap tests run first, and the hash is computed only when every earlier test passes.
        return ore.id().equals(deposit.ore())
                && ore.host().equals(material)
                && deposit.contains(x, z)
                && y >= ore.minY()
                && y <= ore.maxY()
                && OreBlocks.shows(deposit.id(), x, y, z, density);
    }

    /**
     * The first deposit in the list whose patch shows an ore at this position; deposits whose ore is
     * unknown are skipped.
     */
    public static Optional<Deposit> siteOf(
            List<Deposit> deposits,
            Function<String, OreDefinition> ores,
            String material,
            int x,
            int y,
            int z,
            double density) {
        Objects.requireNonNull(deposits, "deposits");
        Objects.requireNonNull(ores, "ores");
        // Where discs overlap, the list's order decides which deposit owns the block.
        for (Deposit deposit : deposits) {
            OreDefinition ore = ores.apply(deposit.ore());
            // An ore the lookup returns null for is skipped, not an error.
            if (ore != null && isSite(deposit, ore, material, x, y, z, density)) {
                return Optional.of(deposit);
            }
        }
        return Optional.empty();
    }
}

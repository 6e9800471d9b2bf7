package io.corefactory.core.deposit;

import io.corefactory.core.geology.OreDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The solid ore ids a deposit may turn out to be, with oil left out.
 *
 * <p>Oil is drawn from its own share, so the weights only ever choose between the solid ores.
 */
public final class DepositPool {

    private DepositPool() {}

    /** Every solid ore's id, repeated by its weight, with {@code oilId} excluded. */
    public static List<String> solid(List<OreDefinition> ores, String oilId) {
        Objects.requireNonNull(ores, "ores");
        List<String> pool = new ArrayList<>();
        for (OreDefinition ore : ores) {
            // A null oilId equals no id, so nothing is excluded.
            if (ore.id().equals(oilId)) {
                continue;
            }
            for (int i = 0; i < ore.weight(); i++) {
                pool.add(ore.id());
            }
        }
        return List.copyOf(pool);
    }
}

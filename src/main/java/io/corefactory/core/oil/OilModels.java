package io.corefactory.core.oil;

import io.corefactory.core.water.Face;
import io.corefactory.core.water.WaterModels;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Oil pipe models, derived from the water ones by swapping the prefix.
 *
 * <p>Everything here is a transform of {@link WaterModels}, so oil and water pipes differ only in
 * their names. There is no oil pump.
 */
public final class OilModels {

    private static final String WATER = "water_";
    private static final String OIL = "oil_";

    private OilModels() {}

    /** The oil twin of the water model {@code waterId}. */
    public static String of(String waterId) {
        // The id must start with "water_". For example, "water_arm" becomes "oil_arm".
        if (!waterId.startsWith(WATER)) {
            throw new IllegalArgumentException("not a water pipe model: " + waterId);
        }
        return OIL + waterId.substring(WATER.length());
    }

    /**
     * Throws if the water model id lacks the water prefix.
     */
    public static String pipe(Set<Face> connections) {
        return of(WaterModels.pipe(connections));
    }

    public static String arm(Face face) {
        return of(WaterModels.arm(face));
    }

    public static String tee(Face input, Face output) {
        return of(WaterModels.tee(input, output));
    }

    public static String cross(Face arm, Face across) {
        return of(WaterModels.cross(arm, across));
    }

    /** The twin of every water model except the pumps, in the order {@link WaterModels#all()} uses. */
    public static List<String> all() {
        List<String> ids = new ArrayList<>();
        for (String id : WaterModels.all()) {
            // Pump models have no oil twin.
            if (id.startsWith("water_pump")) continue;
            ids.add(of(id));
        }
        // The returned list is immutable.
        return List.copyOf(ids);
    }
}

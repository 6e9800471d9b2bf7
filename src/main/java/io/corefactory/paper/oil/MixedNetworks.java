package io.corefactory.paper.oil;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.oil.Fluid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Which fluid a tube network that has become mixed keeps: the one with more tubes, and on a tie petroleum.
 * The tubes of the other fluid are emptied. */
final class MixedNetworks {
    private static final Comparator<Pos> ORDER = Comparator.comparingInt(Pos::x).thenComparingInt(Pos::y).thenComparingInt(Pos::z);

    private MixedNetworks() {}

    /** One tube: where it is, and the id of the fluid it holds. */
    record Tube(Pos pos, String fluid) {}

    /** The decision for one mixed network.
     * @param first the smallest position among the network's tubes that hold a fluid
     * @param kept the fluid the network keeps
     * @param emptied the fluid being removed
     * @param tubes the positions to empty, in a fixed order */
    record Mixed(Pos first, String kept, String emptied, List<Pos> tubes) {}

    /** Decide, for every network that is mixed, the tubes to empty.
     * A network that holds one kind — or none — is left as it is.
     * @param tubes the tubes inside the networks being settled
     * @param networks each one a connected set of tube positions */
    static List<Mixed> decide(List<Tube> tubes, List<List<Pos>> networks) {
        Map<Pos, String> fluidAt = new HashMap<>();
        // If a position appears twice, the last tube listed sets its fluid.
        for (Tube tube : tubes) fluidAt.put(tube.pos(), tube.fluid());
        List<Mixed> mixed = new ArrayList<>();
        for (List<Pos> network : networks) {
            // Sorted by fluid id so the outcome does not depend on map iteration order.
            Map<String, List<Pos>> held = new TreeMap<>();
            for (Pos pos : network) {
                String fluid = fluidAt.get(pos);
                // Positions without a tube entry are ignored.
                if (fluid != null) held.computeIfAbsent(fluid, key -> new ArrayList<>()).add(pos);
            }
            // A network with fewer than two kinds is not mixed.
            if (held.size() < 2) continue;
            if (held.size() > 2)
                throw new IllegalArgumentException("a network holds two fluid kinds at most, got " + held.keySet());
            // Count decides, petroleum decides a tie.
            String kept = Collections.max(held.keySet(),
                    Comparator.<String>comparingInt(fluid -> held.get(fluid).size())
                            .thenComparing(fluid -> fluid.equals(Fluid.PETROLEUM.id())));
            // There are exactly two keys here, so exactly one fluid is not kept.
            String emptied = held.keySet().stream().filter(fluid -> !fluid.equals(kept)).findFirst().orElseThrow();
            List<Pos> drop = new ArrayList<>(held.get(emptied));
            // The order is x, then y, then z.
            drop.sort(ORDER);
            // Over the tubes of both kinds, not just the emptied one.
            Pos first = held.values().stream().flatMap(Collection::stream).min(ORDER).orElseThrow();
            mixed.add(new Mixed(first, kept, emptied, List.copyOf(drop)));
        }
        return List.copyOf(mixed);
    }
}

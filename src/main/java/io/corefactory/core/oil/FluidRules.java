package io.corefactory.core.oil;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Whether a network's contents may be moved.
 */
public final class FluidRules {

    private FluidRules() {}

    /**
     * Whether a network fed by these kinds of fluid holds at most one kind.
     *
     * @return false when the network holds more than one kind
     */
    public static boolean allowed(Collection<Fluid> sourceKinds) {
        // Repeated kinds collapse in the set. No sources at all is allowed.
        EnumSet<Fluid> kinds = EnumSet.noneOf(Fluid.class);
        kinds.addAll(sourceKinds);
        return kinds.size() <= 1;
    }

    /**
     * Whether two networks holding these fluids may become one without holding more than one kind.
     */
    public static boolean mayJoin(Set<Fluid> first, Set<Fluid> second) {
        // An empty network joins anything, and two networks of the same single fluid may join.
        EnumSet<Fluid> together = EnumSet.noneOf(Fluid.class);
        together.addAll(first);
        together.addAll(second);
        return together.size() <= 1;
    }
}

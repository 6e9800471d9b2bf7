package io.corefactory.paper.oil;

import io.corefactory.core.oil.Fluid;
import io.corefactory.core.oil.FluidRules;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/** Whether the fluids of neighbouring networks may meet; the rule itself lives in {@link FluidRules}. */
final class OilJoins {

    private OilJoins() {}

    /** Whether these networks may join as one: each is checked against the fluids of those already folded in. */
    static boolean mayJoinAll(Collection<? extends Set<Fluid>> welded) {
        // This starts empty, so the first network is checked against no fluids.
        Set<Fluid> folded = EnumSet.noneOf(Fluid.class);
        for (Set<Fluid> fluids : welded) {
            // The first refusal stops the check. An empty collection may always join.
            if (!FluidRules.mayJoin(folded, fluids)) return false;
            folded.addAll(fluids);
        }
        return true;
    }
}

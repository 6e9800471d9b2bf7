package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;
import java.util.List;

/** Stand-in for WorldGuard's {@code ApplicableRegionSet}: the regions at a place, with the global region as fallback. */
public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
    private final List<ProtectedRegion> regions;
    private final ProtectedRegion globalRegion;

    public ApplicableRegionSet(List<ProtectedRegion> regions, ProtectedRegion globalRegion) {
        this.regions = List.copyOf(regions);
        this.globalRegion = globalRegion;
    }

    public int size() {
        return regions.size();
    }

    @Override
    public Iterator<ProtectedRegion> iterator() {
        return regions.iterator();
    }

    /** Each flag's value from the highest-priority regions setting it (DENY winning ties), else global, else default; combined. */
    public StateFlag.State queryState(LocalPlayer subject, StateFlag... flags) {
        // The subject is ignored here, unlike WorldGuard, where it decides which region-group
        // values of a flag apply.
        StateFlag.State[] values = new StateFlag.State[flags.length];
        for (int i = 0; i < flags.length; i++) {
            StateFlag.State value = null;
            int priority = Integer.MIN_VALUE;
            for (ProtectedRegion region : regions) {
                StateFlag.State set = region.getFlag(flags[i]);
                if (set == null || region.getPriority() < priority) continue;
                value = region.getPriority() > priority ? set : StateFlag.combine(value, set);
                priority = region.getPriority();
            }
            if (value == null && globalRegion != null) value = globalRegion.getFlag(flags[i]);
            values[i] = value != null ? value : flags[i].getDefault();
        }
        return StateFlag.combine(values);
    }
}

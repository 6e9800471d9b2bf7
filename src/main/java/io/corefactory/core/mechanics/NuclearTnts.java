package io.corefactory.core.mechanics;

import io.corefactory.api.TntDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Identifies TNT definitions that use a nuclear mechanic.
 */
public final class NuclearTnts {

    /** The mechanic ids that count as nuclear. */
    private static final Set<String> MECHANICS = Set.of("nuclear", "neutron");

    private NuclearTnts() { }

    /** Whether a definition uses a nuclear mechanic. */
    public static boolean isNuclear(TntDefinition tnt) {
        // Set.of rejects null lookups, so a null mechanic id makes this throw.
        return MECHANICS.contains(tnt.mechanic());
    }

    /**
     * The sorted, unmodifiable ids of the nuclear definitions among the given
     * definitions.
     */
    public static Set<String> idsOf(Collection<TntDefinition> definitions) {
        // A TreeSet sorts ids in natural string order. Empty input yields an empty set.
        Set<String> ids = new TreeSet<>();
        for (TntDefinition tnt : definitions) {
            if (isNuclear(tnt)) {
                ids.add(tnt.id());
            }
        }
        return Collections.unmodifiableSet(ids);
    }
}

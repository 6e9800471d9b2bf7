package io.corefactory.paper.machine;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The pure rule that decides which viewers must not see a
 * machine: those within the machine's range, both on the same
 * world and at most that many blocks away. A negative range
 * conceals from no one.
 */
public final class ConcealmentRules {

    /**
     * An online player's identity, world, and squared distance
     * from one machine, reduced to numbers.
     */
    public record Viewer(UUID id, UUID world, double distanceSquared) {}

    /**
     * What to do about hiding: hide viewers that just came into
     * range (and are not yet hiding), re-send to viewers already
     * hiding, and restore viewers that left range or went offline.
     */
    public record Decision(Set<UUID> conceal, Set<UUID> refresh, Set<UUID> restore) {}

    private ConcealmentRules() {}

    /**
     * Decides which viewers to hide, re-send, or restore for a
     * machine at the given range and its currently hiding set.
     */
    public static Decision decide(UUID machineWorld, double range,
            Set<UUID> concealed, Collection<Viewer> online) {
        Set<UUID> conceal = new HashSet<>();
        Set<UUID> refresh = new HashSet<>();
        Set<UUID> inRange = new HashSet<>();
        for (Viewer viewer : online) {
            // A viewer out of range lands in neither conceal nor refresh, and its id stays out of
            // inRange.
            if (!inRange(machineWorld, range, viewer)) {
                continue;
            }
            inRange.add(viewer.id());
            if (concealed.contains(viewer.id())) {
                refresh.add(viewer.id());
            } else {
                conceal.add(viewer.id());
            }
        }
        Set<UUID> restore = new HashSet<>();
        // This also catches concealed ids missing from online altogether, so a viewer who went
        // offline is restored.
        for (UUID id : concealed) {
            if (!inRange.contains(id)) {
                restore.add(id);
            }
        }
        // The sets are copied, so the returned decision cannot be changed through the working
        // sets.
        return new Decision(Set.copyOf(conceal), Set.copyOf(refresh), Set.copyOf(restore));
    }

    private static boolean inRange(UUID machineWorld, double range, Viewer viewer) {
        // The sign check must come first: a negative range squared is positive, so range -5 would
        // otherwise conceal viewers within 5 blocks.
        return range >= 0.0
                && machineWorld.equals(viewer.world())
                && viewer.distanceSquared() <= range * range;
    }
}

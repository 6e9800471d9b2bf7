package io.corefactory.core.turret;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Decides which targets each turret's cannons point at, so that a turret with several
 * cannons spreads its fire across the swarm rather than stacking every shot on one mob.
 *
 * <p>Turrets are planned in order of their name. The plan runs in three passes:
 * <ol>
 *   <li>Existing claims are kept, first come first served, as long as the target is
 *       still a candidate and not reserved.
 *   <li>Round by round, each turret takes one more unclaimed, unreserved target. A
 *       turret that already holds one prefers the closest within the spacing of its
 *       first target; otherwise it takes the first free candidate.
 *   <li>Only while guns remain with no free target left does a turret share one,
 *       preferring unreserved targets and then the least-held.
 * </ol>
 *
 * <p>Pure logic — callers supply candidates as entity UUIDs, nearest first.
 */
public final class TargetAssignment {

    private TargetAssignment() {}

    /**
     * Plans with no reserved targets and no spacing preference; see
     * {@link #assign(List, Set, double, Function)}.
     */
    public static Map<String, List<UUID>> assign(List<TurretSlot> turrets) {
        return assign(turrets, 0.0, id -> null);
    }

    /**
     * Compatibility form of {@link #assign(List, Set, double, Function)} with no
     * externally reserved targets.
     */
    public static Map<String, List<UUID>> assign(List<TurretSlot> turrets, double spacing,
            Function<UUID, TargetRules.Point> positions) {
        return assign(turrets, Set.of(), spacing, positions);
    }

    /**
     * Plans every turret in one pass and returns, per turret name, the targets its
     * cannons hold. {@code reservedTargets} are taken only when nothing else is left;
     * {@code spacing} is the spacing within which a turret's further targets are
     * preferred near its first one, using {@code positions} (a null position is skipped).
     */
    public static Map<String, List<UUID>> assign(List<TurretSlot> turrets, Set<UUID> reservedTargets,
            double spacing, Function<UUID, TargetRules.Point> positions) {
        // A negative spacing counts as zero. Then only a target at exactly the first target's
        // position counts as near.
        double separation = Math.max(0.0, spacing);

        List<TurretSlot> turretList = new ArrayList<>(turrets);
        // Sorting by name makes the plan independent of input order, so the same swarm always
        // gives the same split. On a shared claim, the turret whose name sorts first keeps it.
        turretList.sort(Comparator.comparing(TurretSlot::turret));
        List<Plan> plans = new ArrayList<>(turretList.size());
        for (TurretSlot turret : turretList) {
            plans.add(new Plan(turret));
        }
        Map<UUID, Integer> holders = new HashMap<>();

        // Existing claims are kept first, in turret order, while still reachable,
        // unheld and unreserved.
        for (Plan plan : plans) {
            // Claims are tried in the slot's own order. A claim beyond the cannon count, or one
            // already kept by an earlier turret, is dropped.
            for (UUID claimed : plan.slot.claimed()) {
                if (!plan.full() && plan.reachable.contains(claimed)
                        && !holders.containsKey(claimed)
                        && !reservedTargets.contains(claimed)) {
                    hold(plan, claimed, holders);
                }
            }
        }

        // Runs as many rounds as the largest cannon count. Each turret takes at most one new
        // target per round, so with two turrets of three cannons the picks go A, B, A, B, A, B.
        int rounds = 0;
        for (Plan plan : plans) {
            rounds = Math.max(rounds, plan.slot.cannons());
        }
        for (int round = 0; round < rounds; round++) {
            for (Plan plan : plans) {
                // A turret that kept two claims has held.size() 2 and sits out rounds 0 and 1.
                // This keeps kept claims counting toward the round-robin share.
                if (plan.full() || plan.held.size() > round) {
                    continue; // filled, or already gave this round
                }
                nextUnclaimed(plan, holders, reservedTargets, separation, positions).ifPresent(id -> hold(plan, id, holders));
            }
        }

        // Sharing starts only after all rounds. Every free, unreserved target is taken before any
        // target is doubled up.
        for (Plan plan : plans) {
            // Each share adds a candidate this plan does not yet hold. The loop stops once the
            // plan is full or has run out of distinct candidates.
            while (!plan.full()) {
                Optional<UUID> shared = leastHeldShare(plan, holders, reservedTargets);
                if (shared.isEmpty()) {
                    break;
                }
                hold(plan, shared.get(), holders);
            }
        }

        Map<String, List<UUID>> result = new LinkedHashMap<>();
        for (Plan plan : plans) {
            // The result holds copies, so later changes to a plan cannot reach the caller.
            result.put(plan.slot.turret(), List.copyOf(plan.held));
        }
        return Collections.unmodifiableMap(result);
    }

    /** One turret's demand against the shared target set. */
    public record TurretSlot(String turret, int cannons, List<UUID> claimed,
            List<UUID> candidates) {
        public TurretSlot {
            // A negative cannon count becomes zero. That turret is always full and gets an empty
            // list.
            cannons = Math.max(0, cannons);
            // A null claim is dropped rather than failing the whole plan.
            claimed = claimed.stream().filter(Objects::nonNull).toList();
            // List.copyOf rejects null elements, so a null candidate fails here, unlike a null
            // claim.
            candidates = List.copyOf(candidates);
        }
    }

    /** One turret's running plan. */
    private static final class Plan {
        private final TurretSlot slot;
        /** The candidates this turret can reach — fixed up front. */
        private final Set<UUID> reachable;
        private final List<UUID> held = new ArrayList<>();

        private Plan(TurretSlot slot) {
            this.slot = slot;
            // A set gives constant-time membership checks during the claim pass. The list order is
            // still used wherever nearness matters.
            this.reachable = new HashSet<>(slot.candidates());
        }

        private boolean full() {
            return held.size() >= slot.cannons();
        }
    }

    /**
     * The next distinct target for a plan, unclaimed and unreserved. A plan that
     * already holds one prefers the closest within {@code separation} of its first
     * target, and only takes another when no such target is free; a plan with
     * nothing yet just takes the first free candidate.
     */
    private static Optional<UUID> nextUnclaimed(Plan plan, Map<UUID, Integer> holders,
            Set<UUID> reservedTargets, double separation,
            Function<UUID, TargetRules.Point> positions) {
        if (!plan.held.isEmpty()) {
            Optional<UUID> near = nearestUnclaimedWithin(
                    plan, holders, reservedTargets, separation, positions);
            if (near.isPresent()) {
                return near;
            }
        }
        return nearestUnclaimed(plan, holders, reservedTargets);
    }

    private static Optional<UUID> nearestUnclaimedWithin(Plan plan, Map<UUID, Integer> holders,
            Set<UUID> reservedTargets, double radius,
            Function<UUID, TargetRules.Point> positions) {
        // Distances are measured from the first target held, not the latest, so a turret's picks
        // cluster around one point. If that point has no position, the method returns empty and
        // nextUnclaimed takes the first free candidate.
        TargetRules.Point anchor = positions.apply(plan.held.get(0));
        if (anchor == null) {
            return Optional.empty();
        }
        // Squares are compared to avoid a square root. A spacing of 4 gives a limit of 16.
        double limitSq = radius * radius;
        UUID best = null;
        double bestDistanceSq = Double.POSITIVE_INFINITY;
        for (UUID candidate : plan.slot.candidates()) {
            if (holders.containsKey(candidate) || reservedTargets.contains(candidate)) {
                continue;
            }
            TargetRules.Point point = positions.apply(candidate);
            if (point == null) {
                continue;
            }
            double distanceSq = anchor.distanceSquaredTo(point);
            if (distanceSq <= limitSq && distanceSq < bestDistanceSq) { // strict < keeps the list's own order on a tie
                best = candidate;
                bestDistanceSq = distanceSq;
            }
        }
        return Optional.ofNullable(best);
    }

    private static Optional<UUID> nearestUnclaimed(Plan plan, Map<UUID, Integer> holders,
            Set<UUID> reservedTargets) {
        // Candidates come nearest first, so the first free one is the nearest.
        for (UUID candidate : plan.slot.candidates()) {
            if (!holders.containsKey(candidate) && !reservedTargets.contains(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static Optional<UUID> leastHeldShare(Plan plan, Map<UUID, Integer> holders,
            Set<UUID> reservedTargets) {
        UUID best = null;
        boolean bestReserved = false;
        int bestHolders = Integer.MAX_VALUE;
        for (UUID candidate : plan.slot.candidates()) {
            if (plan.held.contains(candidate)) {
                continue; // already double-covering this one
            }
            boolean candidateReserved = reservedTargets.contains(candidate);
            // A target nobody holds counts as zero holders, so it wins over any shared one of the
            // same reserved status.
            int holdCount = holders.getOrDefault(candidate, 0);
            // Unreserved targets win over reserved ones; among equals, the least-held wins.
            boolean better = best == null
                    || (bestReserved != candidateReserved
                            ? bestReserved
                            : holdCount < bestHolders);
            if (better) {
                best = candidate;
                bestReserved = candidateReserved;
                bestHolders = holdCount;
            }
        }
        return Optional.ofNullable(best);
    }

    private static void hold(Plan plan, UUID id, Map<UUID, Integer> holders) {
        plan.held.add(id);
        // Holding a target makes it a key here. That key is what marks a target as claimed in
        // every later check.
        holders.merge(id, 1, Integer::sum);
    }
}

package io.corefactory.core.turret;

import java.util.UUID;

/**
 * Decides whether the turret engine may fire at a candidate entity.
 *
 * <p>Players go through the owner, stance, team, friend and friendly-fire rules.
 * Villagers, golems and animals are never engaged. A candidate in a protected area is
 * never engaged. Other entities must pass the tamed and named settings, have a known
 * kind and be allowed by the policy. Finally every candidate must be in range, within
 * the arc and have a clear shot.
 */
public final class TargetRules {

    private TargetRules() {}

    /**
     * Why a candidate is spared. {@link #VALID} means "may engage"; every other value
     * is the rule that exempted it.
     */
    public enum Verdict {
        VALID,
        /** Any other player, while friendly fire is off. */
        PLAYER,
        /** The turret's owner. */
        OWNER,
        /** A declared friend, spared unless a stance or the team mode says otherwise. */
        FRIEND,
        /** A player the owner spared by name — allowed even with friendly fire on. */
        SPARED,
        /** A teammate under {@code team-mode: spare}, friendly fire notwithstanding. */
        TEAM,
        VILLAGER,
        GOLEM,
        ANIMAL,
        /** Standing in a protected area. */
        PROTECTED,
        /** Tamed, while the settings leave tamed mobs alone. */
        TAMED,
        /** Named, while the settings leave named mobs alone. */
        NAMED,
        /** A kind or entity the policy and settings do not allow. */
        NOT_A_TARGET_KIND,
        /** Of no kind a turret can engage ({@link TargetKind#OTHER}). */
        NOT_HOSTILE,
        OUT_OF_RANGE,
        OUT_OF_ARC,
        /** A block stands between the muzzle and the target. */
        BLOCKED
    }

    /**
     * How the turret's owner regards the candidate. {@link #NONE} means either "not a
     * player" or "no relation known". {@link #OTHER} is an unrelated player: without
     * friendly fire they are never a legitimate target.
     */
    public enum Relation {
        NONE, OWNER, FRIEND, OTHER
    }

    /**
     * The pure-data view of a candidate. The shorter constructors fill in no entity
     * name, {@link Relation#NONE}, no player id, no teammate and a clear shot.
     */
    public record Candidate(TargetKind kind,
                            boolean player,
                            boolean villager,
                            boolean golem,
                            boolean animal,
                            boolean tamed,
                            boolean named,
                            boolean protectedHere,
                            double distance,
                            boolean withinArc,
                            String entity,
                            Relation relation,
                            UUID playerId,
                            boolean teamMate,
                            boolean clearShot) {

        /** A clear shot is the default. */
        public Candidate(TargetKind kind, boolean player, boolean villager, boolean golem,
                         boolean animal, boolean tamed, boolean named, boolean protectedHere,
                         double distance, boolean withinArc, String entity, Relation relation,
                         UUID playerId, boolean teamMate) {
            // The shorter constructors always pass a clear shot, so a candidate built with them
            // can never be BLOCKED.
            this(kind, player, villager, golem, animal, tamed, named, protectedHere,
                    distance, withinArc, entity, relation, playerId, teamMate, true);
        }

        /** No player id and no team claim. */
        public Candidate(TargetKind kind, boolean player, boolean villager, boolean golem,
                         boolean animal, boolean tamed, boolean named, boolean protectedHere,
                         double distance, boolean withinArc, String entity, Relation relation) {
            this(kind, player, villager, golem, animal, tamed, named, protectedHere,
                    distance, withinArc, entity, relation, null, false, true);
        }

        /** No entity name and no relation. */
        public Candidate(TargetKind kind, boolean player, boolean villager, boolean golem,
                         boolean animal, boolean tamed, boolean named, boolean protectedHere,
                         double distance, boolean withinArc) {
            // A player built this way has Relation.NONE and no id. It skips the stance, team and
            // friend rules and is decided by friendly fire alone.
            this(kind, player, villager, golem, animal, tamed, named, protectedHere,
                    distance, withinArc, null, Relation.NONE);
        }
    }

    /** Verdict under {@link TargetPolicy#DEFAULT}; see {@link #verdict(Candidate, TurretSettings, TargetPolicy)}. */
    public static Verdict verdict(Candidate c, TurretSettings s) {
        return verdict(c, s, TargetPolicy.DEFAULT);
    }

    /**
     * Why {@code c} may or may not be engaged, given the turret's settings and its
     * {@code policy}, with range judged on the candidate's {@code distance}.
     */
    public static Verdict verdict(Candidate c, TurretSettings s, TargetPolicy policy) {
        // Range is inclusive, so a distance equal to the range is in range. A NaN distance is
        // always out of range.
        return decide(c, s, policy, c.distance() <= s.range());
    }

    /**
     * As {@link #verdict(Candidate, TurretSettings, TargetPolicy)}, with range judged
     * from {@code turretCentre} to the target's nearest point instead.
     */
    public static Verdict verdict(Candidate c, TurretSettings s, TargetPolicy policy,
                                  Point turretCentre, Point targetNearest) {
        return decide(c, s, policy, inRange(turretCentre, targetNearest, s.range()));
    }

    /** The range test: {@code turretCentre} to {@code targetNearest}, compared squared. */
    public static boolean inRange(Point turretCentre, Point targetNearest, double range) {
        // Squares are compared to avoid a square root: range 10 allows a squared distance up to
        // 100. A negative range squares to the same limit as its magnitude.
        return turretCentre.distanceSquaredTo(targetNearest) <= range * range;
    }

    /** Clamps {@code point} into the box from {@code min} to {@code max}: the box's point nearest to it. */
    public static Point nearestPoint(Point point, Point min, Point max) {
        // Each axis is clamped on its own: a point at x 5 against a box from 0 to 2 gives x 2. A
        // point inside the box is returned unchanged. With min above max on an axis, min is
        // returned.
        return new Point(
                clamp(point.x(), min.x(), max.x()),
                clamp(point.y(), min.y(), max.y()),
                clamp(point.z(), min.z(), max.z()));
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    /** A plain point for the range test. */
    public record Point(double x, double y, double z) {
        public double distanceSquaredTo(Point other) {
            double dx = x - other.x;
            double dy = y - other.y;
            double dz = z - other.z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    private static Verdict decide(Candidate c, TurretSettings s, TargetPolicy policy,
                                  boolean inRange) {
        // (0a) Players go through the relation and stance rules; other entities are
        // never engaged when they are villagers, golems or animals.
        if (c.player()) {
            Verdict playerVerdict = playerVerdict(c, policy);
            // A null verdict does not mean VALID. A player still faces the protection, range, arc
            // and clear-shot checks below.
            if (playerVerdict != null) {
                return playerVerdict;
            }
        } else {
            if (c.villager()) return Verdict.VILLAGER;
            if (c.golem()) return Verdict.GOLEM;
            if (c.animal()) return Verdict.ANIMAL;
        }
        // (0b) Inside a protected area the turret yields — to anyone.
        if (c.protectedHere()) {
            return Verdict.PROTECTED;
        }
        // (0c) Trait and kind gates, for non-players only.
        if (!c.player()) {
            if (c.tamed() && !s.targetTamed()) {
                return Verdict.TAMED;
            }
            if (c.named() && !s.targetNamed()) {
                return Verdict.NAMED;
            }
            // This is checked before the policy because TargetPolicy.allows consults an entity
            // override first, and such an override could otherwise let an OTHER entity through.
            if (c.kind() == TargetKind.OTHER) {
                return Verdict.NOT_HOSTILE;
            }
            // The entity's override, else its category, else the settings decide.
            if (!policy.allows(c.entity(), c.kind(), s)) {
                return Verdict.NOT_A_TARGET_KIND;
            }
        }
        // (1) Range and arc.
        if (!inRange) return Verdict.OUT_OF_RANGE;
        if (!c.withinArc()) return Verdict.OUT_OF_ARC;
        // (2) Clear shot.
        if (!c.clearShot()) return Verdict.BLOCKED;
        return Verdict.VALID;
    }

    /**
     * The player verdict chain — protections excepted. Null means "may engage".
     * The owner comes first, then an explicit stance, then the team mode, then
     * friends, then friendly fire.
     */
    private static Verdict playerVerdict(Candidate c, TargetPolicy policy) {
        // The owner comes first, so neither a TARGET stance nor friendly fire can ever engage the
        // owner.
        if (c.relation() == Relation.OWNER) {
            return Verdict.OWNER;
        }
        TargetPolicy.PlayerStance stance = c.playerId() == null
                ? null : policy.stanceOf(c.playerId()).orElse(null);
        if (stance == TargetPolicy.PlayerStance.SPARE) {
            return Verdict.SPARED;
        }
        // An explicit TARGET stance skips the team, friend and friendly-fire rules.
        if (stance == TargetPolicy.PlayerStance.TARGET) {
            return null;
        }
        // A teammate under SPARE is spared even with friendly fire on.
        if (c.teamMate() && policy.teamMode() == TargetPolicy.TeamMode.SPARE) {
            return Verdict.TEAM;
        }
        // A friend stays spared unless they are a teammate under team-mode target.
        boolean friend = c.relation() == Relation.FRIEND
                && (!c.teamMate() || policy.teamMode() != TargetPolicy.TeamMode.TARGET);
        if (friend) {
            return Verdict.FRIEND;
        }
        // Reached by unrelated players, players of no known relation, and friends who are
        // teammates under team-mode target. All of them are engaged only with friendly fire on.
        if (!policy.friendlyFire()) {
            return Verdict.PLAYER;
        }
        return null;
    }

    /** {@code true} iff the verdict is {@link Verdict#VALID} (compatibility helper). */
    public static boolean isValid(Candidate c, TurretSettings s) {
        // This form uses TargetPolicy.DEFAULT: friendly fire is off, so every player is spared.
        return verdict(c, s) == Verdict.VALID;
    }

    /** {@code true} iff {@link #verdict(Candidate, TurretSettings, TargetPolicy)} is {@link Verdict#VALID}. */
    public static boolean isValid(Candidate c, TurretSettings s, TargetPolicy policy) {
        return verdict(c, s, policy) == Verdict.VALID;
    }

    /** {@code true} iff {@link #verdict(Candidate, TurretSettings, TargetPolicy, Point, Point)} is {@link Verdict#VALID}. */
    public static boolean isValid(Candidate c, TurretSettings s, TargetPolicy policy,
                                  Point turretCentre, Point targetNearest) {
        return verdict(c, s, policy, turretCentre, targetNearest) == Verdict.VALID;
    }
}

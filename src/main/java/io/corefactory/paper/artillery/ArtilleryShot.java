package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryLevel;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.artillery.Position;

import java.util.UUID;

/** One airborne shot fired from a piece, following a precomputed flight
 *  plan one tick at a time. */
final class ArtilleryShot {

    private final String pieceId;
    private final UUID world;
    private final UUID shooter;
    private final ArtilleryShell shell;
    private final ArtilleryLevel level;
    private final ChargeTier tier;
    private final ArtilleryPlan plan;
    private final ArtilleryImpactPlan impact;
    /**
     * Starts at zero, so a new shot reads the first planned position, and previous() equals
     * position() until the first advance.
     */
    private int tick;

    ArtilleryShot(String pieceId, UUID world, UUID shooter, ArtilleryShell shell,
                  ArtilleryLevel level, ChargeTier tier, ArtilleryPlan plan,
                  ArtilleryImpactPlan impact) {
        this.pieceId = pieceId;
        this.world = world;
        this.shooter = shooter;
        this.shell = shell;
        this.level = level;
        this.tier = tier;
        this.plan = plan;
        this.impact = impact;
    }

    String pieceId() { return pieceId; }
    UUID world() { return world; }
    UUID shooter() { return shooter; }
    ArtilleryShell shell() { return shell; }
    ArtilleryLevel level() { return level; }
    /** The charge's tier. */
    ChargeTier tier() { return tier; }
    /** The planned impact of this shot. */
    ArtilleryImpactPlan impact() { return impact; }
    int tick() { return tick; }

    /** Where the shell is this tick. */
    Position position() { return plan.positionAt(tick); }

    /** Where it was one tick ago; at the first tick that is the start of
     *  the plan. */
    Position previous() { return plan.positionAt(Math.max(0, tick - 1)); }

    /** Off the end of the run: it has just landed. */
    boolean landed() { return tick >= plan.lastTick(); }

    /**
     * Nothing caps the count at the end of the plan; once tick reaches plan.lastTick(), landed()
     * stays true after every later advance.
     */
    void advance() { tick++; }
}

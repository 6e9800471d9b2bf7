package io.corefactory.paper.turret;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.turret.RoundType;
import io.corefactory.core.turret.TargetPolicy;

import java.util.UUID;

/**
 * Durable turret state keyed by {@code id}, including the on/off switch.
 */
public record StoredTurret(
        String id, TurretKind kind, UUID owner, UUID world, Pos pos,
        double facing, RoundType round, int rounds, int level,
        TargetPolicy policy, boolean on) {
    /** A turret that is switched on. */
    public StoredTurret(
            String id, TurretKind kind, UUID owner, UUID world, Pos pos,
            double facing, RoundType round, int rounds, int level,
            TargetPolicy policy) {
        // Built without a switch state, a turret starts switched on.
        this(id, kind, owner, world, pos, facing, round, rounds, level, policy, true);
    }
}

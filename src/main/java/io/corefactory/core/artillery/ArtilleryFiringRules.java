package io.corefactory.core.artillery;

import java.util.List;
import java.util.OptionalLong;

/**
 * Decides whether a shot may be fired. Each check returns OK or the reason it fails.
 */
public final class ArtilleryFiringRules {

    /** Within this deficiency the power counts as fully available — beats float rounding errors. */
    static final double POWER_EPSILON = 1e-6;

    private final ArtillerySettings settings;
    private final ArtilleryTable table;

    public ArtilleryFiringRules(ArtillerySettings settings) {
        this.settings = settings;
        // The table is built from the same settings, so range and scatter follow them.
        this.table = new ArtilleryTable(settings);
    }

    /** Blast radius by the cube-root law, floored at the configured minimum. */
    public double blastRadiusBlocks(double yieldTons) {
        ArtillerySettings.Safety safety = settings.safety();
        // E.g. with constant 3 and 1000 tons: 3 × 10 = 30 blocks, unless the floor is higher.
        return Math.max(safety.blastRadiusFloorBlocks(),
                safety.blastRadiusConstant() * Math.cbrt(yieldTons));
    }

    /**
     * How far the shell's effect reaches around the impact point — the basis for the blast and nuclear checks.
     * For fire it is half the burst length, the long half axis of the ellipse.
     */
    public double reachBlocks(ArtilleryShell shell) {
        ArtillerySettings.ShellSpec spec = settings.shell(shell);
        // The switch over the effect has no default, so a new effect fails to compile until it is
        // given a reach.
        return switch (shell.effect()) {
            case BLAST -> blastRadiusBlocks(spec.yieldTons());
            case SMOKE -> settings.phosphorus().cloudRadiusBlocks();
            case FIRE -> settings.napalm().lengthBlocks() / 2;
            // Submunition reach is the spread plus one piece's blast. Only CLUSTER uses the plain
            // cluster spread; every other submunition shell uses the enriched one.
            case SUBMUNITIONS -> shell == ArtilleryShell.CLUSTER
                    ? settings.cluster().spreadRadiusBlocks() + blastRadiusBlocks(spec.yieldTons())
                    : settings.clusterEnriched().spreadRadiusBlocks()
                            + blastRadiusBlocks(spec.yieldTons());
        };
    }

    /** Minimum distance per shell type — antimatter and nuclear shells have their own. */
    public double minimumDistanceBlocks(ArtilleryShell shell) {
        ArtillerySettings.Safety safety = settings.safety();
        // Antimatter is tested first, so its own distance applies whatever nuclear() returns.
        if (shell == ArtilleryShell.CONDENSED_ANTIMATTER) {
            return safety.minDistanceAntimatterBlocks();
        }
        return shell.nuclear() ? safety.minDistanceNuclearBlocks() : safety.minDistanceConventionalBlocks();
    }

    public FiringVerdict charge(ArtilleryShell shell, ChargeTier tier) {
        // Compares ordinals, so the order of the ChargeTier constants decides which tiers suffice.
        return tier.ordinal() >= shell.requiredTier().ordinal() ? FiringVerdict.OK : FiringVerdict.CHARGE_TOO_LOW;
    }

    public FiringVerdict level(ArtilleryShell shell, ArtilleryLevel level) {
        return level.number() >= shell.minimumLevel().number() ? FiringVerdict.OK : FiringVerdict.LEVEL_TOO_LOW;
    }

    public FiringVerdict elevation(ArtilleryShell shell, double elevationDegrees) {
        ArtillerySettings.Safety safety = settings.safety();
        // Negated so that a NaN elevation is refused as too low.
        if (!(elevationDegrees >= safety.minElevationDegrees())) {
            return FiringVerdict.ELEVATION_TOO_LOW;
        }
        if (!(elevationDegrees <= safety.maxElevationDegrees())) {
            return FiringVerdict.ELEVATION_TOO_HIGH;
        }
        // This extra floor applies only to the enriched cluster, after the general bounds.
        if (shell == ArtilleryShell.CLUSTER_ENRICHED_URANIUM
                && !(elevationDegrees >= settings.clusterEnriched().minElevationDegrees())) {
            return FiringVerdict.CLUSTER_ELEVATION_TOO_LOW;
        }
        return FiringVerdict.OK;
    }

    /** Range per level and charge — the shell does not matter for this check. */
    public FiringVerdict range(ArtilleryLevel level, ChargeTier tier, double distanceBlocks) {
        // A distance exactly at the range is allowed.
        return distanceBlocks <= table.rangeBlocks(level, tier)
                ? FiringVerdict.OK
                : FiringVerdict.OUT_OF_RANGE;
    }

    public FiringVerdict minimumDistance(ArtilleryShell shell, double distanceBlocks) {
        return distanceBlocks >= minimumDistanceBlocks(shell)
                ? FiringVerdict.OK
                : FiringVerdict.TOO_CLOSE;
    }

    /**
     * No shot when the blast reaches the own gun or the firing player.
     * The safety margin and the scatter are added to the reach.
     */
    public FiringVerdict blast(ArtilleryShell shell, Position impact, Position artillery,
                               Position firingPlayer, double scatterSigmaBlocks) {
        // Gun and player share one margin: reach + configured margin + scatter. E.g. 30 + 5 + 12 =
        // 47 blocks, and at exactly 47 the shot is refused.
        double margin = reachBlocks(shell) + settings.safety().blastMarginBlocks() + scatterSigmaBlocks;
        // The gun is tested first, so it is reported when both are within reach.
        if (impact.distance(artillery) <= margin) {
            return FiringVerdict.BLAST_REACHES_ARTILLERY;
        }
        if (impact.distance(firingPlayer) <= margin) {
            return FiringVerdict.BLAST_REACHES_PLAYER;
        }
        return FiringVerdict.OK;
    }

    /** No nuclear shot with a player within the fallout multiple of the reach plus the scatter. */
    public FiringVerdict nuclearNearPlayers(ArtilleryShell shell, Position impact,
                                            List<Position> players, double scatterSigmaBlocks) {
        if (!shell.nuclear()) {
            return FiringVerdict.OK;
        }
        // Only the reach is multiplied, not the scatter. E.g. with multiple 3, reach 30 and
        // scatter 12: 102 blocks.
        double safetyRadius =
                settings.safety().falloutMultiple() * reachBlocks(shell) + scatterSigmaBlocks;
        // An empty player list passes.
        for (Position player : players) {
            if (impact.distance(player) <= safetyRadius) {
                return FiringVerdict.NUCLEAR_NEAR_PLAYER;
            }
        }
        return FiringVerdict.OK;
    }

    /** Only the antimatter shell waits; every other shell ignores the cooldown. */
    public FiringVerdict cooldown(ArtilleryShell shell, OptionalLong lastAntimatterShotMillis,
                                  long nowMillis) {
        // Without an earlier antimatter shot there is nothing to wait for.
        if (shell != ArtilleryShell.CONDENSED_ANTIMATTER || lastAntimatterShotMillis.isEmpty()) {
            return FiringVerdict.OK;
        }
        // A clock earlier than the last shot gives a negative elapsed time and keeps the cooldown
        // active.
        long elapsed = nowMillis - lastAntimatterShotMillis.getAsLong();
        return elapsed >= settings.antimatterCooldownMillis()
                ? FiringVerdict.OK
                : FiringVerdict.COOLDOWN_ACTIVE;
    }

    /** The power network must satisfy the artillery's demand. Everything below 1.0 is underpower — no shot. */
    public FiringVerdict power(double powerSatisfaction) {
        // E.g. 0.9999995 passes and 0.999 fails.
        return powerSatisfaction >= 1.0 - POWER_EPSILON ? FiringVerdict.OK : FiringVerdict.POWER_SHORT;
    }

    /** All checks in a fixed order; the first that fails decides. */
    public FiringVerdict check(Shot shot) {
        // Range, minimum distance and scatter all use the horizontal distance from the gun to the
        // aim.
        double distance = shot.artillery().horizontalDistance(shot.aim());
        // Scatter is sigma times the configured number of sigmas.
        double scatter = settings.safety().scatterSigmas()
                * table.scatterSigmaBlocks(shot.level(), shot.tier(), distance);

        // Every check is evaluated before any is inspected. Only the order of this list decides
        // which failure is reported.
        List<FiringVerdict> checks = List.of(
                charge(shot.shell(), shot.tier()),
                level(shot.shell(), shot.level()),
                elevation(shot.shell(), shot.elevationDegrees()),
                range(shot.level(), shot.tier(), distance),
                minimumDistance(shot.shell(), distance),
                blast(shot.shell(), shot.aim(), shot.artillery(), shot.firingPlayer(), scatter),
                nuclearNearPlayers(shot.shell(), shot.aim(), shot.players(), scatter),
                cooldown(shot.shell(), shot.lastAntimatterShotMillis(), shot.nowMillis()),
                power(shot.powerSatisfaction()));
        for (FiringVerdict verdict : checks) {
            if (!verdict.ok()) {
                return verdict;
            }
        }
        return FiringVerdict.OK;
    }

    /**
     * The state that the checks need, gathered in one value.
     *
     * @param artillery              the gun's position.
     * @param aim                    the aimed target point.
     * @param firingPlayer           player who fires.
     * @param players                players checked against nuclear effects.
     * @param powerSatisfaction      [0,1].
     * @param lastAntimatterShotMillis time of the last antimatter shot, if any.
     */
    public record Shot(ArtilleryShell shell, ArtilleryLevel level, ChargeTier tier, double elevationDegrees,
                       Position artillery, Position aim, Position firingPlayer,
                       List<Position> players, double powerSatisfaction,
                       OptionalLong lastAntimatterShotMillis, long nowMillis) {}
}

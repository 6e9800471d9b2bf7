/*
 * Turns a chosen shell and aim point into what TargetFrame paints over the terrain: a reach ring
 * radius from the firing rules, plus scatter points for the two cluster shells, burning columns
 * for fire shells and ground columns for smoke shells. Any list a shell does not produce stays
 * empty, never null, so drawing can iterate it directly.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryEffects;
import io.corefactory.core.artillery.ArtilleryFiringRules;
import io.corefactory.core.artillery.ArtillerySettings;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.GroundPoint;

import java.util.List;

/**
 * Targeting information drawn over the terrain by {@link TargetFrame}: the
 * reach ring, submunition impacts, where napalm burns, and the smoke area.
 */
public record TargetOverlay(
        double aimX,
        double aimZ,
        double reachBlocks,
        List<GroundPoint> submunitions,
        List<ArtilleryEffects.Column> napalm,
        List<ArtilleryEffects.Column> phosphorus) {

    /**
     * Build the overlay a shell and aim point imply.
     *
     * @param seed seeds the submunition scatter
     */
    public static TargetOverlay of(ArtillerySettings settings,
            ArtilleryFiringRules rules, ArtilleryShell shell,
            double aimX, double aimZ, double dirX, double dirZ, long seed) {
        // Stays empty for every shell other than the two cluster kinds tested below.
        List<GroundPoint> submunitions = List.of();
        if (shell == ArtilleryShell.CLUSTER) {
            ArtillerySettings.Cluster cluster = settings.cluster();
            submunitions = ArtilleryEffects.clusterImpacts(aimX, aimZ,
                    cluster.spreadRadiusBlocks(), cluster.submunitions(), seed, cluster.minSpacingBlocks());
        } else if (shell == ArtilleryShell.CLUSTER_ENRICHED_URANIUM) {
            // The enriched variant reads its own settings section, taking its count from bombs
            // rather than submunitions.
            ArtillerySettings.ClusterEnriched enriched = settings.clusterEnriched();
            submunitions = ArtilleryEffects.clusterImpacts(aimX, aimZ,
                    enriched.spreadRadiusBlocks(), enriched.bombs(), seed, enriched.minSpacingBlocks());
        }

        // Chosen by the shell's effect rather than its identity; the burst is laid along the
        // firing direction, sized by the napalm length and width.
        List<ArtilleryEffects.Column> napalm = shell.effect() == ArtilleryShell.Effect.FIRE
                ? ArtilleryEffects.napalmBurst(aimX, aimZ, dirX, dirZ,
                        settings.napalm().lengthBlocks(), settings.napalm().widthBlocks())
                : List.of();
        // Only the cloud's ground columns are kept for the map.
        List<ArtilleryEffects.Column> phosphorus = shell.effect() == ArtilleryShell.Effect.SMOKE
                ? ArtilleryEffects.phosphorusCloud(aimX, aimZ,
                        settings.phosphorus().cloudRadiusBlocks(), 0).ground()
                : List.of();

        // The ring radius comes from the rules per shell, so switching shells changes it.
        return new TargetOverlay(aimX, aimZ, rules.reachBlocks(shell),
                submunitions, napalm, phosphorus);
    }
}

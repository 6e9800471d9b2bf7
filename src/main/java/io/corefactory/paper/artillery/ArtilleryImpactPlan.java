/*
 * Builds the outcome of a shot from the settings, shell, level, charge tier, aim and range. The
 * dispersed landing point is drawn first, then an air-burst altitude, then one seed for cluster
 * submunitions. Napalm columns depend only on the landing point and the flight direction. With a
 * seeded Random, changing the order of these draws changes every outcome after it.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryDetonation;
import io.corefactory.core.artillery.ArtilleryDispersion;
import io.corefactory.core.artillery.ArtilleryEffects;
import io.corefactory.core.artillery.ArtilleryLevel;
import io.corefactory.core.artillery.ArtillerySettings;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ArtilleryTable;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.artillery.GroundPoint;

import java.util.List;
import java.util.Random;

/**
 * Outcome of one shot, decided up front: the dispersed landing point, the
 * air-burst altitude, cluster submunition impacts and napalm fire columns.
 * All random draws happen here.
 */
public record ArtilleryImpactPlan(
        GroundPoint landing,
        double altitude,
        List<GroundPoint> submunitions,
        List<ArtilleryEffects.Column> fire) {

    public static ArtilleryImpactPlan of(ArtillerySettings settings, ArtilleryShell shell, ArtilleryLevel level, ChargeTier tier,
                                         GroundPoint aim, double rangeBlocks,
                                         double dirX, double dirZ, Random random) {
        // The dispersion tables are rebuilt from the settings on every call.
        ArtilleryDispersion dispersion = new ArtilleryDispersion(new ArtilleryTable(settings));
        GroundPoint landing = dispersion.landing(aim, rangeBlocks, level, tier, random);
        // Only air-burst shells draw an altitude; ground-detonating shells get 0.0 and use no
        // random value here.
        double altitude = shell.detonation() == ArtilleryShell.Detonation.AIR_BURST
                ? ArtilleryDetonation.burstAltitude(settings.shell(shell), random)
                : 0.0;

        List<GroundPoint> submunitions = List.of();
        if (shell == ArtilleryShell.CLUSTER) {
            ArtillerySettings.Cluster cluster = settings.cluster();
            // Each cluster variant takes one nextLong as its layout seed and uses its own settings
            // group; other shells keep the empty list and draw nothing more.
            submunitions = ArtilleryEffects.clusterImpacts(
                    landing.x(), landing.z(), cluster.spreadRadiusBlocks(),
                    cluster.submunitions(), random.nextLong(), cluster.minSpacingBlocks());
        } else if (shell == ArtilleryShell.CLUSTER_ENRICHED_URANIUM) {
            ArtillerySettings.ClusterEnriched enriched = settings.clusterEnriched();
            submunitions = ArtilleryEffects.clusterImpacts(
                    landing.x(), landing.z(), enriched.spreadRadiusBlocks(),
                    enriched.bombs(), random.nextLong(), enriched.minSpacingBlocks());
        }

        // Napalm columns follow the landing point along (dirX, dirZ) with the configured length
        // and width, and take no random input.
        List<ArtilleryEffects.Column> fire = shell.effect() == ArtilleryShell.Effect.FIRE
                ? ArtilleryEffects.napalmBurst(landing.x(), landing.z(), dirX, dirZ,
                settings.napalm().lengthBlocks(), settings.napalm().widthBlocks())
                : List.of();
        return new ArtilleryImpactPlan(landing, altitude, submunitions, fire);
    }
}

package io.corefactory.paper.artillery;

import io.corefactory.api.MechanicSettings;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.artillery.ArtilleryDetonation;
import io.corefactory.core.artillery.ArtilleryFiringRules;
import io.corefactory.core.artillery.ArtillerySettings;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChunkDisc;
import io.corefactory.core.artillery.GroundPoint;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.chunks.ChunkTickets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * What a shell does when it comes down: {@link #land} sets off the explosion
 * on the landing point and hands effects that persist — a smoke cloud, a
 * fire — to {@link #hazards}.
 *
 * <p>It also holds chunk tickets over the impact area, so the blast reaches
 * loaded ground, and releases them once the effect has had time to play out.
 */
final class ArtilleryImpacts {

    /** Ticks between the blasts of one submunition cluster. */
    static final long SUBMUNITION_SPACING_TICKS = 1L;

    /** Most chunks one impact may hold loaded; the nearest are taken first. */
    static final int MAX_IMPACT_CHUNKS = 1024;

    /** How much wider the held area is for a nuclear shell. */
    static final double NUCLEAR_TICKET_SCALE = 1.10;

    /** How long a blast hold stays open: a minute and a half. */
    static final long BLAST_HOLD_TICKS = 1800L;

    private final CoreFactoryCore core;
    private final ArtillerySettings settings;
    private final ArtilleryFiringRules rules;
    private final ArtilleryHazards hazards;
    private final ChunkTickets tickets;

    ArtilleryImpacts(
            CoreFactoryCore core,
            ArtillerySettings settings,
            ArtilleryFiringRules rules,
            ArtilleryHazards hazards) {
        this.core = core;
        this.settings = settings;
        this.rules = rules;
        this.hazards = hazards;
        this.tickets = ChunkTickets.of(core.plugin());
    }

    ChunkTickets tickets() {
        return tickets;
    }

    /**
     * The chunks an impact will hold loaded: the disc of the shell's reach
     * around the landing point, nearest first, capped at
     * {@link #MAX_IMPACT_CHUNKS}.
     */
    List<ChunkKey> chunksTouched(UUID world, ArtilleryShell shell, ArtilleryImpactPlan plan) {
        // A nuclear shell holds a tenth more ground than its reach, e.g. a reach of 100 blocks
        // holds a disc of 110.
        double reach = rules.reachBlocks(shell) * (shell.nuclear() ? NUCLEAR_TICKET_SCALE : 1.0);
        List<ChunkDisc.Chunk> disc =
                ChunkDisc.nearestFirst(plan.landing().x(), plan.landing().z(), reach);
        // Sized for the smaller of the cap and the disc, so a small disc does not reserve room for
        // 1024 keys.
        List<ChunkKey> chunks = new ArrayList<>(Math.min(MAX_IMPACT_CHUNKS, disc.size()));
        for (ChunkDisc.Chunk chunk : disc) {
            // The disc comes nearest first, so stopping at the cap drops only the chunks farthest
            // from the landing point.
            if (chunks.size() == MAX_IMPACT_CHUNKS) {
                break;
            }
            chunks.add(new ChunkKey(world, chunk.x(), chunk.z()));
        }
        // The caller gets an unmodifiable list.
        return List.copyOf(chunks);
    }

    /**
     * Loads {@code shell}'s impact area under {@code id} and releases it after
     * {@link #holdTicks}.
     */
    void hold(World world, String id, ArtilleryShell shell, ArtilleryImpactPlan plan) {
        tickets.hold(id, chunksTouched(world.getUID(), shell, plan));
        // The release is keyed by the same id as the hold, so it frees exactly this impact's
        // chunks.
        core.scheduleLater(holdTicks(shell, plan), () -> tickets.release(id));
    }

    /** How long the area stays loaded, by the shell's effect. */
    private long holdTicks(ArtilleryShell shell, ArtilleryImpactPlan plan) {
        return switch (shell.effect()) {
            case BLAST -> BLAST_HOLD_TICKS;
            // Seconds become ticks at 20 per second, rounded up, plus 10 ticks of margin, e.g.
            // 12.3 s gives 246 + 10 = 256 ticks.
            case SMOKE -> (long) Math.ceil(settings.phosphorus().durationSeconds() * 20.0) + 10L;
            // The fire's fixed lifetime in ticks, with the same 10-tick margin as smoke.
            case FIRE -> ArtilleryHazards.FIRE_SECONDS * 20L + 10L;
            // The last submunition goes off at count × spacing ticks, and the blast hold runs on
            // from there, e.g. 8 submunitions hold for 8 + 1800 = 1808 ticks.
            case SUBMUNITIONS -> plan.submunitions().size() * SUBMUNITION_SPACING_TICKS
                    + BLAST_HOLD_TICKS;
        };
    }

    /** Converts the flight into its effect. Called on the tick the shell comes down. */
    void land(World world, Entity shooter, ArtilleryShell shell, ArtilleryImpactPlan plan) {
        GroundPoint at = plan.landing();
        ArtillerySettings.Presentation presentation = settings.presentation();
        switch (shell.effect()) {
            case BLAST -> {
                Location origin = origin(world, at, plan.altitude());
                double tons = settings.shell(shell).yieldTons();
                if (shell.nuclear()) {
                    nuclear(shooter, origin, tons, "artillery_" + shell.key());
                } else {
                    standard(shooter, origin, tons, rules.blastRadiusBlocks(tons), "artillery_" + shell.key());
                }
                // Debris only for a burst on the ground. Half a block below the origin is the
                // middle of the highest block.
                if (plan.altitude() == 0.0) {
                    ArtilleryCues.debris(origin.clone().add(0.0, -0.5, 0.0), presentation.debrisParticles());
                }
            }
            // The cloud gets both the ground point under the landing and the point the shell burst
            // at.
            case SMOKE -> hazards.addCloud(world,
                    origin(world, at, 0.0),
                    origin(world, at, plan.altitude()),
                    settings.phosphorus());
            case FIRE -> {
                hazards.addFire(world, plan.fire());
                ArtilleryCues.thud(origin(world, at, 0.0), presentation.impactVolume());
            }
            case SUBMUNITIONS -> submunitions(world, shooter, shell, plan);
        }
    }

    private void submunitions(World world, Entity shooter, ArtilleryShell shell, ArtilleryImpactPlan plan) {
        double tons = settings.shell(shell).yieldTons();
        long delay = 0L;
        for (GroundPoint point : plan.submunitions()) {
            // Added before scheduling, so the first submunition goes off one spacing after landing
            // rather than on the landing tick.
            delay += SUBMUNITION_SPACING_TICKS;
            // The lambda needs an effectively final copy, since delay keeps changing.
            long wait = delay;
            // Nuclear submunitions burst at the plan's altitude. Standard ones always burst on the
            // ground.
            if (shell.nuclear()) {
                core.scheduleLater(wait, () -> nuclear(shooter,
                        origin(world, point, plan.altitude()), tons, "artillery_bomb"));
            } else {
                double radius = ArtilleryDetonation.submunitionRadiusBlocks(
                        tons, settings.safety().blastRadiusConstant());
                core.scheduleLater(wait, () -> standard(shooter,
                        origin(world, point, 0.0), tons, radius, "artillery_submunition"));
            }
        }
    }

    private void standard(
            Entity shooter, Location at, double tons, double radius, String id) {
        var raw = Map.<String, Object>of("damage", ArtilleryDetonation.damage(tons));
        detonate(shooter, at, definition(id, radius, "standard", raw));
    }

    private void nuclear(
            Entity shooter, Location at, double tons, String id) {
        var raw = Map.<String, Object>of(
                "yield-megatons", ArtilleryDetonation.megatons(tons),
                "skip-unloaded-chunks", 1);
        detonate(shooter, at, definition(id, rules.blastRadiusBlocks(tons), "nuclear", raw));
    }

    private void detonate(
            Entity shooter, Location at, TntDefinition definition) {
        core.manager().detonate(definition, at, shooter, null, 0, null);
    }

    private static TntDefinition definition(
            String id, double radius, String mechanic, Map<String, Object> raw) {
        return new TntDefinition(
                id,
                "&6Artillery shell",
                List.of(),
                Material.TNT,
                0,
                radius,
                mechanic,
                new MechanicSettings(raw),
                Set.of());
    }

    /**
     * The point a blast centres on: the middle of {@code at}'s block column,
     * {@code altitude} blocks above the top of the highest block there.
     */
    static Location origin(World world, GroundPoint at, double altitude) {
        // Floor rather than a cast, so negative coordinates round down: -0.5 gives column -1, not
        // 0.
        int x = (int) Math.floor(at.x());
        int z = (int) Math.floor(at.z());
        int top = world.getHighestBlockYAt(x, z);
        // Plus 0.5 centres the point in the column, and plus 1.0 sets it on top of the highest
        // block.
        return new Location(world, x + 0.5, top + 1.0 + altitude, z + 0.5);
    }
}

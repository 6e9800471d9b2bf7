/*
 * Resolves a neutron bomb: a physical blast of the TNT radius, then a radiation dose to each
 * player within the bio-radius scaled by distance, wither on non-player creatures, a fallout zone
 * three times the blast radius, and sound and particle effects. Dose, bio-radius and fallout yield
 * come from settings with defaults.
 */
package io.corefactory.core.mechanics;

import io.corefactory.api.CoreFactoryApi;
import io.corefactory.api.DetonationContext;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Dirty / neutron bombs: a deliberately small blast whose real payload is radiation.
 *
 * <p>Radiation drops with distance smoothly: a player at the blast edge takes the full dose, a
 * player on the far side of the bio-radius takes nothing, and everyone between gets a proportional share.
 */
final class NeutronMechanic extends AbstractMechanic {

    static final String ID = "neutron";

    /**
     * Wither durations in ticks: 600 (30 seconds) within the blast radius, 200 (10 seconds) beyond
     * it.
     */
    private static final int WITHER_NEAR_TICKS = 600;
    private static final int WITHER_FAR_TICKS  = 200;

    NeutronMechanic(Toolkit kit) {
        super(ID, "A small blast whose neutrons deliver a lethal radiation dose far beyond it.", kit);
    }

    @Override
    public void detonate(DetonationContext ctx) {
        double blast = ctx.tnt().radius();
        Location origin = ctx.origin();
        World world = ctx.world();
        CoreFactoryApi api = ctx.api();

        double dose = ctx.settings().getDouble("dose-sv", 4.0);
        // Math.max keeps the bio-radius at least the blast radius, so the share denominator below
        // is never negative.
        double bioRadius = Math.max(blast, ctx.settings().getDouble("bio-radius", blast * 2.0));
        double fallout = ctx.settings().getDouble("yield-megatons", 0.0);

        kit.explosions().damage(origin, blast, damage(ctx, 20.0), ctx.source());

        for (org.bukkit.entity.Player player : world.getPlayers()) {
            double distance = player.getLocation().distance(origin);
            if (distance > bioRadius) continue;
            // Example: blast 10, bio-radius 20, player at 15 gives (20 - 15) / 10 = 0.5, so 2.0 of
            // the default 4.0; players inside the blast clamp to 1. Equal radii skip the division
            // and give everyone in range the full dose.
            double share = bioRadius == blast ? 1.0
                    : Math.clamp((bioRadius - distance) / (bioRadius - blast), 0.0, 1.0);
            // The player's suit exposure is passed to irradiate alongside the scaled dose.
            kit.radiation().fallout().irradiate(player, dose * share, kit.radiation().suit().exposure(player));
        }

        withers(world, origin, blast, bioRadius);

        // Dirty half: a fallout footprint three times the blast radius.
        double footprint = blast * 3.0;
        kit.radiation().fallout().add(world, origin.getX(), origin.getZ(), footprint, fallout, api.currentTick());
        kit.effects().particle(origin, Particle.FLASH, 3, blast * 0.2, 0.2, blast * 0.2);
        kit.effects().visual("neutron_burst", origin, bioRadius);
        for (org.bukkit.entity.Player player : kit.effects().nearby(origin, bioRadius)) {
            player.playSound(origin, Sound.ENTITY_GENERIC_EXPLODE, 6f, 1.4f);
        }
    }

    private static void withers(World world, Location origin, double blast, double bio) {
        for (org.bukkit.entity.Entity entity : world.getNearbyEntities(origin, bio, bio, bio)) {
            // Players are skipped here; the box query has no outer distance check, so any creature
            // in the cube of half-size bio that lies beyond the blast radius gets the far wither.
            if (!(entity instanceof org.bukkit.entity.LivingEntity living) || living instanceof org.bukkit.entity.Player) continue;
            boolean inner = entity.getLocation().distance(origin) <= blast;
            // Creatures inside the blast radius get amplifier 1 (Wither II), the rest amplifier 0.
            living.addPotionEffect(new PotionEffect(PotionEffectType.WITHER,
                    inner ? WITHER_NEAR_TICKS : WITHER_FAR_TICKS, inner ? 1 : 0));
        }
    }
}

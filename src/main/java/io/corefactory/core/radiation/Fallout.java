package io.corefactory.core.radiation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The shared radioactive world state: every live fallout zone plus each player's absorbed-dose accumulator.
 *
 * <p>One zone is created per nuclear detonation - a cylinder of fallout around the burst, whose strength is
 * highest at the centre, tails off towards its edge, and decays with a half-life. {@link #tick(long, java.util.function.ToDoubleFunction)}
 * runs once a second: it drops spent zones, measures the gamma rate at each player, and turns that rate into dose
 * through the shielding the player is wearing and the body's own partial recovery.</p>
 *
 * <p>The feature class {@link Radiation} owns an instance and drives it. The model classes ({@link RadiationModel},
 * {@link RadiationSuit}, {@link GeigerCounter}) take the state they read as arguments.</p>
 */
public final class Fallout {

    /** Server ticks between fallout evaluations - once a second. */
    public static final int INTERVAL_TICKS = 20;

    /** The half-life of a fallout zone, seconds: 90 minutes. */
    public static final double ZONE_HALF_LIFE_SECONDS = 90.0 * 60.0;

    /** Below this gamma rate a zone is treated as spent and dropped, Sv/s. */
    static final double NEGLIGIBLE_SV_PER_SECOND = 1.0e-7;

    /** Dose below which the player's entry is cleared, Sv. */
    private static final double NEGLIGIBLE_DOSE = 1.0e-9;

    /** Nausea length in ticks, re-applied every interval while the sickness lasts. */
    private static final int NAUSEA_TICKS = 120;

    /** A live fallout zone: a column of contamination rooted where the burst was. */
    public record Zone(World world, double x, double z, double radius, double centreRate, long startTick) {

        /** The rate measured by horizontal distance from the zone's centre, ignoring height. */
        double rateAt(double px, double pz, long tick) {
            return RadiationModel.rateAt(centreRate, radius, Math.hypot(px - x, pz - z), ageSeconds(tick), ZONE_HALF_LIFE_SECONDS);
        }

        /** Whether the zone has decayed below {@link #NEGLIGIBLE_SV_PER_SECOND} at its centre, so it can be dropped. */
        boolean spent(long tick) {
            // Testing the centre is enough, because the centre is the zone's strongest point. A 1
            // Mt zone starts at 0.01 Sv/s and needs about 16.6 half-lives, roughly 25 hours, to
            // fall below 1e-7 Sv/s.
            return centreRate * RadiationModel.decay(ageSeconds(tick), ZONE_HALF_LIFE_SECONDS) < NEGLIGIBLE_SV_PER_SECOND;
        }

        private double ageSeconds(long tick) {
            // The clock runs at 20 ticks a second. A tick earlier than the burst counts as age 0,
            // so the zone reads at full strength.
            return Math.max(0L, tick - startTick) / 20.0;
        }
    }

    /**
     * Kept in insertion order. A location's rate is the sum over every zone in its world, so
     * overlapping bursts add up.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Holds only doses at or above NEGLIGIBLE_DOSE, because store removes anything smaller. A
     * missing entry reads as 0.
     */
    private final Map<UUID, Double> doses = new HashMap<>();

    /**
     * Records a detonation's fallout - no-op if the warhead laid none (zero yield, zero radius).
     *
     * @param world    where the burst went off
     * @param x        the burst's x
     * @param z        the burst's z
     * @param radius   the contamination radius, blocks
     * @param megatons the yield in megatons, which sets the centre rate
     * @param tick     the world's clock tick when it burst
     */
    public void add(World world, double x, double z, double radius, double megatons, long tick) {
        double rate = RadiationModel.centreRate(megatons);
        // A zero rate or radius would never read above 0 anywhere, so such a zone is never stored.
        if (rate <= 0.0 || radius <= 0.0) return;
        zones.add(new Zone(world, x, z, radius, rate, tick));
    }

    /**
     * One fallout step: drops spent zones and gives every online player outside creative and spectator a slice of the
     * fallout.
     *
     * @param tick     the world's clock tick at the start of this interval
     * @param exposure maps a player to how much of the gamma their suit lets through (0..1, from
     *                 {@link RadiationSuit#exposure})
     */
    public void tick(long tick, ToDoubleFunction<Player> exposure) {
        // Callers may call every server tick. Only multiples of INTERVAL_TICKS do any work, which
        // makes the interval exactly one second.
        if (tick % INTERVAL_TICKS != 0) return;

        // Spent zones are removed before any reading, so a player is never dosed from a zone that
        // has just expired.
        zones.removeIf(zone -> zone.spent(tick));

        // 20 ticks at 20 ticks a second gives 1.0 second per interval.
        double seconds = INTERVAL_TICKS / 20.0;
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            online.add(id);
            // The id goes into the online set before this skip. Creative and spectator players
            // therefore keep a frozen dose that neither grows nor recovers.
            if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) continue;

            // Clamping means a faulty exposure supplier can neither amplify the gamma nor turn it
            // into negative dose.
            double share = Math.clamp(exposure.applyAsDouble(player), 0.0, 1.0);
            double dose = doseOf(id);
            // Intake is added before recovery, so this second's intake also decays. One second at
            // a 20-minute half-life keeps about 0.99942 of the total.
            dose = RadiationModel.absorb(dose, rateAt(player.getLocation(), tick) * share, seconds);
            dose = RadiationModel.recover(dose, seconds);
            store(id, dose);

            apply(player, dose, seconds);
        }
        // Anyone not online now loses their dose entry. This includes lumps given through
        // irradiate to players who have since left.
        doses.keySet().retainAll(online);
    }

    /**
     * Adds a lump of dose directly to a player's accumulator, scaled by the share of exposure their shielding lets
     * through.
     */
    public void irradiate(Player player, double sievert, double exposure) {
        double share = Math.clamp(exposure, 0.0, 1.0);
        UUID id = player.getUniqueId();
        // This path applies no game-mode check and no interval gate. A negative lump counts as
        // zero, so it can only raise the dose.
        store(id, doseOf(id) + Math.max(0.0, sievert) * share);
    }

    /** The unshielded gamma rate at a location, Sv/s - what the Geiger counter reads. */
    public double rateAt(Location at, long tick) {
        double rate = 0.0;

        for (Zone zone : zones) {
            // Worlds are compared by reference, so only zones in the same World instance as the
            // location are counted.
            if (zone.world() != at.getWorld()) continue;
            rate += zone.rateAt(at.getX(), at.getZ(), tick);
        }
        return rate;
    }

    /** A player's current absorbed dose, Sv. */
    public double doseOf(UUID player) {
        return doses.getOrDefault(player, 0.0);
    }

    /** A snapshot of the live zones. */
    public List<Zone> zones() {
        // Returns an unmodifiable copy. Callers cannot add or remove zones through it, and later
        // ticks do not change it.
        return List.copyOf(zones);
    }

    private void store(UUID id, double dose) {
        // Dropping tiny doses keeps the map from holding entries for players who have all but
        // recovered.
        if (dose < NEGLIGIBLE_DOSE) {
            doses.remove(id);
        } else {
            doses.put(id, dose);
        }
    }

    /**
     * Nausea lasts 120 ticks and is re-applied every 20-tick interval, so it never lapses
     * mid-sickness. It wears off about 6 s after the dose falls below 1 Sv.
     */
    private static void apply(Player player, double dose, double seconds) {
        if (RadiationModel.causesNausea(dose)) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, NAUSEA_TICKS, 0));
        }

        // Dealt as vanilla damage so the usual damage and death handling applies.
        double damage = RadiationModel.damagePerSecond(dose) * seconds;
        // Dead players take no damage, and neither does anyone below DAMAGE_SV.
        if (damage > 0 && !player.isDead()) {
            player.damage(damage);
        }
    }
}

package io.corefactory.core.turret;

import io.corefactory.core.config.ConfigValues;

import java.util.Map;

/**
 * The laser turret's settings. Range, damage, firing interval and power demand come from the
 * level-1 laser; armour bypass, beam particles and search interval are read from
 * {@code laser-turret:} in balance.yml.
 *
 * @param range how far it reaches, in blocks; clamped to 1..64
 * @param damage the full damage of a hit; clamped to 0..1000
 * @param armourBypass 0..1
 * @param firingIntervalTicks the shot interval at full supply
 * @param powerDemandW the consumption at full throughput
 * @param beamParticles how many particles along the beam; 0 switches it off
 * @param searchIntervalTicks how often the target search runs, in ticks
 */
public record LaserSettings(
    double range,
    double damage,
    double armourBypass,
    int firingIntervalTicks,
    int powerDemandW,
    int beamParticles,
    int searchIntervalTicks) {

  /** The level-1 laser's range. */
  public static final double DEFAULT_RANGE = TurretLevels.LASER.level(1).range();

  /** The level-1 laser's damage. */
  public static final double DEFAULT_DAMAGE = TurretLevels.LASER.level(1).damage();

  /** Ignores all armour by default. */
  public static final double DEFAULT_ARMOUR_BYPASS = 1;

  /** The level-1 laser's shot interval. */
  public static final int DEFAULT_FIRING_INTERVAL_TICKS =
      TurretLevels.LASER.level(1).fireIntervalTicks();

  /** The level-1 laser's consumption. */
  public static final int DEFAULT_POWER_DEMAND_W = TurretLevels.LASER.level(1).powerDemandW();

  /** The default number of beam particles. */
  public static final int DEFAULT_BEAM_PARTICLES = 24;

  /** The default search interval, in ticks. */
  public static final int DEFAULT_SEARCH_INTERVAL_TICKS = 5;

  /**
   * Only armour-bypass, beam-particles and search-interval-ticks are read from this section.
   */
  private static final String SECTION = "laser-turret";

  /** Clamps every value into its allowed range. */
  public LaserSettings {
    // clamp turns NaN into the lower bound, so a NaN range becomes 1 and a NaN damage 0.
    range = clamp(range, 1, 64);
    damage = clamp(damage, 0, 1000);
    armourBypass = clamp(armourBypass, 0, 1);
    // Both intervals are kept within 1..1200 ticks, so they are never 0.
    firingIntervalTicks = Math.max(1, Math.min(firingIntervalTicks, 1200));
    powerDemandW = Math.max(0, powerDemandW);
    // Capped at the beam limit of 32, the same cap BeamPlan applies.
    beamParticles = Math.max(0, Math.min(beamParticles, BeamPlan.MAX_BEAM_PARTICLES));
    searchIntervalTicks = Math.max(1, Math.min(searchIntervalTicks, 1200));
  }

  /**
   * @return the settings with every configurable value at its default
   */
  public static LaserSettings defaults() {
    return from(Map.of());
  }

  /**
   * @param config balance.yml, parsed
   * @return the settings; anything missing from {@code laser-turret:} falls back to its default
   */
  public static LaserSettings from(Map<String, Object> config) {
    Map<String, Object> laser = ConfigValues.section(config, SECTION);
    // Range, damage, firing interval and power demand always come from the level-1 laser, whatever
    // the file says.
    return new LaserSettings(
        DEFAULT_RANGE,
        DEFAULT_DAMAGE,
        ConfigValues.number(laser, "armour-bypass", DEFAULT_ARMOUR_BYPASS),
        DEFAULT_FIRING_INTERVAL_TICKS,
        DEFAULT_POWER_DEMAND_W,
        ConfigValues.integer(laser, "beam-particles", DEFAULT_BEAM_PARTICLES),
        ConfigValues.integer(
            laser, "search-interval-ticks", DEFAULT_SEARCH_INTERVAL_TICKS));
  }

  /**
   * The machine gun's turret settings with the laser's range, search and firing intervals and
   * power demand.
   *
   * @param machineGun the machine gun's settings
   * @return the laser's turret settings
   */
  public TurretSettings asTurret(TurretSettings machineGun) {
    // Only range, search and firing intervals and power demand are the laser's; the rest is the
    // machine gun's.
    return new TurretSettings(
        machineGun.enabled(),
        range,
        searchIntervalTicks,
        firingIntervalTicks,
        machineGun.rotationSpeedDegrees(),
        machineGun.arcDegrees(),
        machineGun.pitchLimitDegrees(),
        machineGun.idleSweep(),
        0,
        machineGun.ammoCapacity(),
        machineGun.ammoPerShot(),
        powerDemandW,
        machineGun.targets(),
        machineGun.targetNamed(),
        machineGun.targetTamed(),
        machineGun.rounds());
  }

  private static double clamp(double value, double min, double max) {
    // Math.max and Math.min would pass NaN through, so it is handled first.
    if (Double.isNaN(value)) {
      return min;
    }
    return Math.max(min, Math.min(max, value));
  }
}

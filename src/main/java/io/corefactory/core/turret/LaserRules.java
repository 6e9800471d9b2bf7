package io.corefactory.core.turret;

/**
 * Fixed rules of the laser turret.
 */
public final class LaserRules {

  /** How long the glow lasts, in ticks. */
  public static final int GLOW_TICKS = 4;

  /** The light level used for the glow. */
  public static final int LIGHT_LEVEL = 12;

  /** The highest light level. */
  public static final int FULL_LIGHT = 15;

  private LaserRules() {}

  /**
   * The damage a hit comes to, with the target's armour in play. Delegates to
   * {@link ArmourBypass} so there is one rule for every turret.
   *
   * @param damage the damage before armour
   * @param armour the target's armour points
   * @param toughness the target's armour toughness
   * @param armourBypass the laser's armour bypass
   * @return the damage to be dealt; never less than 0
   */
  public static double damageAfterArmour(
      double damage, double armour, double toughness, double armourBypass) {
    // With a bypass of 1, the default, armour does nothing: 10 damage against 20 armour stays 10.
    return ArmourBypass.finalDamage(damage, armour, toughness, armourBypass);
  }
}

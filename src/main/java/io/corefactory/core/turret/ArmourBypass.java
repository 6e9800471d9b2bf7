package io.corefactory.core.turret;

/**
 * How a turret's damage is reduced by armour and toughness, with part of both ignored. A bypass
 * of 0 applies armour and toughness in full; 1 ignores them entirely; values between ignore
 * that share of both.
 *
 * <pre>
 *   armourLeft    = armour * (1 - bypass)
 *   toughnessLeft = toughness * (1 - bypass)
 *   divisor       = 2 + toughnessLeft / 4
 *   reduction     = min(20, max(armourLeft / 5, armourLeft - damage / divisor))
 *   finalDamage   = damage * (1 - reduction / 25)
 * </pre>
 */
public final class ArmourBypass {

  /** The highest reduction, in armour points. */
  private static final double ARMOUR_CAP = 20;

  /** The armour points that would remove all damage. */
  private static final double ARMOUR_DIVISOR = 25;

  /** The divisor of the minimum effective armour. */
  private static final double ARMOUR_FLOOR_DIVISOR = 5;

  /** What the divisor is before any toughness. */
  private static final double TOUGHNESS_BASE = 2;

  /** Toughness points per unit of the divisor. */
  private static final double TOUGHNESS_PER_POINT = 4;

  private ArmourBypass() {}

  /**
   * The damage left over after the target's armour.
   *
   * @param damage the damage before armour
   * @param armour the armour points
   * @param toughness the armour toughness
   * @param bypass the armour bypass, 0..1, 0 normal and 1 ignores all of it
   * @return the damage to be dealt; never negative
   */
  public static double finalDamage(double damage, double armour, double toughness, double bypass) {
    // Written as !(damage > 0) so NaN returns 0 as well as zero and negative damage.
    if (!(damage > 0)) {
      return 0;
    }
    // A NaN or negative bypass counts as 0; above 1 counts as 1.
    double share = bypass > 0 ? Math.min(1, bypass) : 0;
    double armourLeft = Math.max(0, armour) * (1 - share);
    double toughnessLeft = Math.max(0, toughness) * (1 - share);
    double divisor = TOUGHNESS_BASE + toughnessLeft / TOUGHNESS_PER_POINT;
    double reduction =
        Math.min(
            ARMOUR_CAP,
            Math.max(
                armourLeft / ARMOUR_FLOOR_DIVISOR, armourLeft - damage / divisor));
    // Damage 10, armour 20, toughness 0, bypass 0.5: armour left 10, divisor 2, reduction max(2,
    // 10 - 5) = 5, final 10 * (1 - 5/25) = 8.
    return Math.max(0, damage * (1 - reduction / ARMOUR_DIVISOR));
  }
}

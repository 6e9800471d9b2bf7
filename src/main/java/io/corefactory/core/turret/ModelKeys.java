package io.corefactory.core.turret;

import io.corefactory.core.item.ItemFactory;

import java.util.Locale;

/**
 * The resource-pack model keys of the turrets, built through {@link ItemFactory#displayKey}.
 *
 * <p>Level-1 machine gun and laser models use the bare base name; higher levels append the
 * level. Railgun models are named by level with a body, top or barrel suffix.
 */
public final class ModelKeys {

  /** The machine gun. */
  public static final String MACHINE_GUN = "machine_gun_turret";

  /** The laser. */
  public static final String LASER = "laser_turret";

  /** The railgun. */
  public static final String RAILGUN = "railgun_turret";

  /** The upper half of a turret model. */
  public static final String TOP_SUFFIX = "_top";

  /** The lower half of a railgun model. */
  public static final String BODY_SUFFIX = "_body";

  /** The barrel of a railgun model. */
  public static final String BARREL_SUFFIX = "_barrel";

  /** The prefix of the railgun's model keys. */
  private static final String RAILGUN_BASE = "railgun";

  private ModelKeys() {}

  /**
   * @param type the turret
   * @param level its level
   * @param top whether the upper half rather than the base
   * @return a plugin namespaced model key
   */
  public static String of(TurretType type, int level, boolean top) {
    // The level must be within 1..maxLevel for every type.
    if (level < 1 || level > type.maxLevel()) {
      throw new IllegalArgumentException("no " + type.name().toLowerCase(Locale.ROOT)
          + " level " + level);
    }
    // Applies to every type, the railgun included.
    if (top && level < 3) {
      // Levels 1 and 2 have no upper half.
      throw new IllegalArgumentException("level " + level + " has no upper half");
    }
    if (type == TurretType.RAILGUN) {
      // The railgun uses its own prefix with the level always present: level 2 gives
      // railgun_2_body, level 3 top gives railgun_3_top.
      return ItemFactory.displayKey(RAILGUN_BASE + "_" + level + (top ? TOP_SUFFIX : BODY_SUFFIX));
    }
    // Laser level 1 gives laser_turret, level 2 laser_turret_2, level 3 top laser_turret_3_top.
    String id = level == 1 ? baseOf(type) : baseOf(type) + "_" + level;
    return ItemFactory.displayKey(top ? id + TOP_SUFFIX : id);
  }

  /**
   * The barrel model of a railgun.
   *
   * @param type must be the railgun
   * @param level its level
   * @return a plugin namespaced model key
   */
  public static String barrel(TurretType type, int level) {
    if (type != TurretType.RAILGUN) {
      throw new IllegalArgumentException(
          type.name().toLowerCase(Locale.ROOT) + " has no barrel model");
    }
    if (level < 1 || level > type.maxLevel()) {
      throw new IllegalArgumentException("no railgun level " + level);
    }
    return ItemFactory.displayKey(RAILGUN_BASE + "_" + level + BARREL_SUFFIX);
  }

  private static String baseOf(TurretType type) {
    // No default branch, so a new TurretType does not compile until it is mapped here.
    return switch (type) {
      case MACHINE_GUN -> MACHINE_GUN;
      case LASER -> LASER;
      case RAILGUN -> RAILGUN;
    };
  }
}

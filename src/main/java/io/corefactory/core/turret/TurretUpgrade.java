package io.corefactory.core.turret;

/**
 * When and why a turret may accept an upgrade kit.
 *
 * <p>A turret already at its top level is {@link Reason#MAX_LEVEL}; otherwise a kit must be for
 * exactly the next level, and from level {@link #TALL_FROM} on the turret needs free space above.
 */
public final class TurretUpgrade {

    /** Kit level from which the upgraded turret needs free space above it. */
    public static final int TALL_FROM = 3;

    public enum Reason {
        OK,
        /** Out of sequence: kits climb one level at a time, never from a turret below level 1. */
        WRONG_LEVEL,
        /** The turret is already at its top level. */
        MAX_LEVEL,
        /** The kit fits, but there is no room above for the taller turret. */
        BLOCKED_ABOVE,
    }

    private TurretUpgrade() {}

    /**
     * Whether the turret at {@code currentLevel} will accept a {@code kitLevel} kit, ceiling
     * {@link TurretLevels#MAX_LEVEL}.
     *
     * @param currentLevel the turret's installed level
     * @param kitLevel     the level the kit is for
     */
    public static Reason canUpgrade(int currentLevel, int kitLevel) {
        // These two overloads always use ceiling 5. A railgun, whose ceiling is 3, needs the
        // TurretType overloads to be refused at its top level.
        return canUpgrade(TurretLevels.MAX_LEVEL, currentLevel, kitLevel);
    }

    public static Reason canUpgrade(int currentLevel, int kitLevel, boolean spaceAbove) {
        return canUpgrade(TurretLevels.MAX_LEVEL, currentLevel, kitLevel, spaceAbove);
    }

    /** As {@link #canUpgrade(int, int)}, against the ceiling of one turret type. */
    public static Reason canUpgrade(TurretType type, int currentLevel, int kitLevel) {
        return canUpgrade(type.maxLevel(), currentLevel, kitLevel);
    }

    /** As {@link #canUpgrade(int, int, boolean)}, against the ceiling of one turret type. */
    public static Reason canUpgrade(TurretType type, int currentLevel, int kitLevel, boolean spaceAbove) {
        return canUpgrade(type.maxLevel(), currentLevel, kitLevel, spaceAbove);
    }

    private static Reason canUpgrade(int maxLevel, int currentLevel, int kitLevel) {
        // The ceiling is checked first, so a turret at or above its top level reports MAX_LEVEL
        // even for a wrong kit.
        if (currentLevel >= maxLevel) {
            return Reason.MAX_LEVEL;
        }
        // A level 2 turret accepts only a level 3 kit. A current level below 1 is always
        // WRONG_LEVEL.
        return currentLevel >= 1 && kitLevel == currentLevel + 1 ? Reason.OK : Reason.WRONG_LEVEL;
    }

    private static Reason canUpgrade(int maxLevel, int currentLevel, int kitLevel, boolean spaceAbove) {
        // MAX_LEVEL and WRONG_LEVEL take priority over BLOCKED_ABOVE. Space is checked only for a
        // kit that would otherwise fit.
        Reason climb = canUpgrade(maxLevel, currentLevel, kitLevel);
        if (climb != Reason.OK) {
            return climb;
        }
        // From level TALL_FROM on the turret is taller and needs the space above it free.
        if (currentLevel + 1 >= TALL_FROM && !spaceAbove) {
            return Reason.BLOCKED_ABOVE;
        }
        return Reason.OK;
    }
}

package io.corefactory.core.turret;

/**
 * One of the three turret types.
 *
 * <p>A type owns its config section ({@code turrets}, {@code laser-turret}, {@code railgun})
 * and its number of upgrade levels.
 */
public enum TurretType {

    /**
     * MAX_LEVEL is a compile-time constant, so reading it here does not start TurretLevels
     * initialisation.
     */
    MACHINE_GUN("turrets", TurretLevels.MAX_LEVEL),
    LASER("laser-turret", TurretLevels.MAX_LEVEL),
    /**
     * The count of 3 must equal the number of railgun levels in RailgunSettings, or the
     * TurretLevels constructor throws.
     */
    RAILGUN("railgun", 3);

    private final String section;
    private final int maxLevel;

    TurretType(String section, int maxLevel) {
        this.section = section;
        this.maxLevel = maxLevel;
    }

    /** The config section that carries this type's settings. */
    public String section() {
        return section;
    }

    /** Where this type's upgrade chain ends. */
    public int maxLevel() {
        return maxLevel;
    }

    /** Only the machine gun feeds from a magazine. */
    public boolean hasMagazine() {
        return this == MACHINE_GUN;
    }
}

/*
 * Plays each named turret sound through MachineSounds at a location, all at volume 0.35 and pitch
 * 1.
 */
package io.corefactory.paper.turret;

import io.corefactory.paper.audio.MachineSounds;

import org.bukkit.Location;

/** Turret sounds. */

public final class TurretSounds {

    private TurretSounds() { }

    /**
     * Package-visible sound keys handed to MachineSounds.play.
     */
    static final String FIRE = "turret_fire";
    static final String RELOAD = "turret_reload";
    static final String ROTATE = "turret_rotate";
    static final String LASER_FIRE = "laser_fire";
    static final String LASER_CHARGE = "laser_charge";

    /** A laser shot. */
    public static void laserFire(Location at) {
        MachineSounds.play(at, LASER_FIRE, 0.35f, 1f);
    }

    /** A laser charging up. */
    public static void laserCharge(Location at) {
        MachineSounds.play(at, LASER_CHARGE, 0.35f, 1f);
    }

    /** A gun shot. */
    public static void fire(Location at) {
        MachineSounds.play(at, FIRE, 0.35f, 1f);
    }

    /**
     * A reload.
     */
    public static void reload(Location at) {
        MachineSounds.play(at, RELOAD, 0.35f, 1f);
    }

    /** The turret turning. */
    public static void rotate(Location at) {
        MachineSounds.play(at, ROTATE, 0.35f, 1f);
    }
}

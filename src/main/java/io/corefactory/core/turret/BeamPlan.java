package io.corefactory.core.turret;

/**
 * The visible beam of a shot: its length and how many particles to draw along it. Particles are
 * spaced at least {@link #SPACING} apart and capped at {@link #MAX_BEAM_PARTICLES}.
 *
 * @param length the length of the beam
 * @param particles how many particles to spread along it
 */
public record BeamPlan(double length, int particles) {

  /** The smallest spacing between adjacent particles, in blocks. */
  public static final double SPACING = 0.6;

  /** The particles drawn at the impact when something is hit. */
  public static final int IMPACT_PARTICLES = 6;

  /** The most particles a beam is ever allowed to draw. */
  public static final int MAX_BEAM_PARTICLES = 32;

  /** The ceiling on one shot's particles. */
  public static final int MAX_PARTICLES_PER_SHOT = 40;

  public BeamPlan {
    // Handled apart because Math.max(0, NaN) is NaN.
    if (Double.isNaN(length)) {
      length = 0;
    } else {
      length = Math.max(0, length);
    }
    // The constructor only applies the beam limit; the spacing limit is applied only in of.
    particles = Math.max(0, Math.min(particles, MAX_BEAM_PARTICLES));
  }

  /**
   * @param length the length of the beam
   * @param cap the most particles the caller accepts
   * @return the plan; never more particles than the cap, the beam limit or the spacing allows
   */
  public static BeamPlan of(double length, int cap) {
    double along = Double.isNaN(length) ? 0 : Math.max(0, length);
    int limit = Math.max(0, Math.min(cap, MAX_BEAM_PARTICLES));
    // Length 10 gives floor(10 / 0.6) = 16; with a cap of 40 the limit is 32, so 16 particles.
    int spaced = (int) Math.floor(along / SPACING);
    return new BeamPlan(along, Math.min(limit, spaced));
  }

  /**
   * @param index the index of the particle, from the shooter
   * @return its distance along the beam, at the middle of its share of the length
   */
  public double distanceOf(int index) {
    if (particles == 0) {
      return 0;
    }
    // Length 6 with 3 particles gives 1, 3 and 5 blocks.
    return (index + 0.5) * length / particles;
  }

  /**
   * @param hit whether anything was hit
   * @return how many particles get drawn, the impact included when something was hit
   */
  public int totalParticles(boolean hit) {
    return particles + (hit ? IMPACT_PARTICLES : 0);
  }
}

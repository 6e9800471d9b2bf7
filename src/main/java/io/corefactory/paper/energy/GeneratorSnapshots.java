package io.corefactory.paper.energy;

import io.corefactory.core.energy.Generator;
import io.corefactory.core.energy.GeneratorFuel;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.GeneratorState;
import io.corefactory.core.energy.Pos;

/**
 * Rebuilds a {@link Generator} for the core from a generator the plugin holds.
 *
 * <p>A kind with no fuel source gets {@link GeneratorState#EMPTY}, whatever was recorded.</p>
 */
public final class GeneratorSnapshots {

  private GeneratorSnapshots() {}

  /**
   * Rebuilds a generator's snapshot for the core.
   *
   * @param id             stable id of the generator
   * @param pos            where the tile rests
   * @param kind           what burns to make power
   * @param fuel           items left in the slot
   * @param remainingSeconds seconds the current item has left
   * @return the core generator
   */
  public static Generator core(
      final String id, final Pos pos, final GeneratorKind kind,
      final int fuel, final double remainingSeconds) {
    // A kind without a fuel source always gets EMPTY, whatever fuel and seconds were passed. For
    // the others, negative seconds are clamped to 0.
    final GeneratorState state = GeneratorFuel.sourceOf(kind).isPresent()
        ? new GeneratorState(Math.max(0.0, remainingSeconds), GeneratorFuel.countOf(fuel))
        : GeneratorState.EMPTY;
    return new Generator(id, pos, kind, state);
  }

  /**
   * Rebuilds a stored generator's snapshot for the core.
   *
   * @param stored the generator as the store recorded it
   * @return the core generator
   */
  public static Generator core(final StoredEnergy.StoredGenerator stored) {
    // The world, lifetime production and front face of the stored generator are not carried into
    // the core snapshot.
    return core(stored.id(), stored.pos(), stored.kind(), stored.fuel(), stored.remainingSeconds());
  }
}

package io.corefactory.core.oil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The fluid rules for one network of connected oil tubes.
 */
public final class OilNetwork {

  private final List<FluidTank> tanks;

  public OilNetwork(List<FluidTank> tanks) {
    // The copy fixes the tank list, so later changes to the caller's list do not alter the
    // network. The fluid check runs only here.
    this.tanks = List.copyOf(Objects.requireNonNull(tanks, "tanks"));
    if (!FluidRules.allowed(kinds())) {
      throw new IllegalArgumentException(
          "a network holds one fluid kind, got " + kinds());
    }
  }

  /** What the network holds at all.  Never two things. */
  public Set<Fluid> kinds() {
    EnumSet<Fluid> kinds = EnumSet.noneOf(Fluid.class);
    for (FluidTank tank : tanks) {
      tank.fluid().ifPresent(kinds::add);
    }
    return Collections.unmodifiableSet(kinds);
  }

  /**
   * Fill the network, sharing the litres out by each tank's free room.
   *
   * <p>A network already holding another fluid takes nothing.
   *
   * @return the litres the network took.
   */
  public double supply(Fluid fluid, double litres) {
    Objects.requireNonNull(fluid, "fluid");
    requireLitres(litres);
    Set<Fluid> held = kinds();
    // An empty network takes any fluid. One holding a different kind returns 0 before any tank is
    // touched.
    if (!held.isEmpty() && !held.contains(fluid)) {
      return 0;
    }
    double room = 0;
    for (FluidTank tank : tanks) {
      room += tank.space();
    }
    // Guards the division below. A full network takes nothing.
    if (room <= 0) {
      return 0;
    }
    double taken = 0;
    for (FluidTank tank : tanks) {
      double space = tank.space();
      // Enough litres fill every tank to its space. Otherwise each gets its part of the room: 30
      // litres into 100 free gives a tank with 40 free 12 litres.
      double share =
          litres >= room ? space : litres * space / room;
      // The total is what the tanks report taking, which can be less than asked. Nothing left over
      // is shared out again.
      taken += tank.accept(fluid, share);
    }
    return taken;
  }

  /**
   * Draw from the tanks holding this fluid, in proportion to what each
   * holds.
   *
   * @return the litres given up.
   */
  public double draw(Fluid fluid, double litres) {
    Objects.requireNonNull(fluid, "fluid");
    requireLitres(litres);
    double held = 0;
    for (FluidTank tank : tanks) {
      if (holds(tank, fluid)) {
        held += tank.litres();
      }
    }
    // Guards the division below, and covers a network without this fluid.
    if (held <= 0) {
      return 0;
    }
    double given = 0;
    for (FluidTank tank : tanks) {
      if (!holds(tank, fluid)) {
        continue;
      }
      // Drawing 10 of 40 held takes 7.5 from a tank holding 30. Asking for at least what is held
      // empties every matching tank.
      double share =
          litres >= held ? tank.litres() : litres * tank.litres() / held;
      given += tank.draw(fluid, share);
    }
    return given;
  }

  /** What the network holds, in litres, whatever it is. */
  public double litres() {
    double total = 0;
    for (FluidTank tank : tanks) {
      total += tank.litres();
    }
    return total;
  }

  private static boolean holds(FluidTank tank, Fluid fluid) {
    // An empty tank never matches.
    return tank.fluid().filter(held -> held.equals(fluid)).isPresent();
  }

  private static void requireLitres(double litres) {
    if (!Double.isFinite(litres) || litres < 0) {
      throw new IllegalArgumentException(
          "litres must be finite and 0 or more, got " + litres);
    }
  }
}
